/*
 * Models one configurable menu button: what it shows (title, description, images, style), what it
 * does (an action name with a value and fallback) and the rules that gate it (required purchase
 * SKU, login, owned-SKU visibility, an activation date, and follow-up actions after login succeeds
 * or fails). It is built from a JSON object, from a string map or by copying another instance. The
 * JSON loader fills nearly every field, while the map loader sets only action, value, title, SKU,
 * auth follow-ups, readability, popup, web-nav and tracker tag, leaving the rest at Java defaults.
 * After construction the object is read through getters, and handelUrlExchanged is the only method
 * that changes it.
 */
package com.jalrafen.audiobible.data.menu;

import android.graphics.Color;

import com.jalrafen.audiobible.util.DeviceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DynamicMenuAction
{
    /**
     * Action names that the parsed "action" value is compared against; several of them also pick a
     * default icon in the switch inside load(JSONObject).
     */
    public static final String ACTION_JUMP_TO_VERSE = "jump";
    public static final String ACTION_DAILY_READINGS = "daily-readings";
    public static final String ACTION_LOGIN = "login";
    /**
     * Also used as the JSON key whose boolean fills _requireLogin.
     */
    public static final String ACTION_LOGIN_REQUIRED = "login-required";
    public static final String ACTION_DISPLAY_PURCHASE_UI = "display-purchase-ui";
    public static final String ACTION_TWITTER = "twitter";
    public static final String ACTION_FACEBOOK = "facebook";
    public static final String ACTION_INSTAGRAM = "instagram";
    public static final String ACTION_HELP = "help";
    public static final String ACTION_FEEDBACK = "feedback";
    public static final String ACTION_WEB = "web";
    public static final String ACTION_WEB_EXTERNAL = "web-external";
    public static final String ACTION_FEED_AUDIO = "feed-audio";
    public static final String ACTION_FEED_AUDIO_CATEGORY = "feed-audio-category";
    public static final String ACTION_FEED_VIDEO = "feed-video";
    public static final String ACTION_FEED_VIDEO_CATEGORY = "feed-video-category";
    public static final String ACTION_FEED_NEWS = "feed-news";
    public static final String ACTION_FEED_NEWS_CATEGORY = "feed-news-category";
    public static final String ACTION_FEED_SUB_CATEGORIES = "feed-subcategories";
    public static final String ACTION_FEED_SCHEDULE = "feed-schedule";
    public static final String ACTION_FEED_SCHEDULE_CATEGORY ="feed-schedule-category";
    public static final String ACTION_VIDEO = "video";
    public static final String ACTION_AUDIO = "audio";
    public static final String ACTION_CHANGE_ORG = "change-org";
    public static final String ACTION_CHANGE_AFFILIATED_ORG = "change-affiliated-org";
    public static final String ACTION_LIGHTHOUSE_PROMO = "lh_promo";
    public static final String ACTION_RESOURCE_PROMO = "promo_code";
    public static final String ACTION_ASK_FOR_PROMO_CODE = "ask_for_code";
    public static final String ACTION_CHANGE_LANGUAGE = "change-language";
    public static final String ACTION_VIEW_USER_CONTENT_EXPORT_UI = "view-export-ui";
    public static final String ACTION_AUDIO_LIVE = "audio-live";
    public static final String ACTION_MY_PURCHASES = "my_purchases";
    public static final String ACTION_STORE_CATALOG = "store_catalog";
    public static final String ACTION_YOUTUBE = "youtube";
    public static final String ACTION_TRACKER = "tracker";
    /**
     * A key rather than an action name: both loaders read the tracker tag from it.
     */
    public static final String TRACKER_TAG = "tracker-tag";
    public static final String ACTION_PLAYER = "player";
    public static final String ACTION_SHOW_SERMON_PLAYLISTS ="sermon-playlists";
    public static final String ACTION_VIEW_PLAYLIST ="view-playlist";
    public static final String ACTION_NOW_PLAYING = "nowPlaying";
    public static final String ACTION_VIEW_RESOURCE = "view-resource";
    public static final String ACTION_RELATED_CONTENT = "related_content";
    public static final String ACTION_RELATED_CONTENT_STORE = "related_content_store";

    /**
     * These two are JSON keys rather than action names: a boolean flag saying the value must be
     * exchanged for another URL, and the exchange type string.
     */
    public static final String ACTION_URL_EXCHANGE = "url_exchange";
    public static final String ACTION_URL_EXCHANGE_TYPE = "url_exchange_type";

    // style for action item.
    public static final String ACTION_STYLE_NORMAL = "normal";
    /**
     * Used as the value of _style; the JSON loader falls back to ACTION_STYLE_NORMAL when the
     * "style" key is absent.
     */
    public static final String ACTION_STYLE_STACKED = "stacked";

    /**
     * Key names read by the loaders; they are private, so only this class reads or writes them.
     */
    private static final String ACTION_AUTO_ACTION_ID = "autoActionId";
    private static final String RESTORE_PURCHASES_ON_WEBVIEW_CLOSE = "restore-purchases-on-completion";
    private static final String AUTH_SUCCESS_ACTION = "auth-success-action";
    private static final String AUTH_SUCCESS_VALUE = "auth-success-value";
    private static final String AUTH_FAIL_ACTION = "auth-fail-action";
    private static final String AUTH_FAIL_VALUE = "auth-fail-value";
    private static final String REQUIRED_SKU_KEY = "requiredsku";
    private static final String HIDE_IF_OWNED_KEY = "hide-if-owned";
    private static final String SHOW_IF_OWNED_KEY = "show-if-owned";
    private static final String HIDE_WEB_NAV_KEY = "hide_web_nav";
    private static final String IS_POPUP_KEY = "isPopup";
    private static final String ANIMATE_KEY = "animate";
    private static final String ANIMATE_REPEAT_KEY = "animate-repeat";
    private static final String ANIMATE_COLOR_KEY = "animate-color";
    private static final String REQUIRED_KEY = "required";
    private static final String COMPACT_KEY = "compact";
    private static final String ITEM_ACTIVE_AFTER_DATE = "item_active_after_date";
    private static final String ITEM_ACTIVE_AFTER_DATE_type = "item_active_after_date_type";
    private static final String ITEM_ACTIVE_AFTER_DATE_MSG = "item_active_after_date_msg";
    private static final String PLAYLIST_TIME_STAMP = "playlist_time_stamp";
    private static final String PLAYLIST_JUMP_TO_SECTION = "jump_to_section";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String IMAGE_KEY = "image";
    private static final String IMAGE_DARK_KEY = "imageDark";
    private static final String IMAGE_TV_KEY = "image-tv";
    private static final String ACTION_KEY = "action";
    private static final String FALLBACK_KEY = "fallback";
    private static final String PLACE_HOLDER_KEY = "placeholder";
    private static final String PLACE_HOLDER_IMAGE_KEY = "placeholderimage";
    private static final String ENABLED_KEY = "enabled";
    private static final String VALUE_KEY = "value";
    private static final String READABILITY_KEY = "readability";
    private static final String STYLE_KEY = "style";

    private String _title;
    private String _description;
    private String _imageURL;
    private String _imageDarkURL;
    private String _action;
    private String _style;
    private String _value;
    private String _fallback;
    private boolean _useReadability;
    private String _requiredSKU;
    private String _authSuccessAction;
    private String _authSuccessValue;
    private String _authFailedAction;
    private String _authFailedValue;
    private boolean _required;
    private String _placeHolderUrl;
    private String _placeHolderImageUrl;
    private String _trackerTag;
    private boolean _enabled;
    private String _hideIfOwnedSku;
    private String _showIfOwnedSku;
    private boolean _animate;
    private boolean _animateRepeat;
    /**
     * Packed colour int from Color.rgb; it stays 0 unless the JSON carries a parsable
     * "animate-color".
     */
    private int _animateColor;
    private boolean _requireLogin;
    private boolean _urlExchangeRequired;
    private String _urlExchangeType;
    /**
     * Section to jump to inside a playlist; 0 when the key is absent.
     */
    private int _jumpToSection;
    private boolean _compact;
    private String _itemActiveAfterDateTimeMsg;
    /**
     * Null means the item has no activation date, so isActiveForUser treats it as always active.
     */
    private Instant _itemActiveAfterDateTime;
    private Date _playlistTimeStamp;
    private boolean _restorePurchasesOnWebViewClose;
    private String _autoActionId;
    private boolean _isPopup;
    private boolean _hideWebNav;


    /**
     * True only if the JSON set the flag and handelUrlExchanged has not yet been called.
     */
    public boolean isUrlExchangeRequired()
    {
        return _urlExchangeRequired;
    }
    public String getUrlExchangeType() { return _urlExchangeType; }

    public DynamicMenuAction(JSONObject obj)
    {
        load(obj);
    }

    /**
     * Only the fields listed in load(HashMap) are set, so for example _style, _imageURL and
     * _required keep their defaults (null, null, false) and _enabled is forced true.
     */
    public DynamicMenuAction(HashMap<String, String> obj)
    {
        load(obj);
    }

    /**
     * Assigns each field from the source one by one, so reference fields such as the Date and
     * Instant objects are shared with the source rather than duplicated.
     */
    public DynamicMenuAction(DynamicMenuAction model)
    {
        _required = model._required;
        _title = model._title;
        _description = model._description;
        _imageURL = model._imageURL;
        _imageDarkURL=model._imageDarkURL;
        _action = model._action;
        _style = model._style;
        _value = model._value;
        _fallback = model._fallback;
        _useReadability = model._useReadability;
        _requiredSKU = model._requiredSKU;
        _authSuccessAction = model._authSuccessAction;
        _authSuccessValue = model._authSuccessValue;
        _authFailedAction = model._authFailedAction;
        _authFailedValue = model._authFailedValue;
        _placeHolderUrl = model._placeHolderUrl;
        _placeHolderImageUrl = model._placeHolderImageUrl;
        _trackerTag = model._trackerTag;
        _enabled = model._enabled;
        _hideIfOwnedSku = model._hideIfOwnedSku;
        _showIfOwnedSku = model._showIfOwnedSku;
        _animate = model._animate;
        _animateRepeat = model._animateRepeat;
        _animateColor = model._animateColor;
        _requireLogin = model._requireLogin;
        _urlExchangeRequired = model._urlExchangeRequired;
        _urlExchangeType = model._urlExchangeType;
        _jumpToSection = model._jumpToSection;
        _compact = model._compact;
        _itemActiveAfterDateTimeMsg = model._itemActiveAfterDateTimeMsg;
        _itemActiveAfterDateTime = model._itemActiveAfterDateTime;
        _playlistTimeStamp = model._playlistTimeStamp;
        _restorePurchasesOnWebViewClose = model._restorePurchasesOnWebViewClose;
        _autoActionId = model._autoActionId;
        _isPopup = model._isPopup;
        _hideWebNav = model._hideWebNav;
    }

    /**
     * Stores the exchanged URL as the action value and clears the flag, so a later
     * isUrlExchangeRequired call returns false and the exchange is not repeated.
     */
    public void handelUrlExchanged(String newExchangedUrl)
    {
        _urlExchangeRequired = false;
        _value = newExchangedUrl;
    }
    public boolean isAnimate()
    {
        return _animate;
    }

    public String getHideIfOwnedSku()
    {
        return _hideIfOwnedSku;
    }

    public String getShowIfOwnedSku()
    {
        return _showIfOwnedSku;
    }

    public boolean isAnimateRepeat()
    {
        return _animateRepeat;
    }

    public int getAnimateColor()
    {
        return _animateColor;
    }

    public boolean isRestorePurchasesOnWebViewClose()
    {
        return _restorePurchasesOnWebViewClose;
    }

    public String getAutoActionId()
    {
        return _autoActionId;
    }

    public boolean isRequiresLogin(){
        return _requireLogin;
    }

    /**
     * Both null and empty count as no purchase: the JSON loader uses optString, which yields ""
     * for a missing key, while the map loader yields null.
     */
    public boolean isPurchaseRequired()
    {
        return (_requiredSKU != null && _requiredSKU.length() > 0);
    }

    public String getRequiredSku()
    {
        return _requiredSKU;
    }

    public String getAuthSuccessAction()
    {
        return _authSuccessAction;
    }

    public String getAuthFailAction()
    {
        return _authFailedAction;
    }

    public String getAuthSuccessValue()
    {
        return _authSuccessValue;
    }

    public String getAuthFailValue()
    {
        return _authFailedValue;
    }

    /**
     * Read from the "required" key by the JSON loader only; the map loader never sets it, so it is
     * false there.
     */
    public boolean getRequired()
    {
        return _required;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public int getJumpToSection() { return _jumpToSection; }


    public String getImageURL()
    {

        return _imageURL;
    }


    public String getImageDarkURL()
    {
        return _imageDarkURL;
    }

    public String getAction() {return _action;}

   public Date getPlaylistTimeStamp() { return _playlistTimeStamp;}

    public String getStyle() {
        return _style;
    }

    public String getValue()
    {
        return _value;
    }

    public String getFallback()
    {
        return _fallback;
    }

    public Instant getItemActiveAfterDate(){
        return _itemActiveAfterDateTime;
    }

    public String getItemActiveAfterDateMsg() { return _itemActiveAfterDateTimeMsg; }

    /**
     * An activation date that was present but failed to parse also leaves the field null, so such
     * an item reports no date and is not gated.
     */
    public boolean hasActiveAfterDate()
    {
        boolean active = false;
        if (_itemActiveAfterDateTime!= null) {
            active = true;
        }
        return active;
    }

    public boolean isPopup(){return _isPopup;}
    public boolean hideWebNav(){return _hideWebNav;}

    /**
     * Items without an activation date are always active; otherwise the current instant is
     * compared with the stored one and the item is active from that instant onward, inclusive.
     * With activation at 10:00:00 UTC, a call at 10:00:00 returns true and one at 09:59:59 returns
     * false.
     */
    public boolean isActiveForUser(){

        boolean active = true;

        if(hasActiveAfterDate()) {

            // Get today's date
            ZoneId zone = ZoneId.of(TimeZone.getDefault().getID());
            Instant today = ZonedDateTime.now(zone).toInstant();
            // Is this button active
            if (today.isAfter(_itemActiveAfterDateTime) || today.equals(_itemActiveAfterDateTime)) {
                active = true;
            } else {
                active = false;
            }
        }

        return active;
    }


    public boolean getUseReadability()
    {
        return _useReadability;
    }

    public String getPlaceHolderURL()
    {
        return _placeHolderUrl;
    }
    public String getPlaceHolderImageURL()
    {
        return _placeHolderImageUrl;
    }


    /**
     * Returns "" rather than null when the JSON had no tracker-tag key, because load uses
     * optString without a has check.
     */
    public String getTackerTag()
    {
        return _trackerTag;
    }


    public boolean getEnabled()
    {
        return _enabled;
    }

    public boolean getCompact() { return _compact; }

    /**
     * A present value is true only for "yes" or "true" in any letter case; any other present
     * value, such as "1", gives false rather than the default, and the default applies only when
     * the key is missing.
     */
    private boolean getBoolean(HashMap<String, String> input, String key, boolean defaultValue)
    {
        boolean result = defaultValue;
        String value = input.get(key);
        if (value != null)
        {
            result = value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
        }
        return result;
    }

    /**
     * Reads raw strings, so an absent key leaves the matching field null; no image defaults, style
     * default or date parsing happen on this path.
     */
    private void load(HashMap<String, String> input)
    {
        _enabled = true;
        _action = input.get(ACTION_KEY);
        _value = input.get(VALUE_KEY);
        _useReadability = getBoolean(input, READABILITY_KEY, false);
        _title = input.get(TITLE_KEY);
        _requiredSKU = input.get(REQUIRED_SKU_KEY);
        _authSuccessAction = input.get(AUTH_SUCCESS_ACTION);
        _authSuccessValue = input.get(AUTH_SUCCESS_VALUE);
        _authFailedAction = input.get(AUTH_FAIL_ACTION);
        _authFailedValue = input.get(AUTH_FAIL_VALUE);
        _hideWebNav = getBoolean(input, HIDE_WEB_NAV_KEY, false);
        _isPopup = getBoolean(input, IS_POPUP_KEY, false);
        _trackerTag = input.get(TRACKER_TAG);;
    }


    /**
     * optBoolean with no default yields false for a missing key, so the first flags here default
     * to false.
     */
    private void load(JSONObject obj)
    {
        _required = obj.optBoolean(REQUIRED_KEY);
        _animate = obj.optBoolean(ANIMATE_KEY);
        _animateRepeat = obj.optBoolean(ANIMATE_REPEAT_KEY);
        _requireLogin = obj.optBoolean(ACTION_LOGIN_REQUIRED);
        _urlExchangeRequired = obj.optBoolean(ACTION_URL_EXCHANGE, false);
        _urlExchangeType = obj.optString(ACTION_URL_EXCHANGE_TYPE);
        _jumpToSection = obj.optInt(PLAYLIST_JUMP_TO_SECTION, 0);

        _playlistTimeStamp = null;
        // optString with "" as default lets a missing key skip parsing, leaving the timestamp
        // null.
        String timestamp = obj.optString(PLAYLIST_TIME_STAMP, "");
        if (!timestamp.isEmpty())
        {
            // First tries seconds followed directly by zone text. SimpleDateFormat is created
            // fresh on each call, so no formatter instance is shared.
            String pattern = "yyyy-MM-dd'T'HH:mm:ssz";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            Date playlistDate = null;
            try
            {
                playlistDate = simpleDateFormat.parse(timestamp);
            }
            catch (ParseException ex)
            {
                    pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
                    simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                try
                {
                    playlistDate = simpleDateFormat.parse(timestamp);
                }
                catch (ParseException ignored) {}
            }

            _playlistTimeStamp = playlistDate;
        }

        // Is this item date activated
        _itemActiveAfterDateTime = null;
        String itemActiveAfterDateString = obj.optString(ITEM_ACTIVE_AFTER_DATE, "");
        if (!itemActiveAfterDateString.isEmpty())
        {
            // The type defaults to "relative" when absent; any other value, compared ignoring
            // case, means the string is an absolute point in time.
            boolean relative = obj.optString(ITEM_ACTIVE_AFTER_DATE_type, "relative").equalsIgnoreCase("relative");
            // For a relative date, anything past the first 19 characters (the length of
            // yyyy-MM-ddTHH:mm:ss) is cut off, dropping any offset or fraction so
            // LocalDateTime.parse reads it as a wall-clock time in the device's zone.
            if(relative && itemActiveAfterDateString.length() > 19) {
                itemActiveAfterDateString = itemActiveAfterDateString.substring(0,19);
            }
            else if(!relative && itemActiveAfterDateString.length() == 19) {
                itemActiveAfterDateString = String.format("%s+00:00",itemActiveAfterDateString);
            }

            // Create local time instance
            Instant scheduleDate = null;
            // Any parse failure is swallowed and leaves scheduleDate null, which turns the date
            // gate off, although the message below is still read.
            try
            {
                scheduleDate =  relative ?
                        ZonedDateTime.of(LocalDateTime.parse(itemActiveAfterDateString), ZoneId.of(TimeZone.getDefault().getID())).toInstant() :
                        ZonedDateTime.parse(itemActiveAfterDateString).toInstant();
            }
            catch(Exception e) {}


            _itemActiveAfterDateTime = scheduleDate;
            _itemActiveAfterDateTimeMsg = obj.optString(ITEM_ACTIVE_AFTER_DATE_MSG, "");
        }

        // The has check keeps an absent key as null, distinct from a present empty string.
        _hideIfOwnedSku = obj.has(HIDE_IF_OWNED_KEY) ? obj.optString(HIDE_IF_OWNED_KEY) : null;
        _showIfOwnedSku = obj.has(SHOW_IF_OWNED_KEY) ? obj.optString(SHOW_IF_OWNED_KEY) : null;

        _hideWebNav = obj.optBoolean(HIDE_WEB_NAV_KEY, false);
        _isPopup = obj.optBoolean(IS_POPUP_KEY, false);

        _restorePurchasesOnWebViewClose = obj.optBoolean(RESTORE_PURCHASES_ON_WEBVIEW_CLOSE, false);
        // optString without a default gives "" when the key is missing.
        _autoActionId = obj.optString(ACTION_AUTO_ACTION_ID);

        // Expects three comma-separated integers such as "255, 128, 0", which are trimmed and
        // packed with Color.rgb. A different part count leaves the colour unchanged, and a
        // non-numeric part throws, which sets it to white.
        if (obj.has(ANIMATE_COLOR_KEY))
        {
            try
            {
                String[] colorParts = obj.optString(ANIMATE_COLOR_KEY, "").split(",");
                if (colorParts.length == 3)
                {
                    _animateColor = Color.rgb(Integer.parseInt(colorParts[0].trim()),
                            Integer.parseInt(colorParts[1].trim()),
                            Integer.parseInt(colorParts[2].trim()));
                }
            }
            catch (Exception ex)
            {
                _animateColor = Color.parseColor("white");
            }
        }

        _title = obj.has(TITLE_KEY) ? obj.optString(TITLE_KEY) : null;
        _description = obj.has(DESCRIPTION_KEY) ? obj.optString(DESCRIPTION_KEY) : null;
        _action = obj.has(ACTION_KEY) ? obj.optString(ACTION_KEY) : null;
        // Unlike the neighbouring fields, a missing style falls back to ACTION_STYLE_NORMAL
        // instead of null.
        _style = obj.has(STYLE_KEY) ? obj.optString(STYLE_KEY) : ACTION_STYLE_NORMAL;
        _value = obj.has(VALUE_KEY) ? obj.optString(VALUE_KEY) : null;
        _fallback = obj.has(FALLBACK_KEY) ? obj.optString(FALLBACK_KEY) : null;
        _useReadability = obj.optBoolean(READABILITY_KEY);
        // Items are enabled unless the JSON explicitly says otherwise.
        _enabled = obj.optBoolean(ENABLED_KEY, true);
        _compact = obj.optBoolean(COMPACT_KEY, false);
        // On TV only "image-tv" is read and no dark image is loaded, so the fallback at the end
        // copies the TV image into _imageDarkURL.
        if (DeviceUtils.isTv())
        {
            _imageURL = obj.has(IMAGE_TV_KEY) ? obj.optString(IMAGE_TV_KEY) : null;
        }
        else
        {
            _imageURL = obj.has(IMAGE_KEY) ? obj.optString(IMAGE_KEY) : null;
            _imageDarkURL = obj.has(IMAGE_DARK_KEY) ? obj.optString(IMAGE_DARK_KEY) : null;
        }
        // These use optString without a has check, so from JSON they are "" rather than null when
        // absent.
        _requiredSKU = obj.optString(REQUIRED_SKU_KEY);
        _authSuccessAction = obj.optString(AUTH_SUCCESS_ACTION);
        _authSuccessValue = obj.optString(AUTH_SUCCESS_VALUE);
        _authFailedAction = obj.optString(AUTH_FAIL_ACTION);
        _authFailedValue = obj.optString(AUTH_FAIL_VALUE);

        _placeHolderUrl = obj.optString(PLACE_HOLDER_KEY);
        _placeHolderImageUrl = obj.optString(PLACE_HOLDER_IMAGE_KEY);
        _trackerTag = obj.optString(TRACKER_TAG);


        if (_imageURL != null && _imageURL.length() > 0)
        {
            if (!_imageURL.toLowerCase().startsWith("http://") && !_imageURL.toLowerCase().startsWith("https://"))
                _imageURL = "resource://" + _imageURL;
        }
        else if (null != _action)
        {
            // Actions not listed here keep the image as it was, null or "".
            switch(_action)
            {
                case ACTION_YOUTUBE:
                    _imageURL = "resource://dynamic_menu_youtube";
                    break;

                case ACTION_TWITTER:
                    _imageURL = "resource://dynamic_menu_twitter";
                    break;

                case ACTION_FACEBOOK:
                    _imageURL = "resource://dynamic_menu_facebook";
                    break;

                case ACTION_FEEDBACK:
                    _imageURL = "resource://dynamic_menu_feedback";
                    break;

                case ACTION_HELP:
                    _imageURL = "resource://dynamic_menu_help";
                    break;

                case ACTION_LOGIN:
                    _imageURL = "resource://dynamic_menu_login";
                    break;

                // Both web actions share the external-web icon.
                case ACTION_WEB_EXTERNAL:
                case ACTION_WEB:
                    _imageURL = "resource://dynamic_menu_web_external";
                    break;

                case ACTION_LIGHTHOUSE_PROMO:
                case ACTION_RESOURCE_PROMO:
                    _imageURL = "resource://dynamic_menu_promo";
                    break;
            }
        }

        // A missing dark image reuses the resolved _imageURL, including any resource prefix or
        // default icon; an explicit "imageDark" value is kept exactly as given.
        if (_imageDarkURL == null) {
            _imageDarkURL = _imageURL;
        }
    }
}
