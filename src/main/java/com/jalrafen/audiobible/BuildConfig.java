package com.jalrafen.audiobible;

import java.util.HashMap;
import java.util.Map;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalrafen.public.reading.zh_hant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publicreadingofscripturehant";
  public static final int VERSION_CODE = 686;
  public static final String VERSION_NAME = "12.01.000";

  public static final boolean REQUIRE_USER_LOGIN_FOR_LICENSE_CHECK = true;

  public static final boolean ENABLE_REMOTE_NOTIFICATIONS = true;

  public static final boolean SHOW_BUNDLED_FONTS = true;

  public static final boolean USE_BUNDLED_PLAYLISTS = false;

  public static final String ALLOWED_BUNDLED_PLAYLIST_PREFIX = "*";

  public static final boolean USE_AUDIO_FROM_BUNDLE = false;

  public static final boolean HIDE_PLAYLIST_TAB = false;

  public static final boolean HIDE_PROMO_CODE_ENTRY = false;

  public static final boolean PRS_PRODUCT = true;

  public static final boolean PRS_PRODUCT_SKIP_LOGIN_PROMPT_IN_PLAYER = false;

  public static final boolean ENABLE_PAA = false;

  public static final String PAA_PK = "";

  public static final boolean USE_IDENTITY_SERVER = true;

  public static final boolean USE_IDENTITY_SERVER_RESOURCE_LOGIN = false;

  public static final String LOGIN_SERVER_ID = "com.jalrafen.public.reading.zh-hant";

  /** Default language as a locale code, such as "zh-Hant". */
  public static final String DEFAULT_LANGUAGE_CODE = "zh-Hant";

  /**
   * Default startup tab, by index.
   */
  public static final int DEFAULT_STARTUP_TAB_INDEX = 0;

  /**
   * Default font for new installations.
   */
  public static final String DEFAULT_FONT = "Sans-Serif";

  /**
   * Default mode for light / dark mode.
   */
  public static final String APPEARANCE_DEFAULT_STYLE = "system";

  /** Whether the Facebook SDK is used. */
  public static final boolean USES_FACEBOOK_SDK = false;

  /** Whether the user can choose a language. */
  public static final boolean SUPPORTS_USER_LANGUAGE = true;

  /** Whether to set a default language. */
  public static final boolean SET_DEFAULT_LANGUAGE = true;

  /**
   * Whether to append the app language when loading online help.
   */
  public static final boolean APPEND_APP_LANGUAGE_TO_ONLINE_HELP_LINK = true;

  /**
   * Whether to append the selected bible language to the online playlist link.
   */
  public static final boolean APPEND_BIBLE_LANGUAGE_TO_ONLINE_PLAYLIST_LINK = true;

  /**
   * Whether logging in is required before using the app.
   */
  public static final boolean REQUIRE_USER_LOGIN = false;

  /**
   * Whether a EULA must be accepted.
   */
  public static final boolean EULA_REQUIRED = false;

  /**
   * Whether to show the login screen on first run.
   */
  public static final boolean SHOW_LOGIN_ON_FIRST_RUN = false;
  /**
   * Whether to show the guide after an update.
   */
  public static final boolean SHOW_GUIDE_ON_UPDATE = true;

  /**
   * Default display mode of the fast picker.
   */
  public static final int DEFAULT_FASTPICKER_DISPLAY_MODE = 0;

  /**
   * Whether to show the fast picker as a list only.
   */
  public static final boolean FASTPICKER_LIST_MODE_ONLY = false;

  /**
   * Whether user content can be exported.
   */
  public static final boolean ENABLE_USER_CONTENT_EXPORT = true;

  /**
   * Whether account deletion is enabled.
   */
  public static final boolean ENABLE_ACCOUNT_DELETE = true;

  /**
   * Whether tracking is enabled.
   */
  public static final boolean TRACKER_ENABLED = true;

  /**
   * Whether tracking starts automatically.
   */
  public static final boolean ENABLE_AUTO_TRACKING = false;

  /**
   * App id used for user content export.
   */
  public static final String EXPORT_APP_ID = "com.jalrafen.public.reading";

  /**
   * Target package for exported user content.
   */
  public static final String EXPORT_PACKAGE_TARGET = "org.wdprs.prsbible";

  /**
   * Whether high quality audio is the default.
   */
  public static final boolean DEFAULT_TO_HIGH_QUALITY_AUDIO = true;

  /**
   * Default download-on-play setting on fresh installs.
   */
  public static final boolean DEFAULT_TO_AUTO_DOWNLOAD = false;

  /**
   * Supported social logins.
   */
  public static final String [] SUPPORTED_SOCIAL_LOGINS = {"google", "apple", "facebook"};

  /**
   * Default languages for bible licenses.
   */
  public static final Map<String, String> BIBLE_LICENSE_MAP = new HashMap<String, String>() {};

  /**
   * Locales bundled with the app.
   */
  public static final String [] BUNDLED_LOCALES = {"zh-Hant", "zh-Hans", "en"};

  /**
   * Do not allow network access.
   */
  public static final boolean DISABLE_NETWORK_ACCESS = false;

  /**
   * Whether to show a login option on the last guide page if not logged in.
   */
  public static final boolean SHOW_LOGIN_OPTION_AT_LAST_GUIDE_PAGE_IF_NOT_LOGGED_IN = false;

  /**
   * Whether the player auto-hides by default.
   */
  public static final boolean ENABLE_PLAYER_AUTO_HIDE_BY_DEFAULT = true;

  /**
   * Enable Bible search if a Bible supports it. If false, never show search.
   */
  public static final boolean SHOW_SEARCH_IF_SUPPORTED_BY_BIBLE = true;

  /**
   * Preferred API endpoints, by role
   */
  public static final Map<String, String []> DefaultEndpoints = new HashMap<String, String []> () {{
    put("Command", new String [] {""});
    put("Login", new String [] {"https://api.example/loginservice/LoginService.svc"});
    put("Org", new String [] {"https://api.example/orgserver/OrgService.svc"});
    put("Media", new String [] {"https://api.example/mediaserver"});
  }};

  /**
   * Server to use for identity/authentication
   */
  public static final String IDENTITY_SERVER = "https://identity.example/accountservices";

  /**
   * Force Korea settings
   */
  public static final boolean FORCE_KOREA_SETTINGS = false;

}
