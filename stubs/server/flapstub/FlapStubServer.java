/*
 * A stand-in for the Flipboard API server ("Flap"), which can't be had: a small HTTP server on 127.0.0.1 for the
 * app's tests and for the README's start command. It answers the calls the app's own code makes (see
 * flipboard.service.FlapNetwork, FlapAnonymousNetwork, Flap and FlapClient), in the forms that code sends and
 * parses: it stores users, their sections, favourites, likes, comments, follows, blocks, magazines and flips in
 * memory (per server instance), and answers feeds from what it stores and from the content file it ships
 * (content.json, next to this class), with images and article pages on 127.0.0.1 that it serves itself.
 *
 * Every API call has the form  <base>v1/<group>/<endpoint>/<uid>?...  (the user id is the last path segment;
 * "0" is a guest, told apart by the "udid" query parameter the app adds). Static config files are served at
 * <base>v1/static/<name>, images at <base>img/<name>.png, article pages at <base>article/<id> and magazine-style
 * pages (an item's sourceMagazineURL) at <base>magazine/<id>, the web sign-in page at <base>web/login and the issue
 * tracker (IssueTracker) at <base>jira/.
 *
 * Run: java -cp <classes>:<gson jar> flapstub.FlapStubServer [port]   (no port or 0 picks a free one)
 */
package flapstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.InflaterInputStream;

public final class FlapStubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    /** Endpoints ("group/endpoint") whose next call a test makes fail. */
    private final Set<String> failNext = ConcurrentHashMap.newKeySet();

    final Content content;
    final Accounts accounts;
    final UserData userData;
    final Social social;
    final Magazines magazines;
    final Feeds feeds;
    final StaticFiles staticFiles;
    /** The ad server and the usage host (the app's adserver_baseurl and the config's UsageV2Host point here). */
    public final Ads ads = new Ads();
    /** The issue tracker the app's jira_baseurl points at, by default {base}jira/. */
    public final IssueTracker tracker = new IssueTracker(this);
    final WebLogin webLogin;

    private FlapStubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        content = new Content(baseUrl);
        accounts = new Accounts(this);
        userData = new UserData(this);
        social = new Social(this);
        magazines = new Magazines(this);
        feeds = new Feeds(this);
        staticFiles = new StaticFiles(baseUrl);
        webLogin = new WebLogin(accounts);
        accounts.register(routes);
        userData.register(routes);
        social.register(routes);
        magazines.register(routes);
        feeds.register(routes);
        ads.register(routes);
        webLogin.register(routes);
        http.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "flapstub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one). */
    public static FlapStubServer start(int port) {
        try {
            FlapStubServer server = new FlapStubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the Flap stand-in on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's server_baseurl setting takes, ending in a slash. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The next call of the endpoint ("group/endpoint", e.g. flipboard/recommendBoards) fails as a server error does. */
    public void failNextCall(String endpoint) {
        failNext.add(endpoint);
    }

    /** What the user of the uid saved to a read-later service: {service, url, title, time} each. */
    public List<JsonObject> savedForLater(String uid) {
        return social.saved.getOrDefault(uid, List.of());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        FlapStubServer server = start(port);
        System.out.println(server.baseUrl());
        System.out.flush();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = new Req(exchange);
            resp = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.json(500, fail(500, "server error: " + e));
        }
        exchange.getResponseHeaders().add("Content-Type", resp.contentType);
        exchange.getResponseHeaders().add("X-Flipboard-Server", "flapstub");
        for (Map.Entry<String, String> header : resp.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        boolean noBody = resp.status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resp.body);
            }
        }
        exchange.close();
    }

    private Resp dispatch(Req req) {
        List<String> seg = req.segments;
        if (seg.size() == 2 && seg.get(0).equals("img")) {
            byte[] png = seg.get(1).startsWith("upload-") ? accounts.upload(seg.get(1)) : Images.png(seg.get(1));
            if (png == null) {
                return Resp.text(404, "no such image");
            }
            boolean jpeg = png.length > 2 && (png[0] & 0xff) == 0xff && (png[1] & 0xff) == 0xd8;
            return new Resp(200, jpeg ? "image/jpeg" : "image/png", png);
        }
        if (seg.size() == 2 && seg.get(0).equals("article")) {
            String html = content.articleHtml(seg.get(1), magazines);
            return html == null ? Resp.text(404, "no such article") : new Resp(200, "text/html; charset=utf-8", utf8(html));
        }
        if (seg.size() == 2 && seg.get(0).equals("magazine")) {
            String html = content.magazineHtml(seg.get(1));
            return html == null ? Resp.text(404, "no such magazine page") : new Resp(200, "text/html; charset=utf-8", utf8(html));
        }
        if (seg.size() == 2 && seg.get(0).equals("web") && seg.get(1).equals("login")) {
            return webLogin.page(req);
        }
        if (seg.size() > 4 && seg.get(0).equals("jira")) {
            return tracker.serve(req);
        }
        if (seg.size() == 1 && seg.get(0).equals("usage")) {
            return ads.usage(req);
        }
        if (seg.size() == 3 && seg.get(0).equals("v1") && seg.get(1).equals("static")) {
            return staticFiles.serve(seg.get(2), req.header("If-None-Match"));
        }
        if (seg.size() >= 3 && seg.get(0).equals("v1")) {
            // v1/<group>/<endpoint>/<uid>; v1/userstate/deviceApps has no uid
            String key = seg.get(1) + "/" + seg.get(2);
            if (failNext.remove(key)) {
                return Resp.json(500, fail(500, "server error"));
            }
            Function<Req, Object> route = routes.get(key);
            if (route == null && seg.size() == 4 && seg.get(1).equals("social")) {
                route = routes.get("social/*"); // v1/social/{likes|comments|shares}/{uid}
            }
            if (route != null) {
                Object answer = route.apply(req);
                if (answer instanceof Resp) {
                    return (Resp) answer;
                }
                if (answer instanceof Lines) {
                    StringBuilder sb = new StringBuilder();
                    for (JsonElement line : ((Lines) answer).lines) {
                        sb.append(GSON.toJson(line)).append('\n');
                    }
                    return new Resp(200, "application/json; charset=utf-8", utf8(sb.toString()));
                }
                return Resp.json(200, (JsonElement) answer);
            }
        }
        return Resp.json(404, fail(404, "unknown endpoint " + req.path));
    }

    // ------------------------------------------------------------------------------------------------------------
    // Helpers shared by the handlers

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The plain success answer (FlapObjectResult / FlipboardBaseResponse). */
    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("time", now());
        o.addProperty("code", 200);
        return o;
    }

    /** The error answer the app parses: success false, errorcode and errormessage (HTTP 200). */
    static JsonObject fail(int errorcode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("time", now());
        o.addProperty("code", errorcode);
        o.addProperty("errorcode", errorcode);
        o.addProperty("errormessage", message);
        o.addProperty("displaymessage", message);
        return o;
    }

    static JsonObject image(String url, int width, int height) {
        JsonObject image = new JsonObject();
        image.addProperty("smallURL", url);
        image.addProperty("mediumURL", url);
        image.addProperty("largeURL", url);
        image.addProperty("original_width", width);
        image.addProperty("original_height", height);
        return image;
    }

    /** A multi-line answer: one JSON object a line (the feed update and the section search). */
    static final class Lines {
        final List<JsonElement> lines = new ArrayList<>();

        Lines add(JsonElement line) {
            lines.add(line);
            return this;
        }
    }

    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(int status, JsonElement json) {
            return new Resp(status, "application/json; charset=utf-8", utf8(GSON.toJson(json)));
        }

        static Resp text(int status, String text) {
            return new Resp(status, "text/plain; charset=utf-8", utf8(text));
        }
    }

    /** A request: its path segments, query and form parameters (decoded once), and its body. */
    static final class Req {
        final String method;
        final String path;
        final List<String> segments = new ArrayList<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, List<String>> form = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        private final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(decode(s));
                }
            }
            parse(exchange.getRequestURI().getRawQuery(), query);
            // the app deflates its usage events
            boolean deflated = "deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            try (InputStream in = deflated ? new InflaterInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), form);
            }
        }

        private static void parse(String raw, Map<String, List<String>> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The first value of the parameter, from the query or else the form; null if absent. */
        String param(String name) {
            List<String> values = params(name);
            return values.isEmpty() ? null : values.get(0);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int intParam(String name, int fallback) {
            try {
                String value = param(name);
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** All values of the parameter, query first, then form; values holding commas are not split. */
        List<String> params(String name) {
            List<String> all = new ArrayList<>();
            all.addAll(query.getOrDefault(name, Collections.emptyList()));
            all.addAll(form.getOrDefault(name, Collections.emptyList()));
            return all;
        }

        /** The user id in the path (its last segment after v1/<group>/<endpoint>), or "0". */
        String uid() {
            return segments.size() >= 4 ? segments.get(segments.size() - 1) : "0";
        }

        /** The key of the caller's stored data: the uid, or for a guest ("0") its device id. */
        String userKey() {
            String uid = uid();
            if (!uid.equals("0") && !uid.isEmpty()) {
                return uid;
            }
            return "guest:" + param("udid", "unknown");
        }
    }
}
