/*
 * Holds the account fields of the current login and keeps them through CryptoSupport as one
 * Gson-serialized JSON string under a single key. load rebuilds the object from that string, and
 * save, logout and markNotFirstLogin write it back. The setters only change memory, so a caller
 * must call save afterwards to keep a change.
 */
package com.jalrafen.audiobible.login;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalrafen.audiobible.network.CryptoSupport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logged-in user, kept as JSON in encrypted storage. A user is logged in while a login token
 * is held. Logging out drops the token, the client id and the app data but keeps the email
 * address, which the logout notification still reports.
 */
public class UserSession
{
    /**
     * load and save both use this key, so load only finds what save wrote under it.
     */
    private static final String userSessionStorageKey = "userSessionStorageKey";
    private static final Logger _logger = LoggerFactory.getLogger(UserSession.class);

    /**
     * Gson writes every non-static, non-transient field, the token included, into the stored JSON.
     */
    private String loginToken;
    private String clientID;
    private String userName;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String appData;
    private List<EmailOption> emailOptions;
    /**
     * Stored inverted so that a missing value reads as a first login: false is the default both
     * for a new object and for Gson when the key is absent.
     */
    private boolean notFirstLogin;

    /**
     * Returns an empty session when nothing is stored or the stored data cannot be read.
     */
    public static UserSession load()
    {
        UserSession session = null;
        try
        {
            // A null result means nothing is stored and gives a fresh session without logging.
            String json = CryptoSupport.loadDataFromEncryptedStorage(userSessionStorageKey);
            if (json != null)
                session = new Gson().fromJson(json, UserSession.class);
        }
        catch (Exception e)
        {
            _logger.error("Unable to load the user session", e);
        }

        // Never returns null, so callers can use the result directly.
        return session != null ? session : new UserSession();
    }

    /**
     * A failure is only logged; the in-memory values stay as they are either way.
     */
    public synchronized void save()
    {
        try
        {
            CryptoSupport.saveDataToSecureStorage(userSessionStorageKey, new Gson().toJson(this));
        }
        catch (Exception e)
        {
            _logger.error("Unable to save the user session", e);
        }
    }

    public synchronized void logout()
    {
        // The email address, names and email options stay set, so they are still available after
        // logout.
        loginToken = null;
        clientID = null;
        appData = null;
        save();
    }

    public boolean isLoggedIn()
    {
        // A null token and an empty token both count as logged out.
        return !TextUtils.isEmpty(loginToken);
    }

    public boolean checkIsFirstLogin()
    {
        return !notFirstLogin;
    }

    public void markNotFirstLogin()
    {
        // Saved at once, unlike the plain setters.
        notFirstLogin = true;
        save();
    }

    public String getLoginToken() { return loginToken; }
    public void setLoginToken(String loginToken) { this.loginToken = loginToken; }

    public String getClientID() { return clientID; }
    public void setClientID(String clientID) { this.clientID = clientID; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

    public void setAppData(String appData) { this.appData = appData; }

    public List<EmailOption> getEmailOptions() { return emailOptions; }
    public void setEmailOptions(List<EmailOption> emailOptions) { this.emailOptions = emailOptions; }
}
