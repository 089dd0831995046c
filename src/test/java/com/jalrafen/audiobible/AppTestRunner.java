package com.jalrafen.audiobible;

import com.jalrafen.standin.AndroidKeyStoreProvider;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

/**
 * Does the host's part before the app starts, once per JVM: installs the AndroidKeyStore stand-in
 * that Robolectric lacks, starts the replacement of the app's servers (stubs/server), and points
 * the app's network traffic at it (proxy and trust store settings; the app's code names no address).
 */
public class AppTestRunner extends RobolectricTestRunner
{
    private static StubServer server;

    /** What the platform's crash handler would have reported: exceptions that no code caught. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    public AppTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
        startHost();
    }

    public static synchronized StubServer startHost()
    {
        if (server == null)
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
        return server;
    }

    static void pointAt(StubServer server)
    {
        for (String scheme : new String[] {"http", "https"})
        {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.proxyPort()));
            System.setProperty(scheme + ".nonProxyHosts", "");
        }
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
