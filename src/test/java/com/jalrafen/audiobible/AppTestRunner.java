package com.jalrafen.audiobible;

import com.jalrafen.standin.AndroidKeyStoreProvider;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

/**
 * Does the host's part before the app starts, once per JVM: installs the AndroidKeyStore stand-in
 * that Robolectric lacks, starts the replacement of the app's servers (stubs/server), and points
 * the app's network traffic at it (proxy and trust store settings; the app's code names no address).
 * Tests run in Robolectric's class loader, where this class is a second copy: what they share with
 * the runner goes through the JVM's system properties.
 */
public class AppTestRunner extends RobolectricTestRunner
{
    private static StubServer server;

    /** What the platform's crash handler would have reported in this test: exceptions no code caught. */
    @SuppressWarnings("unchecked")
    public static final List<Throwable> crashes = (List<Throwable>) System.getProperties()
            .computeIfAbsent("app.crashes", k -> new CopyOnWriteArrayList<Throwable>());

    public AppTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
        startHost();
    }

    /** The threads that were there when the test began. */
    private Set<Thread> earlier = Set.of();

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable
    {
        crashes.clear();
        earlier = Thread.getAllStackTraces().keySet();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * The app's process ends with its test: the managers it registered are shut down and dropped,
     * so that the next test starts the app afresh (Robolectric keeps the app's static fields).
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod)
    {
        // the background work that the test started ends with its process, before the managers it reaches go
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("doWork(") && !earlier.contains(thread))
                try
                {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
        try
        {
            Class<?> managers = bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass("com.jalrafen.audiobible.manager.Managers");
            try
            {
                managers.getMethod("shutdownManagers").invoke(null);
            }
            catch (ReflectiveOperationException e)
            {
                // a manager that fails to shut down is dropped all the same
            }
            Field registry = managers.getDeclaredField("_managers");
            registry.setAccessible(true);
            ((Map<?, ?>) registry.get(null)).clear();
            // the local broadcasts of the ended process, with the receivers of its screens, go too
            Field broadcasts = managers.getClassLoader()
                    .loadClass("androidx.localbroadcastmanager.content.LocalBroadcastManager").getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // and the Room databases it opened, and a content sync that it cut off mid-way
            for (String database : new String[] {"data.sync.SyncItemDatabase", "data.tracker.TrackerDatabase"})
            {
                Object companion = managers.getClassLoader().loadClass("com.jalrafen.audiobible." + database).getField("Companion").get(null);
                companion.getClass().getMethod("destroyDatabase").invoke(companion);
            }
            Object sync = managers.getClassLoader().loadClass("com.jalrafen.audiobible.data.sync.SyncManager").getField("INSTANCE").get(null);
            sync.getClass().getMethod("setSyncing", boolean.class).invoke(sync, false);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /** The server replacement's base URL (http://127.0.0.1:PORT). */
    public static String serverUrl()
    {
        return System.getProperty("stub.server.url");
    }

    private static synchronized void startHost()
    {
        if (server == null && serverUrl() == null)
        {
            try
            {
                Security.addProvider(new AndroidKeyStoreProvider());
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                    crashes.add(e);
                    e.printStackTrace();
                });
                server = new StubServer(0, StubServer.findDataDir(), Files.createTempDirectory("stub-server"));
                pointAt(server);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("the server replacement did not start", e);
            }
        }
    }

    private static void pointAt(StubServer server)
    {
        for (String scheme : new String[] {"http", "https"})
        {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.proxyPort()));
            System.setProperty(scheme + ".nonProxyHosts", "");
        }
        // each test is a new process: no connection kept alive from an earlier one is reused
        System.setProperty("http.keepAlive", "false");
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("stub.server.url", server.baseUrl());
        // the running server's state (stored feedback ...)
        System.setProperty("stub.server.state", server.stateDir().toString());
    }
}
