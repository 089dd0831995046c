/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API jar is served
 * by no registry). Only the members the app calls. SERVICE_MISSING is the only result here; its
 * dialog says the YouTube app is not available, and nothing can be installed from it.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult
{
    SERVICE_MISSING;

    public boolean isUserRecoverableError()
    {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube app is not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
