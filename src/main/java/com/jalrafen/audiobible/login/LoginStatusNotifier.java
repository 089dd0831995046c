/*
 * Passes each login event on to listeners. Login, logout and organization updates are first sent
 * as local broadcasts, whose actions and email extra are defined in LoginEventSync. Each of these
 * is then passed to every registered LoginEventSync through notifyEvent, while item registrations
 * only reach those callbacks.
 */
package com.jalrafen.audiobible.login;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

import java.util.List;

public final class LoginStatusNotifier extends EventNotifier<LoginManagerHelper.LoginEventSync>
{
    public void notifyUserLogin(final String emailAddress)
    {
        Intent loginNotification = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_LOGGED_IN);
        loginNotification.putExtra(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_EMAIL_FIELD, emailAddress);

        // LocalBroadcastManager delivers within this app's process only, so the email extra does
        // not leave the app.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(loginNotification);

        notifyEvent( eventSync -> eventSync.onUserLogin(emailAddress));
    }

    public void notifyUserLogout(final String emailAddress)
    {
        Intent logoutNotification = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_LOGGED_OUT);
        logoutNotification.putExtra(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_EMAIL_FIELD, emailAddress);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(logoutNotification);

        notifyEvent( eventSync -> eventSync.onUserLogout(emailAddress));
    }

    public void notifyOrganizationUpdated()
    {
        Intent orgUpdatedNotification = new Intent(LoginManagerHelper.LoginEventSync.LOGIN_EVENT_USER_ORG_UPDATED);
        // This broadcast carries no extras, only the action.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(orgUpdatedNotification);

        notifyEvent( LoginManagerHelper.LoginEventSync::OrganizationUpdated);
    }

    public void notifyItemsRegistered(final List<RegisteredItem> items)
    {
        // Every listener is handed the same list instance.
        notifyEvent( eventSync -> eventSync.onItemsRegistered(items));
    }

    public void notifyDeviceItemsRegistered(List<RegisteredItem> items)
    {
        notifyEvent( eventSync -> eventSync.onDeviceItemsRegistered(items));
    }
}
