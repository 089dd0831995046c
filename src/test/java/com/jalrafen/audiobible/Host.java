package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
