/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (the ADM SDK jar is not served by
 * any registry). Only the members the app overrides. No push service delivers to it here; an
 * intent started at it is handed to onMessage.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
    protected ADMMessageHandlerBase(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
            onMessage(intent);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
