package com.jalrafen.audiobible.app;

import android.content.ComponentName;

/**
 * Service connection for the app's bound services. Callers override only onServiceConnected;
 * a lost connection needs no handling, since the bound services run in the app's own process.
 */
public abstract class ServiceConnection implements android.content.ServiceConnection
{
    public ServiceConnection()
    {
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
}
