package com.mivelin.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the hiking app's servers, in one process on this machine: the web service, the
 * elevation, routing and place-search services, uploaded photos, map tiles, static map images and
 * the web pages.
 * Everything is kept in memory ({@link Store}) and seeded from seed.json.
 *
 * <p>The app reaches it once ServerLink's public static fields are set to these URLs (all under
 * {@link #baseUrl()}, e.g. http://127.0.0.1:PORT); {@link #serverLinkUrls()} returns the same map:
 * <pre>
 * SERVER_PREFIX           = base + "/"                      main API, operation in "t"
 * SERVER_                 = base                            photos (/uploads/...), images, pages
 * SERVER_ELEVATION        = base + "/elevation"             ("/" with latLngCollection also works)
 * GET_MIVELIN_ROUTE       = base + "/viaroute?output=json"  routing, see MapServices#route
 * SEARCH_NAME_BY_LOCATION = base + "/reverse"
 * SEARCH_LOCATION_BY_NAME = base + "/search"
 * </pre>
 * Every path accepts GET and POST; parameters come from the query string and from a urlencoded or
 * multipart body (the body wins).
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern FIELD = Pattern.compile("\\b(name|filename)=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store = new Store();
    private final Api api = new Api(store);
    private final MapServices maps = new MapServices(store);

    private StubServer(String host, int port) throws Exception {
        store.loadSeed();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.createContext("/static/", this::staticMap);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws Exception {
        return new StubServer("127.0.0.1", port);
    }

    /** Runs the server alone: {@code java ... StubServer [port, default 8080] [bind address, default 127.0.0.1]}. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 1 ? args[1] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + server.baseUrl());
        server.serverLinkUrls().forEach((k, v) -> System.out.println("  ServerLink." + k + " = " + v));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** ServerLink field name → the URL it must hold to reach this server. */
    public Map<String, String> serverLinkUrls() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("SERVER_PREFIX", baseUrl() + "/");
        m.put("SERVER_", baseUrl());
        m.put("SERVER_ELEVATION", baseUrl() + "/elevation");
        m.put("GET_MIVELIN_ROUTE", baseUrl() + "/viaroute?output=json");
        m.put("SEARCH_NAME_BY_LOCATION", baseUrl() + "/reverse");
        m.put("SEARCH_LOCATION_BY_NAME", baseUrl() + "/search");
        return m;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            // The raw target, not getRawPath(): "//uploads/..." would otherwise read as a host.
            String target = x.getRequestURI().toString();
            String path = target.replaceAll("\\?.*", "").replaceAll("/{2,}", "/");
            String query = x.getRequestURI().getRawQuery();
            Map<String, String> p = new HashMap<>();
            form(query, p);
            byte[] body = x.getRequestBody().readAllBytes();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            Object[] file = null;
            if (type.startsWith("multipart/")) {
                file = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p);
            } else if (body.length > 0) {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            String host = x.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host;
            String page = page(path, p);
            Object out;
            if (path.equals("/viaroute")) {
                out = maps.route(query);
            } else if (path.equals("/reverse")) {
                out = maps.reverse(p.get("lat"), p.get("lon"));
            } else if (path.equals("/search")) {
                out = maps.search(p.get("q"));
            } else if (path.equals("/elevation") || path.equals("/") && p.containsKey("latLngCollection") && !p.containsKey("t")) {
                out = maps.elevation(p.get("latLngCollection"));
            } else if (path.startsWith("/uploads/")) {
                byte[] data;
                synchronized (store) {
                    data = store.photos.get(URLDecoder.decode(path, StandardCharsets.UTF_8)
                            .replace("/.screen/", "/Photos/").replace("/.thumbs/", "/Photos/"));
                }
                send(x, data == null ? 404 : 200, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg",
                        data == null ? "Not found".getBytes(StandardCharsets.UTF_8) : data);
                return;
            } else if (path.startsWith("/images/") || path.startsWith("/tiles/")) {
                send(x, 200, "image/png", placeholder(path, 320, 200));
                return;
            } else if (page != null) {
                send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            } else if (!path.equals("/")) {
                send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (file != null && "photoUpload".equals(p.get("t"))) {
                out = api.photoUpload(p, (String) file[0], (byte[]) file[1]);
            } else {
                out = api.call(p, base);
            }
            boolean text = out instanceof String;
            send(x, 200, text ? "application/gpx+xml; charset=utf-8" : "application/json; charset=utf-8",
                    (text ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    /** The web pages the app opens: /?t=tnc, /?t=privacy, /terms, /privacy, /en|zh/tutorial. */
    private String page(String path, Map<String, String> p) {
        String key = null;
        if (path.equals("/") && !p.containsKey("sid") && !p.containsKey("appVersion")) key = p.get("t");
        else if (path.equals("/terms")) key = "tnc";
        else if (path.equals("/privacy")) key = "privacy";
        else if (path.matches("/(en|zh)/tutorial")) key = "tutorial_" + path.substring(1, 3);
        synchronized (store) {
            return key == null ? null : store.pages.get(key);
        }
    }

    /**
     * Stand-in for the static map image service (a renderer, not rebuilt): the app asks its own
     * hosts for /static/?height=..[&width=..], which reach this server through the HTTP proxy the
     * start command and the tests set. Answers one plain image of the requested size.
     */
    private void staticMap(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        send(x, 200, "image/png", placeholder("/static/",
                Integer.parseInt(p.getOrDefault("width", "320")), Integer.parseInt(p.getOrDefault("height", "200"))));
    }

    /** A plain solid image for the seed's image paths (tag covers, article pictures), map tiles and static maps. */
    private static byte[] placeholder(String path, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.7f).getRGB();
        for (int y = 0; y < img.getHeight(); y++) for (int i = 0; i < img.getWidth(); i++) img.setRGB(i, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null) return;
        for (String kv : text.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            p.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Reads a multipart/form-data body: text parts go into p; returns {file name, bytes} of the last file part. */
    private static Object[] multipart(byte[] body, String boundary, Map<String, String> p) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Object[] file = null;
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 2 > body.length || body[start] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = null, fileName = null;
            Matcher m = FIELD.matcher(head);
            while (m.find()) {
                if (m.group(1).equals("name")) name = m.group(2);
                else fileName = m.group(2);
            }
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            if (fileName != null) file = new Object[]{fileName, data};
            else if (name != null) p.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next + 2;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
