package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Part of the stand-in server (see StubServer). An HTTP proxy on this machine that hands every
 * request to the stand-in, whatever host it names: plain requests are passed on as they are, and
 * CONNECT tunnels are opened with a certificate for the named host, signed by a certificate
 * authority made at start (keytool of this JDK). The hosts the app names share one certificate,
 * made at start too; a host not known then gets its own on first use. A client that uses this
 * proxy and trusts the trust store reaches the stand-in at the addresses the app already names.
 */
final class ProxyTunnel {
    static final String PASSWORD = "stubserver";

    private final int targetPort;
    private final Path dir;
    private final ServerSocket serverSocket;
    private final Set<String> hosts;
    private final Map<String, SSLContext> contexts = new HashMap<>();

    ProxyTunnel(int targetPort, Path dir, List<String> hosts) throws IOException {
        this.targetPort = targetPort;
        this.dir = dir;
        Files.createDirectories(dir);
        if (!Files.exists(dir.resolve("trust.p12"))) {
            keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=Audio Bible stand-in CA", "-ext", "bc:c", "-keystore", "ca.p12");
            keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-rfc", "-file", "ca.pem");
            keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "trust.p12");
        }
        this.hosts = Set.copyOf(hosts);
        if (!hosts.isEmpty())
            makeStore("hosts", hosts);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    Path trustStore() {
        return dir.resolve("trust.p12");
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread t = new Thread(() -> serve(client), "stub-proxy-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    System.err.println("proxy: " + e);
            }
        }
    }

    private void serve(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
            byte[] head = readHead(client.getInputStream());
            String requestLine = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            String[] parts = requestLine.split(" ");
            if (parts.length >= 2 && parts[0].equalsIgnoreCase("CONNECT")) {
                String host = parts[1].replaceAll(":\\d+$", "");
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                SSLSocket tls = (SSLSocket) contextFor(host).getSocketFactory().createSocket(client, host, client.getPort(), false);
                tls.setUseClientMode(false);
                tls.startHandshake();
                pump(tls, target);
            } else {
                target.getOutputStream().write(head);
                pump(client, target);
            }
        } catch (Exception e) {
            System.err.println("proxy: " + e);
        }
    }

    /** Copies both ways until both sides are done. */
    private static void pump(Socket a, Socket b) throws InterruptedException {
        Thread back = new Thread(() -> copy(b, a), "stub-proxy-pump");
        back.setDaemon(true);
        back.start();
        copy(a, b);
        back.join();
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException | UnsupportedOperationException ignored) {
                try {
                    to.close();
                } catch (IOException ignoredToo) {
                }
            }
        }
    }

    /** Reads the request line and headers, up to and including the empty line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int c = in.read();
            if (c < 0)
                throw new IOException("Connection closed before the request head ended");
            head.write(c);
            matched = (c == "\r\n\r\n".charAt(matched)) ? matched + 1 : (c == '\r' ? 1 : 0);
            if (head.size() > 65536)
                throw new IOException("Request head too long");
        }
        return head.toByteArray();
    }

    /** A TLS context whose certificate names the host: that of the app's hosts, or one made on first use for another. */
    private SSLContext contextFor(String host) throws Exception {
        String store = "hosts";
        if (!hosts.contains(host)) {
            store = "host-" + host.replaceAll("[^A-Za-z0-9.-]", "_");
            makeStore(store, List.of(host));
        }
        return context(store);
    }

    /** Makes the key store NAME.p12 when it is missing: a certificate for these hosts, signed by the CA. */
    private synchronized void makeStore(String name, List<String> hosts) throws IOException {
        if (Files.exists(dir.resolve(name + ".p12")))
            return;
        List<String> san = new ArrayList<>();
        for (String host : hosts)
            san.add(host.matches("[0-9.]+") ? "ip:" + host : "dns:" + host);
        keytool("-genkeypair", "-alias", "host", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=" + hosts.get(0), "-keystore", name + ".tmp.p12");
        keytool("-certreq", "-alias", "host", "-keystore", name + ".tmp.p12", "-file", name + ".csr");
        keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", name + ".csr", "-outfile", name + ".pem",
                "-rfc", "-validity", "3650", "-ext", "san=" + String.join(",", san));
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", name + ".tmp.p12");
        keytool("-importcert", "-alias", "host", "-file", name + ".pem", "-keystore", name + ".tmp.p12");
        Files.move(dir.resolve(name + ".tmp.p12"), dir.resolve(name + ".p12"));
    }

    /**
     * The TLS context of a key store, made on first use and kept (with the security providers of
     * that time, as the host has set them up by then).
     */
    private SSLContext context(String store) throws Exception {
        synchronized (contexts) {
            SSLContext context = contexts.get(store);
            if (context != null)
                return context;

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dir.resolve(store + ".p12"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            contexts.put(store, context);
            return context;
        }
    }

    private void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        // a short-lived tool: the quick compiler starts it faster
        command.addAll(List.of("-J-XX:TieredStopAtLevel=1", "-J-XX:+UseSerialGC"));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", PASSWORD, "-storetype", "PKCS12"));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0)
                throw new IOException("keytool " + args[0] + " failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted");
        }
    }
}
