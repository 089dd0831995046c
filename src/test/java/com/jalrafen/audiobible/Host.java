package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.ComponentName;
import android.content.Intent;

import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's part for the app's services, which Robolectric leaves to the test: a started
 * service is created and gets its start command, and a bound one hands its real binder over.
 */
public final class Host
{
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application app;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> cls)
    {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app)
        {
            services.clear();
            app = current;
        }
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, new Intent(current, cls)).create().get());
    }

    /**
     * The device as installed: the manifest's normal permissions granted, and a TV's UiModeManager
     * reporting television when the device's configuration says so.
     */
    public static void install()
    {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        int type = application.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        shadowOf((UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(type);
    }

    /** Serves what the app asked of the platform so far; call once its managers are up. */
    public static void serve()
    {
        Application application = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null)
        {
            try
            {
                service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(started, 0, 1);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
        for (Class<? extends Service> cls : java.util.List.of(AudioService.class, DownloadService.class, MediaPlayerService.class))
        {
            Intent intent = new Intent(application, cls);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application, cls), service(cls).onBind(intent));
        }
    }
}
