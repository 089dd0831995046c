/*
 * Supplies the server-facing pieces of login: numeric service result codes, conversion of those
 * codes into localized user messages, the base JSON parameters sent with server requests, and
 * access to the stored user session. getUserSession loads the session on first use and caches it.
 * isLoggedIn, checkLogin and getDefaultParameters all read the session through getUserSession.
 * Listeners get login events through LoginEventSync subclasses, and createNotifier supplies a
 * LoginStatusNotifier for the generic base.
 */
package com.jalrafen.audiobible.login;

import android.os.Build;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManagerHelper extends ManagerHelper<LoginManagerHelper.LoginEventSync, LoginStatusNotifier>
{
    /**
     * Result codes from the login service. getMessageFromServerCode picks an entry by its ordinal,
     * so entries must stay in server order. A new code must be appended at its matching position,
     * never inserted or reordered.
     */
    public enum SERVICE_RESPONSE_CODES
    {
        //These codes are listed here with an index corresponding to their server side values

        MISSING_CLIENT_INFO,                //0
        DEVICE_REGISTRATION_FAILED,         //1
        MISSING_USERNAME,                   //2
        MISSING_EMAILADDRESS,               //3
        MISSING_PASSWORD,                   //4
        USERNAME_EXISTS,                    //5
        EMAILADDRESS_EXISTS,                //6
        PASSWORD_LENGTH_INVALID,            //7
        USER_REGISTRATION_ERROR,            //8
        EMAILADDRESS_NOTVALID,              //9
        USERNAME_NOT_FOUND,                 //10
        INCORRECT_PASSWORD,                 //11
        FORGOT_PASSWORD_ERROR,              //12
        EMAILADDRESS_NOT_FOUND,             //13
        SETTINGS_CHANGE_ERROR,              //14
        MISSING_NEW_PASSWORD,               //15
        MISSING_DEVICE_ID,                  //16
        CLIENT_NOT_LOGGED_IN,               //17
        USER_ACCOUNT_CREATED,               //18
        USER_LOGIN_TOKEN,                   //19
        UNABLE_TO_CHANGE_PASSWORD,          //20
        USER_ACCOUNT_NOT_VERIFIED,          //21
        NOT_AUTHORIZED,                     //22
        GENERAL_ERROR,                      //23
        INCORRECT_LOGIN_SERVICE,            //24
        ERROR_VALIDATING_FB_USER,           //25
        LOGOUT_FAILED,                      //26
        LOGIN_LIMIT_REACHED,                //27
        TWITTER_ACCOUNT_NOT_LINKED,         //28

        REDEMPTION_CODE_DOES_NOT_EXIST,     //29
        REDEMPTION_CODE_ALREADY_REDEEMED,   //30
        REDEMPTION_CODE_GENERATION_ERROR,   //31
        REDEMPTION_CODE_EXPIRED,            //32
        REDEMPTION_CODE_REDEMPTIONS_EXCEEDED,//33
        REDEMPTION_CODE_DETAILS,            //34
        ACCESS_TOKEN,                       //35
        INVALID_APP_ID,                     //36
        ACCESS_UPDATE_FAILED;               //37
    }

    protected static final String kStatusKey            = "Status";
    private UserSession _userSession;

    /**
     * Listener base whose callbacks do nothing by default, so a subclass overrides only the events
     * it needs. The string constants are the intent action names and the email extra key used by
     * LoginStatusNotifier's local broadcasts.
     */
    public static abstract class LoginEventSync extends EventSync
    {
        public static final String LOGIN_EVENT_EMAIL_FIELD          = "UserLoggedinEventEmailAddress";

        public static final String LOGIN_EVENT_USER_LOGGED_IN       = "UserloggedInNotification";
        public static final String LOGIN_EVENT_USER_LOGGED_OUT      = "UserloggedOutNotification";
        public static final String LOGIN_EVENT_USER_ORG_UPDATED     = "UserOrgUpdatedNotification";

        public void onUserLogin(String emailAddress) { }

        public void onUserLogout(String emailAddress) { }

        public void OrganizationUpdated() {  }

        public void onItemsRegistered(List<RegisteredItem> items) {  }

        public void onDeviceItemsRegistered(List<RegisteredItem> items) {  }
    }

    /**
     * Turns a server code into text. Known codes that have a message resource get the string
     * localized to the user's preferred locale, code 1000 gets the network-error text, and all
     * others fall back to the default. Examples: 11 gives the incorrect-password text; 30 and 33
     * both give the already-redeemed text; 19 has no resource, so the default is returned as is,
     * even null or empty; 50 with an empty default gives the unknown-server-error text, while 50
     * with a non-empty default returns that default.
     */
    public static String getMessageFromServerCode(int nErrorCode, String defaultMessageIfNotRecognized)
    {
        String message = "";
        int resourceID = 0;


        // The range check comes before indexing values(), so negative or too-large codes never
        // throw here.
        if ((nErrorCode >= 0) && (nErrorCode <SERVICE_RESPONSE_CODES.values().length))
        {
            switch (SERVICE_RESPONSE_CODES.values()[nErrorCode])
            {
                case USER_ACCOUNT_CREATED:
                    resourceID = R.string.account_created_you_may_login_msg;
                    break;

                case MISSING_USERNAME:
                    resourceID = R.string.missing_username;
                    break;

                case MISSING_EMAILADDRESS:
                    resourceID = R.string.missing_emailaddress;
                    break;

                case MISSING_PASSWORD:
                    resourceID = R.string.missing_password;
                    break;

                case USERNAME_EXISTS:
                    resourceID = R.string.username_exists;
                    break;

                case EMAILADDRESS_EXISTS:
                    resourceID = R.string.emailaddress_exists;
                    break;

                case PASSWORD_LENGTH_INVALID:
                    resourceID = R.string.password_length_invalid;
                    break;

                case USER_REGISTRATION_ERROR:
                    resourceID = R.string.user_registration_error;
                    break;

                case EMAILADDRESS_NOTVALID:
                    resourceID = R.string.emailaddress_notvalid;
                    break;

                case USERNAME_NOT_FOUND:
                    resourceID = R.string.username_not_found;
                    break;

                case INCORRECT_PASSWORD:
                    resourceID = R.string.incorrect_password;
                    break;

                case FORGOT_PASSWORD_ERROR:
                    resourceID = R.string.forgot_password_error;
                    break;

                case EMAILADDRESS_NOT_FOUND:
                    resourceID = R.string.emailaddress_not_found;
                    break;

                case SETTINGS_CHANGE_ERROR:
                    resourceID = R.string.settings_change_error;
                    break;

                case MISSING_NEW_PASSWORD:
                    resourceID = R.string.missing_new_password;
                    break;

                case CLIENT_NOT_LOGGED_IN:
                    resourceID = R.string.client_not_logged_in;
                    break;

                case UNABLE_TO_CHANGE_PASSWORD:
                    resourceID = R.string.unable_to_change_password;
                    break;

                case USER_ACCOUNT_NOT_VERIFIED:
                    resourceID = R.string.user_account_not_verified;
                    break;

                case NOT_AUTHORIZED:
                    resourceID = R.string.not_authorized;
                    break;

                case GENERAL_ERROR:
                    resourceID = R.string.general_error;
                    break;

                case LOGOUT_FAILED:
                    resourceID = R.string.logout_failed;
                    break;

                case LOGIN_LIMIT_REACHED:
                    resourceID = R.string.login_limit_reached;
                    break;
                
                case REDEMPTION_CODE_DOES_NOT_EXIST:
                    resourceID = R.string.redemption_code_does_not_exist;
                    break;
                
                case REDEMPTION_CODE_ALREADY_REDEEMED:
                case REDEMPTION_CODE_REDEMPTIONS_EXCEEDED:
                    resourceID = R.string.redemption_code_already_redeemed;
                    break;

                case REDEMPTION_CODE_GENERATION_ERROR:
                    resourceID = R.string.redemption_code_generation_error;
                    break;

                case REDEMPTION_CODE_EXPIRED:
                    resourceID = R.string.redemption_code_expired;
                    break;

                // Codes with no case above leave resourceID at 0, so the caller's default message
                // is returned.
                default:
                    break;
            }
        }
        else if (nErrorCode == 1000)
        {
            // Network error

            resourceID = R.string.network_error;
        }
        else
        {
            // An unrecognized code gets the generic text only when the caller gave no default.
            if ( TextUtils.isEmpty(defaultMessageIfNotRecognized) )
            {
                resourceID = R.string.server_unknown_error;
            }
        }

        if (resourceID != 0)
        {
            message = LanguageUtils.getLocalizedString(BibleApplication.getContext(), resourceID, UserSettings.getPreferredLocale());
        }

        // Also covers a resource that resolves to an empty string.
        if (message.isEmpty())
        {
            message = defaultMessageIfNotRecognized;
        }

        return message;
    }

    /**
     * Returns a new notifier on every call.
     */
    @Override
    protected LoginStatusNotifier createNotifier()
    {
        return new LoginStatusNotifier();
    }

    public UserSession getUserSession()
    {
        // The session is loaded once and then cached; later changes must go through the returned
        // object, because it is not reloaded.
        if (_userSession == null)
        {
            _userSession = UserSession.load();
        }
        return _userSession;
    }


    /**
     * Builds the base request body. Store and platform both carry the store name. Token and
     * ClientID are added only when the session holds non-empty values, so a request made without
     * them simply omits those keys. DeviceModel reads like "device [model (product)]" and DeviceOS
     * like "kernel (release) API vN".
     */
    public JSONObject getDefaultParameters()
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("AppID", LoginManagerHelper.getAppLoginServerID());
            jsonObj.put("Store", Managers.get(BillingManager.class).getStoreName());
            jsonObj.put("platform", Managers.get(BillingManager.class).getStoreName());

            jsonObj.put("AppVersion", BibleApplication.getVersion());
            jsonObj.put("Language", LanguageUtils.getNormalizedLanguageTagForLocale(UserSettings.getPreferredLocale()));
            jsonObj.put("menuVersion", "4");

            if (!TextUtils.isEmpty(getUserSession().getLoginToken()))
            {
                jsonObj.put("Token", getUserSession().getLoginToken());
            }
            if (!TextUtils.isEmpty(getUserSession().getClientID()))
            {
                jsonObj.put("ClientID", getUserSession().getClientID());
            }

            jsonObj.put("DeviceModel", Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]");
            jsonObj.put("DeviceID", getDeviceId());
            jsonObj.put("DeviceOS", System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT);
        }
        catch (JSONException e)
        {
            // On failure the error is logged and the object built so far is still returned, so
            // callers may get a body without the later keys.
            getLogger().error("Error processing default server params", e);
        }

        return jsonObj;
    }

    /**
     * The device identity is the install ID from PAAManager rather than a hardware value.
     */
    public String getDeviceId()
    {
        return PAAManager.getInstallId();
    }

    public boolean isLoggedIn()
    {
        return getUserSession().isLoggedIn();
    }


    private void throwUserNotLoggedInException() throws UserNotLoggedInException
    {
        // The exception carries the session's email address so handlers can tell which account was
        // involved.
        throw new UserNotLoggedInException(getUserSession().getEmailAddress());
    }

    /**
     * Guard for operations that need a signed-in user: it returns normally when logged in and
     * throws UserNotLoggedInException otherwise.
     */
    public void checkLogin() throws UserNotLoggedInException
    {
        if (!isLoggedIn())
        {
            throwUserNotLoggedInException();
        }
    }

    /**
     * Fixed identifier sent as AppID in every request body built by getDefaultParameters.
     */
    public static String getAppLoginServerID()
    {
        return "com.jalrafen.public.reading.zh-hant";
    }


}
