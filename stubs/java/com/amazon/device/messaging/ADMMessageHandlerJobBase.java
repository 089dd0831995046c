/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerJobBase (the ADM SDK jar is not served
 * by any registry). Only the members the app overrides. No push service schedules it here, so it
 * runs no jobs.
 */
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase extends JobService
{
    @Override
    public boolean onStartJob(JobParameters params)
    {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
