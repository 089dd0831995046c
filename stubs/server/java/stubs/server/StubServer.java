package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's servers, for tests and local runs on this machine only. It replaces:
 * <ul>
 * <li>the login and organization services (LoginService.svc, OrgService.svc; see LoginService),</li>
 * <li>the media server: GetBibleAudioLink and the chapter audio files,</li>
 * <li>the store-support, app web service and media-content services, which always answer that
 * nothing is paid, licensed or owned,</li>
 * <li>the media catalogue service of the resource store (categories and items, paged),</li>
 * <li>the feed hosts: daily readings, TV schedules (each channel's own), remote reading plans (each
 * organization's own), the on-demand catalogue and the RSS/category/news feeds the menus name,</li>
 * <li>the web pages the app opens (help, privacy, an organization's terms),</li>
 * <li>the identity (OpenID) server: its discovery document and the device sign-in of a TV (see
 * IdentityService),</li>
 * <li>the short-link host: the redirects listed in data/links.json.</li>
 * </ul>
 * Requests are routed by path alone, so it answers both when called directly
 * (http://127.0.0.1:PORT/...) and when it is the HTTP and HTTPS proxy for the hosts the app names
 * (see ProxyTunnel). Its data files are in stubs/server/data ("{BASE}" in them becomes the base URL
 * the request used); what changes at run time goes to a state folder.
 * <p>
 * Usage: {@code java stubs.server.StubServer PORT [STATE_DIR]} (PORT 0 = any free port). It
 * prints the base URL, the proxy address and the trust store that holds its certificate authority.
 */
public final class StubServer {
    private final Path dataDir;
    private final Path stateDir;
    private final HttpServer http;
    private final LoginService login;
    private final IdentityService identity;
    private final ProxyTunnel proxy;

    public StubServer(int port, Path dataDir, Path stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        Files.createDirectories(stateDir);
        login = new LoginService(this, stateDir);
        identity = new IdentityService(login);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        proxy = new ProxyTunnel(http.getAddress().getPort(), stateDir.resolve("tls"), hosts());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path stateDir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("stub-server");
        StubServer server = new StubServer(port, findDataDir(), stateDir);
        System.out.println("base URL: " + server.baseUrl());
        System.out.println("proxy: 127.0.0.1:" + server.proxyPort());
        System.out.println("trust store: " + server.trustStore() + " (PKCS12, password " + ProxyTunnel.PASSWORD + ")");
        System.out.println("state: " + stateDir);
    }

    /** The hosts the app names (data/hosts.json), whose certificate is made at start. */
    @SuppressWarnings("unchecked")
    private List<String> hosts() throws IOException {
        List<String> hosts = new ArrayList<>();
        if (Files.isRegularFile(dataPath("hosts.json")))
            for (Object host : (List<Object>) Json.parse(readData("hosts.json")))
                hosts.add(host.toString());
        return hosts;
    }

    /** The data folder beside the sources, or the one named by -Dstub.server.data. */
    public static Path findDataDir() {
        String configured = System.getProperty("stub.server.data");
        if (configured != null)
            return Paths.get(configured);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path candidate = p.resolve("stubs/server/data");
            if (Files.isDirectory(candidate))
                return candidate;
        }
        return Paths.get("stubs/server/data");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int proxyPort() {
        return proxy.port();
    }

    public Path trustStore() {
        return proxy.trustStore();
    }

    /** Where what changes at run time is kept (state.json, feedback/). */
    public Path stateDir() {
        return stateDir;
    }

    public void stop() {
        proxy.close();
        http.stop(0);
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String base = base(ex);
            byte[] body = ex.getRequestBody().readAllBytes();

            if (path.startsWith("/loginservice/LoginService.svc/")) {
                List<String> command = segments(path.substring("/loginservice/LoginService.svc/".length()));
                Map<String, Object> params = body.length > 0 ? Json.parseObject(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
                String name = command.get(0).toLowerCase(Locale.ROOT);
                if (name.equals("getuserfile")) {
                    byte[] file = login.userFile(params);
                    send(ex, file != null ? 200 : 404, "application/zip", file != null ? file : new byte[0]);
                } else if (name.equals("getappcontentitem")) {
                    Path file = login.appContentFile(query.get("id"));
                    if (file == null || !Files.exists(file))
                        sendJson(ex, 404, Json.obj("Status", LoginService.GENERAL_ERROR, "Message", "No content " + query.get("id")));
                    else
                        send(ex, 200, "application/zip", Files.readAllBytes(file));
                } else {
                    sendJson(ex, 200, login.handleLogin(command, query, params, base));
                }
            } else if (path.startsWith("/orgserver/OrgService.svc/")) {
                sendJson(ex, 200, login.handleOrg(segments(path.substring("/orgserver/OrgService.svc/".length())), query, base));
            } else if (path.equals("/mediaserver/api/BibleAudio/GetBibleAudioLink")) {
                audioLink(ex, body, base);
            } else if (path.startsWith("/mediaserver/audio/")) {
                send(ex, 200, "audio/mpeg", audioFile(path.substring("/mediaserver/audio/".length())));
            } else if (path.equals("/accountservices/.well-known/openid-configuration")) {
                sendJson(ex, 200, discovery(base));
            } else if (path.startsWith("/accountservices/connect/") || path.equals("/accountservices/device")) {
                String bearer = ex.getRequestHeaders().getFirst("Authorization");
                IdentityService.Reply reply = identity.handle(path.substring("/accountservices/".length()),
                        parseQuery(new String(body, StandardCharsets.UTF_8)), bearer != null ? bearer.replaceFirst("^Bearer ", "") : null, base);
                sendJson(ex, reply.code, reply.json);
            } else if (path.startsWith("/storesupport/api/availablesubscription/")) {
                send(ex, 200, "application/json", "[]".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/storesupport/api/validate")) {
                sendJson(ex, 402, Json.obj("Message", "The receipt could not be validated: nothing is owned"));
            } else if (path.equals("/appservice/RegisterPurchase")) {
                sendJson(ex, 200, Json.obj("Response", Json.obj("registered", false)));
            } else if (path.startsWith("/mediacontent/")) {
                sendJson(ex, 403, Json.obj("Message", "Not owned"));
            } else if (path.startsWith("/api/readings/")) {
                sendJson(ex, 200, readings(path.substring("/api/readings/".length())));
            } else if (path.equals("/live/externalapps/schedule.xml")) {
                // the channel list of the schedules tab: a category feed of schedule feeds
                sendFile(ex, "feeds/schedule-categories.xml", base);
            } else if (path.endsWith("/schedule.xml") || path.endsWith("/schedule.json")) {
                List<String> parts = segments(path.substring(1));
                sendJson(ex, 200, schedule(parts.size() > 1 ? parts.get(parts.size() - 2) : ""));
            } else if (path.startsWith("/ondemand/")) {
                onDemand(ex, path.substring("/ondemand/".length()), query, base);
            } else if (path.startsWith("/playlists/") && path.endsWith("/playlists.json")) {
                // an organization's own reading plans, else the default organization's
                String own = "playlists/" + segments(path.substring("/playlists/".length())).get(0).replaceAll("[^A-Za-z0-9-]", "") + "/playlists.json";
                sendFile(ex, Files.isRegularFile(dataPath(own)) ? own : "playlists/playlists.json", base);
            } else if (path.startsWith("/mediacatalog/")) {
                mediaCatalog(ex, segments(path.substring("/mediacatalog/".length())), query, base);
            } else if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", image(path.substring("/images/".length())));
            } else if (path.equals("/") || path.equals("/orgserver/organizations/privacyandusage/pandu.html")) {
                sendFile(ex, path.equals("/") ? "pages/help.html" : "pages/privacy.html", base);
            } else if (path.startsWith("/feeds/") || path.startsWith("/pages/") || path.startsWith("/playlists/")) {
                sendFile(ex, URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8), base);
            } else if (Files.isRegularFile(dataPath("feeds" + URLDecoder.decode(path, StandardCharsets.UTF_8)))) {
                // a feed at the root of its host, as the app's own menu names them
                sendFile(ex, "feeds" + URLDecoder.decode(path, StandardCharsets.UTF_8), base);
            } else if (shortLink(path) != null) {
                // a short link of the app's link host: a redirect to the link it stands for
                ex.getResponseHeaders().set("Location", shortLink(path));
                send(ex, 302, "text/plain", new byte[0]);
            } else {
                sendJson(ex, 404, Json.obj("Message", "Not found: " + path));
            }
        } catch (LoginService.ServiceError e) {
            sendJson(ex, e.httpCode, Json.obj("Status", e.status, "Message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Json.obj("Status", LoginService.GENERAL_ERROR, "Message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /**
     * The base URL as the request named this server: the absolute request URI of a plain proxy
     * request, https and the Host of a request that came through a proxy tunnel, otherwise http
     * and the Host.
     */
    private static String base(HttpExchange ex) {
        URI uri = ex.getRequestURI();
        if (uri.isAbsolute())
            return uri.getScheme() + "://" + uri.getRawAuthority();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        boolean local = host.startsWith("127.") || host.startsWith("localhost") || host.startsWith("[::1]");
        return (local ? "http://" : "https://") + host;
    }

    // ------------------------------------------------------------------ media server

    /** Answers {"url": ...} for a chapter's audio; the file itself is served under /mediaserver/audio/. */
    private void audioLink(HttpExchange ex, byte[] body, String base) throws IOException {
        Map<String, Object> params = Json.parseObject(new String(body, StandardCharsets.UTF_8));
        String file = LoginService.str(params, "AudioFile");
        if (file.isEmpty()) {
            sendJson(ex, 400, Json.obj("Message", "Missing AudioFile"));
            return;
        }
        String translation = LoginService.str(params, "Translation");
        sendJson(ex, 200, Json.obj("url", base + "/mediaserver/audio/" + encode(translation.isEmpty() ? "bible" : translation) + "/" + encode(file)));
    }

    /**
     * The file from data/media when there is one of that name, else three seconds of silent MPEG audio
     * (MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, all samples zero).
     */
    private byte[] audioFile(String name) throws IOException {
        Path file = dataDir.resolve("media").resolve(Paths.get(URLDecoder.decode(name, StandardCharsets.UTF_8)).getFileName().toString());
        if (Files.isRegularFile(file))
            return Files.readAllBytes(file);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < 115; k++)
            out.write(frame);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ identity server

    /** The OpenID discovery document; IdentityService serves its device, token and userinfo endpoints. */
    private static Map<String, Object> discovery(String base) {
        String issuer = base + "/accountservices";
        return Json.obj("issuer", issuer,
                "authorization_endpoint", issuer + "/connect/authorize",
                "token_endpoint", issuer + "/connect/token",
                "userinfo_endpoint", issuer + "/connect/userinfo",
                "end_session_endpoint", issuer + "/connect/endsession",
                "revocation_endpoint", issuer + "/connect/revocation",
                "device_authorization_endpoint", issuer + "/connect/deviceauthorization",
                "jwks_uri", issuer + "/.well-known/openid-configuration/jwks",
                "response_types_supported", List.of("code"),
                "subject_types_supported", List.of("public"),
                "id_token_signing_alg_values_supported", List.of("RS256"),
                "scopes_supported", List.of("openid", "profile", "email", "offline_access"),
                "grant_types_supported", List.of("authorization_code", "refresh_token", "urn:ietf:params:oauth:grant-type:device_code"),
                "code_challenge_methods_supported", List.of("S256", "plain"));
    }

    // ------------------------------------------------------------------ feeds

    /**
     * Daily readings for every day of FROM/TO.json, in the shape of the daily readings feed. The
     * readings repeat the cycle in data/feeds/readings.json.
     */
    @SuppressWarnings("unchecked")
    private Object readings(String range) throws IOException {
        String[] parts = range.replace(".json", "").split("/");
        LocalDate from = LocalDate.parse(parts[0]);
        LocalDate to = parts.length > 1 ? LocalDate.parse(parts[1]) : from;
        List<Object> cycle = (List<Object>) Json.parse(readData("feeds/readings.json"));
        DateTimeFormatter us = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
        List<Object> days = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to) && days.size() < 62; day = day.plusDays(1)) {
            Map<String, Object> entry = (Map<String, Object>) cycle.get((int) (day.toEpochDay() % cycle.size()));
            days.add(Json.obj("date", day.format(us), "title", entry.get("title"), "groups", List.of(Json.obj("readings", entry.get("readings")))));
        }
        return days;
    }

    /**
     * The channel's program (data/feeds/schedule-CHANNEL.json, or data/feeds/schedule.json for the
     * main channel and any other): start time of day in UTC and minutes, laid over today and the
     * next six days.
     */
    @SuppressWarnings("unchecked")
    private Object schedule(String channel) throws IOException {
        String own = "feeds/schedule-" + channel.replaceAll("[^A-Za-z0-9-]", "") + ".json";
        List<Object> programs = (List<Object>) Json.parse(readData(Files.isRegularFile(dataPath(own)) ? own : "feeds/schedule.json"));
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        List<Object> items = new ArrayList<>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int d = 0; d < 7; d++) {
            for (Object o : programs) {
                Map<String, Object> program = new LinkedHashMap<>((Map<String, Object>) o);
                var start = today.plusDays(d).atTime(LocalTime.parse(LoginService.str(program, "start")));
                var end = start.plusMinutes(((Number) program.remove("minutes")).longValue());
                program.remove("start");
                program.put("start_date", start.format(iso));
                program.put("end_date", end.format(iso));
                items.add(program);
            }
        }
        return items;
    }

    /** categories, series (by id) and search (by title words) of the on-demand catalogue. */
    @SuppressWarnings("unchecked")
    private void onDemand(HttpExchange ex, String action, Map<String, String> query, String base) throws IOException {
        switch (action) {
            case "categories":
                sendFile(ex, "feeds/ondemand/categories.json", base);
                break;
            case "series":
                Path series = dataDir.resolve("feeds/ondemand/series-" + query.getOrDefault("id", "").replaceAll("[^0-9]", "") + ".json");
                if (Files.exists(series))
                    sendFile(ex, dataDir.relativize(series).toString(), base);
                else
                    sendJson(ex, 200, Json.obj("episodes", new ArrayList<>()));
                break;
            case "search": {
                String q = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                List<Object> results = new ArrayList<>();
                Map<String, Object> catalogue = Json.parseObject(readData("feeds/ondemand/categories.json"));
                for (Object c : (List<Object>) catalogue.get("categories"))
                    for (Object p : (List<Object>) ((Map<String, Object>) c).get("programs")) {
                        Map<String, Object> program = (Map<String, Object>) p;
                        if (!q.isEmpty() && LoginService.str(program, "title").toLowerCase(Locale.ROOT).contains(q)
                                && results.stream().noneMatch(r -> ((Map<?, ?>) r).get("id").equals(program.get("id"))))
                            results.add(Json.obj("id", program.get("id")));
                    }
                sendJson(ex, 200, results);
                break;
            }
            default:
                sendJson(ex, 404, Json.obj("Message", "Unknown on-demand action " + action));
        }
    }

    /**
     * The resource store's media catalogue (data/mediacatalog): lastcatalogupdatetime/APP answers
     * the catalogue's timestamp, categories/APP and catalogitems/APP one page of its values
     * (max, offset) with the range of the whole list.
     */
    @SuppressWarnings("unchecked")
    private void mediaCatalog(HttpExchange ex, List<String> command, Map<String, String> query, String base) throws IOException {
        String action = command.get(0);
        if (action.equals("lastcatalogupdatetime")) {
            Map<String, Object> items = Json.parseObject(readData("mediacatalog/catalogitems.json"));
            sendJson(ex, 200, Json.obj("timestamp", ((Map<String, Object>) items.get("catalog")).get("timestamp")));
        } else if (action.equals("categories") || action.equals("catalogitems")) {
            Map<String, Object> all = Json.parseObject(expand(readData("mediacatalog/" + action + ".json"), base));
            List<Object> values = (List<Object>) all.get("values");
            int offset = Math.min(values.size(), Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0"))));
            int max = Math.max(1, Integer.parseInt(query.getOrDefault("max", "100")));
            List<Object> page = new ArrayList<>(values.subList(offset, Math.min(values.size(), offset + max)));
            sendJson(ex, 200, Json.obj("catalog", all.get("catalog"), "values", page,
                    "range", Json.obj("offset", offset, "returned_count", page.size(), "total_count", values.size())));
        } else {
            sendJson(ex, 404, Json.obj("Message", "Unknown media catalogue action " + action));
        }
    }

    /** A solid 320x180 PNG whose colour comes from the name, for any artwork URL. */
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65535f, 0.5f, 0.75f);
        var g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The target of a short link ("/CODE") listed in data/links.json, or null. */
    private String shortLink(String path) throws IOException {
        if (!Files.isRegularFile(dataPath("links.json")))
            return null;
        Object target = Json.parseObject(readData("links.json")).get(path.substring(1));
        return target == null ? null : target.toString();
    }

    // ------------------------------------------------------------------ data files

    Path dataPath(String relative) {
        Path p = dataDir.resolve(relative).normalize();
        if (!p.startsWith(dataDir.normalize()))
            throw new IllegalArgumentException("Outside the data folder: " + relative);
        return p;
    }

    String readData(String relative) throws IOException {
        return Files.readString(dataPath(relative), StandardCharsets.UTF_8);
    }

    /** Replaces "{BASE}" with the base URL the request used. */
    String expand(String text, String base) {
        return text.replace("{BASE}", base);
    }

    private void sendFile(HttpExchange ex, String relative, String base) throws IOException {
        Path file = dataPath(relative);
        if (!Files.isRegularFile(file)) {
            sendJson(ex, 404, Json.obj("Message", "Not found: " + relative));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "text/xml"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".vtt") ? "text/vtt"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
        byte[] data = Files.readAllBytes(file);
        if (!type.equals("application/octet-stream"))
            data = expand(new String(data, StandardCharsets.UTF_8), base).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""), data);
    }

    // ------------------------------------------------------------------ http helpers

    private static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    private static List<String> segments(String rest) {
        List<String> list = new ArrayList<>();
        for (String s : rest.split("/"))
            list.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        if (list.isEmpty())
            list.add("");
        return list;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

}
