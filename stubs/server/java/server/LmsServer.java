// Replacement server (a stand-in for the app's HTTPS back end, for the app's tests and start):
// one HTTPS listener on 127.0.0.1 that answers for every host the app calls, from the Store.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import server.Store.Course;
import server.Store.DiscussionThread;
import server.Store.FileItem;
import server.Store.Response;
import server.Store.Share;
import server.Store.Topic;
import server.Store.User;

import static server.Wire.arr;
import static server.Wire.obj;

/**
 * The replacement server. {@link #start} binds 127.0.0.1:port (0 picks a free port) with the
 * PKCS12 keystore named by -Dlms.keystore (default target/lms-keystore.p12, password
 * -Dlms.keystore.password, default changeit). Requests are routed by Host header and path.
 * Tokens last -Dlms.token.ttl seconds (default 8 h; refresh tokens -Dlms.refresh.ttl, default 30 d),
 * or what a test sets through {@link Store#setAuthTtlMillis}. {@link #signIn} mints tokens directly.
 */
public final class LmsServer {

    static final String SIGNIN = "signin.portal.example";
    static final String HOME = "home.portal.example";
    static final String CORE = "core-api.lms.example";
    static final String COMMUNITY = "community.portal.example";
    static final String NOTIFY = "notify.portal.example";
    static final String EVENTS = "events-api.lms.example";
    static final String GRADES = "grades-api.lms.example";
    static final String SCHEDULE = "schedule-api.lms.example";
    static final String EXAMS = "exams-api.lms.example";
    static final String TRANSFER = "transfer.app.lms.example";
    static final String HANDSET = "handset-api.portal.example";
    static final String ADMIN = "admin-console.portal.example";
    static final String PEOPLE = "people.lms.example";

    /** How a route finds the caller's token (see endpoints.md 0.1). */
    enum Auth { NONE, XA, MC, QT, QA }

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private record Route(String method, String host, Pattern path, Auth auth, Handler handler) {
    }

    /** A finished answer. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        Reply header(String name, String value) {
            Map<String, String> h = new LinkedHashMap<>(headers);
            h.put(name, value);
            return new Reply(status, type, body, h);
        }
    }

    /** An HTTP error raised by a handler. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The request as the handlers see it. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String host;
        final String path;
        final String rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        Matcher m;
        User user;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            // Routes match on the Host header, not on the address reached. The port is cut off and
            // the name lower-cased, so "CORE-API.lms.example:443" matches CORE. A request without
            // a Host header gets "", which no route matches, so it gets 404.
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String kv : rawQuery.split("&")) {
                    int eq = kv.indexOf('=');
                    query.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        long n(int group) {
            return Long.parseLong(m.group(group));
        }

        String g(int group) {
            return m.group(group);
        }

        /** The body as JSON (whatever the Content-Type says); {} when empty. */
        JsonNode json() {
            try {
                return body.length == 0 ? obj() : Wire.JSON.readTree(body);
            } catch (IOException e) {
                throw new Fail(400, "body is not JSON");
            }
        }

        Map<String, String> form() {
            Map<String, String> f = new LinkedHashMap<>();
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) f.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
            }
            return f;
        }

        Bytes.Part part() {
            Bytes.Part p = Bytes.firstPart(header("Content-Type"), body);
            if (p == null) throw new Fail(400, "multipart body expected");
            return p;
        }
    }

    private final Store store;
    private final Wire wire;
    private final Tokens tokens;
    private final HttpsServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private LmsServer(Store store, int port) throws IOException {
        this.store = store;
        this.wire = new Wire(store);
        this.tokens = new Tokens(store.secret);
        routes();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lms-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Loads the seed and starts serving on 127.0.0.1:port. */
    public static LmsServer start(Path seed, int port) throws IOException {
        return new LmsServer(Store.load(seed), port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    /** Tokens for a seeded user, as sign-in would mint them: {authToken, refreshToken}. */
    public String[] signIn(String emailOrUserName) {
        // Mints tokens without any password check, with the same lifetimes that a sign-in through
        // the routes gives.
        synchronized (store) {
            User u = store.user(emailOrUserName);
            if (u == null) throw new IllegalArgumentException("no such user: " + emailOrUserName);
            long now = System.currentTimeMillis();
            return new String[] {tokens.auth(u, now, store.authTtlMillis), tokens.refresh(u, now, store.refreshTtlMillis)};
        }
    }

    /** Standalone use: java server.LmsServer [seed.json], port from -Dlms.port (default 443). */
    public static void main(String[] args) throws IOException {
        Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/server/seed.json");
        LmsServer s = start(seed, Integer.getInteger("lms.port", 443));
        System.out.println("replacement server on https://127.0.0.1:" + s.port() + " (seed " + seed + ")");
    }

    static String https(String host, String path) {
        return "https://" + host + path;
    }

    private static SSLContext sslContext() throws IOException {
        Path file = Paths.get(System.getProperty("lms.keystore", "target/lms-keystore.p12"));
        char[] pw = System.getProperty("lms.keystore.password", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + file, e);
        }
    }

    // ---- plumbing ----

    private void serve(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            // Every handler runs under the store's lock, one request at a time, even though the
            // pool gives each exchange its own thread. Because of this, handlers read and change
            // the Store's lists with no further locking, and signIn takes the same lock.
            synchronized (store) {
                reply = dispatch(r);
            }
        } catch (Fail f) {
            // A Fail becomes {"error": message} with its own status. Any other exception becomes a
            // 500 whose error text is the exception's toString.
            reply = json(f.status, obj("error", f.getMessage()));
        } catch (Exception e) {
            reply = json(500, obj("error", String.valueOf(e)));
        }
        try (ex) {
            reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
            byte[] b = reply.body();
            ex.sendResponseHeaders(reply.status(), b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Reply dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route rt : routes) {
            if (!rt.host.equals(r.host)) continue;
            Matcher m = rt.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            // Routes are tried in the order they were registered. The path is checked before the
            // method, so a known path with another method gives 405 and not 404. The first route
            // that matches both wins, and its Matcher stays in r.m for n() and g().
            if (!rt.method.equals(r.method)) continue;
            r.m = m;
            if (rt.auth != Auth.NONE) {
                r.user = authenticate(r, rt.auth);
                if (r.user == null) return json(401, obj("error", "missing or invalid token"));
            }
            return rt.handler.handle(r);
        }
        return json(pathKnown ? 405 : 404, obj("error", (pathKnown ? "method not allowed: " : "not found: ") + r.host + r.path));
    }

    private User authenticate(Req r, Auth auth) {
        String token = switch (auth) {
            case XA -> {
                String h = r.header("X-Authorization");
                int i = h == null ? -1 : h.indexOf("access_token=");
                // Everything after "access_token=" is taken as the token, so a header ending
                // "access_token=abc" yields "abc". Nothing after the token is cut off.
                yield i < 0 ? null : h.substring(i + 13).trim();
            }
            case MC -> cookie(r, "access_token");
            case QT -> r.query.get("token");
            case QA -> r.query.get("Authorization");
            default -> null;
        };
        // A missing token, or one for which Tokens.authUser gives a negative id, leaves the user
        // null, and dispatch then answers 401.
        long id = token == null ? -1 : tokens.authUser(token, System.currentTimeMillis());
        return id < 0 ? null : store.user(id);
    }

    private static String cookie(Req r, String name) {
        for (String h : r.ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : h.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return dec(c.substring(eq + 1).trim());
            }
        }
        return null;
    }

    private void on(String method, String host, String path, Auth auth, Handler h) {
        String regex = path.replace("{n}", "(\\d+)").replace("{s}", "([^/]+)");
        // {n} becomes a group of digits and {s} a group for one path segment. Literal dots must be
        // escaped by the caller, as in "\\.json". The whole path must match, with case ignored, so
        // "/ME" reaches "/me".
        routes.add(new Route(method, host, Pattern.compile(regex, Pattern.CASE_INSENSITIVE), auth, h));
    }

    static Reply json(int status, JsonNode body) {
        try {
            return new Reply(status, "application/json; charset=UTF-8", Wire.JSON.writeValueAsBytes(body), Map.of());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply ok(JsonNode body) {
        return json(200, body);
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Reply file(FileItem f, boolean attachment) {
        Reply r = new Reply(200, f.contentType, f.data, Map.of());
        return attachment ? r.header("Content-Disposition", "attachment; filename=\"" + f.name + "\"") : r;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    // ---- store helpers used by the handlers ----

    /** The course of a path group; 404 when unknown, 403 when the caller is not on its roster. */
    private Course member(Req r, int group) {
        Course c = store.course(r.n(group));
        if (c == null) throw new Fail(404, "no course " + r.g(group));
        if (!c.roster.containsKey(r.user.id)) throw new Fail(403, "not enrolled in course " + c.campusId);
        return c;
    }

    private static boolean teaches(Course c, User u) {
        String role = c.roster.get(u.id);
        return "PROF".equals(role) || "TAST".equals(role);
    }

    private static <T> T found(T value, String what) {
        if (value == null) throw new Fail(404, "no " + what);
        return value;
    }

    private User userOf(String affinityOrId) {
        User u = affinityOrId.matches("\\d+") ? store.user(Long.parseLong(affinityOrId)) : store.user(affinityOrId);
        return found(u, "user " + affinityOrId);
    }

    private void requireSelf(Req r, User u) {
        if (u.id != r.user.id) throw new Fail(403, "only for the signed-in user");
    }

    private Reply signedIn(User u) {
        long now = System.currentTimeMillis();
        return ok(obj("data", obj("authToken", tokens.auth(u, now, store.authTtlMillis), "identityId", u.affinityId(),
                "invalidCredentials", false, "refreshToken", tokens.refresh(u, now, store.refreshTtlMillis),
                "authnToken", "", "lacksTOS", false)));
    }

    private Reply refreshWith(String refreshToken) {
        long id = tokens.refreshUser(refreshToken, System.currentTimeMillis());
        User u = id < 0 ? null : store.user(id);
        if (u == null) return json(401, obj("data", obj("invalidCredentials", true)));
        return signedIn(u);
    }

    private void notify(String type, long to, long from, java.util.function.Consumer<Store.Notification> refs) {
        // Nobody is notified of their own action, and nothing is stored for a user the store does
        // not know. The id comes from the store's shared counter and is kept as a string.
        if (to == from || store.user(to) == null) return;
        Store.Notification n = new Store.Notification();
        n.id = String.valueOf(store.nextId());
        n.type = type;
        n.toUserId = to;
        n.fromUserId = from;
        n.created = System.currentTimeMillis();
        refs.accept(n);
        store.notifications().add(n);
    }

    private boolean canSee(Share x, User v) {
        if (x.authorId == v.id) return true;
        for (String g : x.groups) {
            if (g.toLowerCase(Locale.ROOT).startsWith("course_")) {
                Course c = store.course(parseLong(g.substring(7)));
                if (c != null && c.roster.containsKey(v.id)) return true;
            } else if (g.equalsIgnoreCase("__myschool") && store.follows(v.id, x.authorId)) {
                return true;
            }
        }
        return false;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** One page of a stream: items before ?beforeDate (yyyy-MM-dd'T'HH:mm'Z', minute inclusive), newest first. */
    private Reply stream(Req r, java.util.function.Predicate<Share> which) {
        long before = System.currentTimeMillis();
        String b = r.query.get("beforeDate");
        if (b != null && !b.isBlank()) {
            try {
                // beforeDate is read as UTC to the minute and moved one minute on, so a value of
                // HH:30 admits items shared up to HH:30:59.999.
                before = LocalDateTime.parse(b.replace("Z", "").trim()).toInstant(ZoneOffset.UTC).toEpochMilli() + 60000;
            } catch (RuntimeException e) {
                throw new Fail(400, "bad beforeDate " + b);
            }
        }
        long limit = before;
        // count defaults to 15 and is clamped to 1..100. An unparsable count gives -1 from
        // parseLong, and so a page of 1.
        int count = (int) Math.max(1, Math.min(100, parseLong(r.query.getOrDefault("count", "15"))));
        List<Share> list = new ArrayList<>();
        for (Share x : store.shares()) {
            if (x.shared < limit && canSee(x, r.user) && which.test(x)) list.add(x);
        }
        list.sort(Comparator.comparingLong((Share x) -> x.shared).reversed());
        List<JsonNode> out = new ArrayList<>();
        for (Share x : list.subList(0, Math.min(count, list.size()))) {
            out.add(wire.share(x));
        }
        return ok(obj("data", arr(out)));
    }

    private FileItem newFile(Bytes.Part p, long owner) {
        FileItem f = new FileItem();
        f.id = store.nextId();
        f.name = p.filename() == null || p.filename().isBlank() ? "file" : p.filename();
        String mime = Bytes.mimeOf(f.name);
        // The file name's extension decides the type. The part's own Content-Type is kept only
        // when the extension is unknown and the part names something other than octet-stream. For
        // example, "a.bin" sent as text/csv is stored as text/csv, but "a.png" sent as text/csv is
        // stored as image/png.
        f.contentType = p.contentType() != null && !p.contentType().startsWith("application/octet-stream")
                && mime.equals("application/octet-stream") ? p.contentType() : mime;
        f.data = p.data();
        f.ownerId = owner;
        f.created = System.currentTimeMillis();
        return f;
    }

    private FileItem tempFileAt(String location) {
        String s = location == null ? "" : location;
        int i = s.lastIndexOf("/tempfiles/");
        // Only the number after the last "/tempfiles/" counts, so any host or prefix in front of
        // it is accepted.
        FileItem f = i < 0 ? null : store.tempFiles().get(parseLong(s.substring(i + 11)));
        if (f == null) throw new Fail(400, "unknown temp file " + location);
        return f;
    }

    private Object[] topicOf(Req r, int courseGroup) {
        Course c = member(r, courseGroup);
        DiscussionThread t = found(Store.thread(c, r.n(courseGroup + 1)), "thread " + r.g(courseGroup + 1));
        Topic tp = found(Store.topic(t, r.n(courseGroup + 2)), "topic " + r.g(courseGroup + 2));
        return new Object[] {c, t, tp};
    }

    private static long day(String mmddyyyy, long dflt, boolean end) {
        if (mmddyyyy == null || mmddyyyy.isBlank()) return dflt;
        try {
            LocalDate d = LocalDate.parse(mmddyyyy.trim(), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            return d.plusDays(end ? 1 : 0).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            throw new Fail(400, "bad date " + mmddyyyy);
        }
    }

    // ---- routes ----

    private void routes() {
        signInRoutes();
        coreRoutes();
        discussionRoutes();
        communityRoutes();
        otherRoutes();
    }

    private void signInRoutes() {
        on("POST", SIGNIN, "/service/identity/login/basic", Auth.NONE, r -> {
            Map<String, String> f = r.form();
            String email = f.get("email");
            String pw = f.get("password");
            if (email == null || pw == null) throw new Fail(400, "email and password are required");
            User u = store.user(email);
            // The password is compared as plain text with the seeded one. A seeded user with no
            // password can never sign in this way.
            if (u == null || u.password == null || !u.password.equals(pw)) {
                return json(401, obj("data", obj("invalidCredentials", true)));
            }
            return signedIn(u);
        });
        on("POST", SIGNIN, "/service/identity/login/basic/extendedRefresh", Auth.NONE, r -> {
            JsonNode j;
            try {
                j = Wire.JSON.readTree(r.body);
            } catch (IOException e) {
                j = null;
            }
            // The body is tried as JSON first. When it isn't JSON or has no non-null refreshToken,
            // the form field of that name is used.
            String rt = j != null && j.hasNonNull("refreshToken") ? j.get("refreshToken").asText() : r.form().get("refreshToken");
            return refreshWith(rt);
        });
        on("GET", SIGNIN, "/service/identity/login/refresh", Auth.NONE, r -> refreshWith(r.query.get("refreshToken")));
        on("GET", SIGNIN, "/google-service/google/sso/authenticate/resolver", Auth.NONE, r -> {
            String domain = r.query.getOrDefault("domain", "").toLowerCase(Locale.ROOT).trim();
            String success = r.query.getOrDefault("successURL", https(HOME, "/transfer.html"));
            if (!success.startsWith(https(HOME, "/"))) throw new Fail(400, "successURL must be on " + HOME);
            User u = null;
            // There is no Google step and no password here. For a domain listed in the seed, the
            // first seeded user whose email ends in "@domain" is signed in; if an email parameter
            // is given, it must be that user's email.
            if (store.googleDomains().contains(domain)) {
                String want = r.query.get("email");
                for (User x : store.users()) {
                    boolean inDomain = x.email != null && x.email.toLowerCase(Locale.ROOT).endsWith("@" + domain);
                    if (u == null && inDomain && (want == null || x.email.equalsIgnoreCase(want))) u = x;
                }
            }
            if (u == null) {
                return html(404, page("Google sign-in", "<p>Google sign-in is not set up for " + domain + ".</p>"));
            }
            long now = System.currentTimeMillis();
            // The tokens are added to the success URL's query, with "&" if it already has one, and
            // sent back both as the Location header of a 302 and as a link in the page.
            String to = success + (success.contains("?") ? "&" : "?") + "token=" + enc(tokens.auth(u, now, store.authTtlMillis))
                    + "&refresh_token=" + enc(tokens.refresh(u, now, store.refreshTtlMillis));
            return html(302, page("Redirect", "<a href=\"" + to + "\">continue</a>")).header("Location", to);
        });
        on("GET", HOME, "/transfer.html", Auth.NONE, r -> html(200, page("Signed in", "<p>You are signed in.</p>")));
    }

    private void coreRoutes() {
        on("GET", CORE, "/me", Auth.XA, r -> ok(obj("me", wire.user(r.user, null))));
        on("GET", CORE, "/me/whatshappeningfeed\\.json", Auth.XA, r -> {
            List<JsonNode> items = new ArrayList<>();
            for (Course c : store.courses()) {
                if (!c.roster.containsKey(r.user.id)) continue;
                for (Store.GradeItem g : c.gradebook) {
                    Store.Grade x = g.grades.get(r.user.id);
                    if (x != null) items.add(wire.gradeActivity(c, g, r.user, x));
                }
            }
            return ok(obj("activityStream", obj("items", arr(items))));
        });
        on("GET", CORE, "/courses/{n}/roster", Auth.XA, r -> {
            Course c = member(r, 1);
            List<JsonNode> list = new ArrayList<>();
            c.roster.forEach((id, role) -> list.add(wire.user(store.user(id), role)));
            return ok(obj("roster", arr(list)));
        });
        on("GET", CORE, "/courses/{n}/items/{n}/content\\.html", Auth.XA, r -> {
            Course c = member(r, 1);
            for (Store.MenuItem m : c.menu) {
                if (!m.type.equals("folder") && !m.type.equals("tool") && Wire.itemId(m) == r.n(2)) {
                    String body = switch (m.type) {
                        case "html" -> m.pages.isEmpty() ? "" : m.pages.get(0)[1];
                        case "thread" -> found(Store.thread(c, m.ref), "thread").intro;
                        default -> "<p>" + m.title + "</p>";
                    };
                    return html(200, body);
                }
            }
            throw new Fail(404, "no item " + r.g(2));
        });
        on("GET", CORE, "/courses/{n}/submenus/{n}/items", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.MenuItem m = found(Store.menuItem(c, r.n(2)), "menu item " + r.g(2));
            return ok(obj("items", wire.subMenuItems(c, m)));
        });
        // dropbox
        on("GET", CORE, "/courses/{n}/dropboxBaskets", Auth.XA, r -> {
            Course c = member(r, 1);
            List<JsonNode> list = new ArrayList<>();
            c.baskets.forEach(b -> list.add(wire.basket(c, b)));
            return ok(obj("dropboxBaskets", arr(list)));
        });
        on("GET", CORE, "/me/courses/{n}/dropboxBaskets/{n}/messages", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.Basket b = found(Store.basket(c, r.n(2)), "basket " + r.g(2));
            List<JsonNode> list = new ArrayList<>();
            for (Store.Message m : b.messages) {
                if (teaches(c, r.user) || m.studentId == r.user.id) list.add(wire.message(c, b, m));
            }
            return ok(obj("messages", arr(list)));
        });
        on("POST", CORE, "/courses/{n}/dropboxBaskets/{n}/messages", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.Basket b = found(Store.basket(c, r.n(2)), "basket " + r.g(2));
            JsonNode j = r.json().path("Message");
            Store.Message m = new Store.Message();
            m.id = store.nextId();
            m.comments = j.path("Comments").asText("");
            // A missing SubmissionStudent.ID means the caller. A teacher may post for any enrolled
            // student, but a student may post only for themselves.
            m.studentId = j.path("SubmissionStudent").path("ID").asLong(r.user.id);
            m.authorId = r.user.id;
            m.date = System.currentTimeMillis();
            if (!teaches(c, r.user) && m.studentId != r.user.id) throw new Fail(403, "students post their own submissions");
            if (!c.roster.containsKey(m.studentId)) throw new Fail(400, "student " + m.studentId + " is not in the course");
            b.messages.add(m);
            // Only a student's own submission notifies anyone, and then only the roster members
            // whose role is "PROF".
            if (!teaches(c, r.user)) {
                c.roster.forEach((id, role) -> {
                    if (role.equals("PROF")) notify("dragnetDropboxSubmissionCreated", id, r.user.id, n -> {
                        n.courseId = c.campusId;
                        n.basketId = b.id;
                        n.messageId = m.id;
                    });
                });
            }
            return json(201, obj("messages", arr(List.of(wire.message(c, b, m)))))
                    .header("Location", Wire.core(wire.messagePath(c, b, m)));
        });
        on("GET", CORE, "/courses/{n}/dropboxBaskets/{n}/messages/{n}/attachments", Auth.XA, r -> {
            Object[] x = messageOf(r);
            return ok(obj("attachments", wire.dropboxAttachments((Course) x[0], (Store.Basket) x[1], (Store.Message) x[2])));
        });
        on("POST", CORE, "/courses/{n}/dropboxBaskets/{n}/messages/{n}/attachments/newAttachmentContent", Auth.XA, r -> {
            Object[] x = messageOf(r);
            Store.Message m = (Store.Message) x[2];
            FileItem f = newFile(r.part(), r.user.id);
            m.attachments.add(f);
            String location = Wire.core(wire.messagePath((Course) x[0], (Store.Basket) x[1], m) + "/attachments/" + f.id);
            return json(201, obj("attachments", wire.dropboxAttachments((Course) x[0], (Store.Basket) x[1], m)))
                    .header("Location", location);
        });
        on("GET", CORE, "/courses/{n}/dropboxBaskets/{n}/messages/{n}/attachments/{n}", Auth.XA, r -> {
            Store.Message m = (Store.Message) messageOf(r)[2];
            for (FileItem f : m.attachments) {
                if (f.id == r.n(4)) return file(f, true);
            }
            throw new Fail(404, "no attachment " + r.g(4));
        });
        // doc sharing
        on("GET", CORE, "/courses/{n}/docsharingcategories", Auth.XA, r -> {
            Course c = member(r, 1);
            List<JsonNode> list = new ArrayList<>();
            c.categories.forEach(cat -> list.add(obj("id", cat.id, "title", cat.title, "courseId", c.campusId)));
            return ok(obj("docSharingCategories", arr(list)));
        });
        on("GET", CORE, "/courses/{n}/docsharingcategories/{n}/docsharingdocuments", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.Category cat = found(Store.category(c, r.n(2)), "category " + r.g(2));
            List<JsonNode> list = new ArrayList<>();
            for (Store.Document d : cat.documents) {
                if (!d.instructorOnly || teaches(c, r.user) || d.submitterId == r.user.id) list.add(wire.document(c, cat, d));
            }
            return ok(obj("docSharingDocuments", arr(list)));
        });
        on("POST", CORE, "/courses/{n}/docsharingcategories/{n}/docsharingdocuments", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.Category cat = found(Store.category(c, r.n(2)), "category " + r.g(2));
            String location = null;
            for (JsonNode j : r.json().path("docSharingDocuments")) {
                FileItem temp = tempFileAt(j.path("content").path("links").path(0).path("href").asText(null));
                Store.Document d = new Store.Document();
                d.id = store.nextId();
                d.submitterId = r.user.id;
                d.description = j.path("fileDescription").asText("");
                d.instructorOnly = j.path("isSharedWithInstructorOnly").asBoolean(false);
                d.uploaded = System.currentTimeMillis();
                d.file = new FileItem();
                d.file.id = d.id;
                d.file.name = temp.name;
                d.file.contentType = temp.contentType;
                d.file.data = temp.data;
                d.file.ownerId = r.user.id;
                d.file.created = d.uploaded;
                cat.documents.add(d);
                if (location == null) location = Wire.documentUrl(c, cat, d);
            }
            if (location == null) throw new Fail(400, "no docSharingDocuments");
            // The app reads the Location header as JSON {"links":[{"href":...}]} (see endpoints.md 5.2).
            String header = Wire.JSON.writeValueAsString(obj("links", arr(List.of(Wire.link("self", location)))));
            return json(201, obj("links", arr(List.of(Wire.link("self", location))))).header("Location", header);
        });
        on("GET", CORE, "/courses/{n}/docsharingcategories/{n}/docsharingdocuments/{n}", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.Category cat = found(Store.category(c, r.n(2)), "category " + r.g(2));
            for (Store.Document d : cat.documents) {
                if (d.id == r.n(3) && (!d.instructorOnly || teaches(c, r.user) || d.submitterId == r.user.id)) {
                    // The download count rises on each fetch, but only when the document is
                    // visible to the caller.
                    d.downloads++;
                    return file(d.file, true);
                }
            }
            throw new Fail(404, "no document " + r.g(3));
        });
        // temp files
        on("POST", CORE, "/tempfiles", Auth.XA, r -> {
            FileItem f = newFile(r.part(), r.user.id);
            store.tempFiles().put(f.id, f);
            return json(201, obj("tempFiles", arr(List.of(obj("fileName", f.name, "fileLocation", Wire.core("/tempfiles/" + f.id))))));
        });
        on("GET", CORE, "/tempfiles/{n}", Auth.XA, r -> file(found(store.tempFiles().get(r.n(1)), "temp file"), true));
    }

    private Object[] messageOf(Req r) {
        Course c = member(r, 1);
        Store.Basket b = found(Store.basket(c, r.n(2)), "basket " + r.g(2));
        for (Store.Message m : b.messages) {
            if (m.id == r.n(3)) {
                if (!teaches(c, r.user) && m.studentId != r.user.id) throw new Fail(403, "not your submission");
                return new Object[] {c, b, m};
            }
        }
        throw new Fail(404, "no message " + r.g(3));
    }

    private void discussionRoutes() {
        on("GET", CORE, "/me/userTopics", Auth.XA, r -> {
            List<JsonNode> list = new ArrayList<>();
            for (String id : r.query.getOrDefault("courses", "").split(",")) {
                Course c = store.course(parseLong(id));
                if (c == null || !c.roster.containsKey(r.user.id)) continue;
                for (DiscussionThread t : c.threads) {
                    for (Topic tp : t.topics) {
                        list.add(wire.userTopic(c, t, tp, r.user));
                    }
                }
            }
            return ok(obj("userTopics", arr(list)));
        });
        on("GET", CORE, "/courses/{n}/threadeddiscussions\\.json", Auth.XA, r -> {
            Course c = member(r, 1);
            List<JsonNode> list = new ArrayList<>();
            c.threads.forEach(t -> list.add(wire.thread(t)));
            return ok(obj("threadedDiscussions", arr(list)));
        });
        on("GET", CORE, "/courses/{n}/threadeddiscussions/{n}\\.json", Auth.XA, r -> {
            Course c = member(r, 1);
            DiscussionThread t = found(Store.thread(c, r.n(2)), "thread " + r.g(2));
            return ok(obj("threadedDiscussions", arr(List.of(wire.thread(t)))));
        });
        on("GET", CORE, "/courses/{n}/threadeddiscussions/{n}/topics", Auth.XA, r -> {
            Course c = member(r, 1);
            DiscussionThread t = found(Store.thread(c, r.n(2)), "thread " + r.g(2));
            List<JsonNode> list = new ArrayList<>();
            t.topics.forEach(tp -> list.add(wire.topic(c, t, tp)));
            return ok(obj("topics", arr(list)));
        });
        on("GET", CORE, "/me/courses/{n}/threadeddiscussions/{n}/topics/{n}/userviewresponses", Auth.XA, r -> {
            Object[] x = topicOf(r, 1);
            List<JsonNode> list = new ArrayList<>();
            for (Response resp : ((Topic) x[2]).responses) {
                list.add(obj("id", resp.id, "markedAsRead", store.isRead(r.user.id, resp.id) || resp.authorId == r.user.id));
            }
            return ok(obj("userViewResponses", arr(list)));
        });
        on("GET", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responseAndAuthorComps", Auth.XA, r -> {
            Object[] x = topicOf(r, 1);
            Course c = (Course) x[0];
            List<JsonNode> list = new ArrayList<>();
            for (Response resp : ((Topic) x[2]).responses) {
                list.add(obj("response", wire.response(c, (DiscussionThread) x[1], (Topic) x[2], resp, r.user),
                        "authorRosterMember", wire.user(store.user(resp.authorId), c.roster.get(resp.authorId))));
            }
            return ok(obj("responseAndAuthorComps", arr(list)));
        });
        on("GET", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responseHierarchy", Auth.XA, r -> {
            Object[] x = topicOf(r, 1);
            return ok(obj("responseHierarchy", obj("childResponseNodes",
                    wire.hierarchy((Course) x[0], (DiscussionThread) x[1], (Topic) x[2], -1))));
        });
        Handler post = r -> {
            Object[] x = topicOf(r, 1);
            Course c = (Course) x[0];
            DiscussionThread t = (DiscussionThread) x[1];
            Topic tp = (Topic) x[2];
            // The same handler serves top-level posts and replies. Only the reply route has a
            // fourth group, the parent response id; without one the response gets parentId -1.
            Response parent = r.m.groupCount() >= 4 ? found(Store.response(tp, r.n(4)), "response " + r.g(4)) : null;
            JsonNode j = r.json().path("response");
            Response resp = new Response();
            resp.id = store.nextId();
            resp.parentId = parent == null ? -1 : parent.id;
            resp.authorId = r.user.id;
            resp.title = j.path("title").asText("");
            resp.description = j.path("description").asText("");
            resp.posted = System.currentTimeMillis();
            tp.responses.add(resp);
            // The author's own response counts as read for them. The response is also copied into
            // a Share for the course group, so it shows in the community streams.
            store.readMarks().add(r.user.id + ":" + resp.id);
            Share s = new Share();
            s.entryId = String.valueOf(store.nextId());
            s.entryType = "THREADED_DISCUSSION";
            s.authorId = r.user.id;
            s.title = resp.title;
            s.content = resp.description;
            s.groups.add(c.group());
            s.shared = resp.posted;
            s.updated = resp.posted;
            s.courseId = c.campusId;
            s.threadId = t.id;
            s.topicId = tp.id;
            store.shares().add(s);
            if (parent != null) {
                notify("dragnetThreadeddiscussionResponseContinued", parent.authorId, r.user.id, n -> refs(n, c, t, tp, resp));
            } else {
                c.roster.forEach((id, role) -> {
                    if (role.equals("PROF")) notify("dragnetThreadeddiscussionResponseCreated", id, r.user.id, n -> refs(n, c, t, tp, resp));
                });
            }
            return ok(obj("responses", arr(List.of(wire.response(c, t, tp, resp, r.user)))));
        };
        on("POST", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responses", Auth.XA, post);
        on("POST", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responses/{n}/responses", Auth.XA, post);
        on("GET", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responses/{n}/attachments", Auth.XA, r -> {
            Object[] x = topicOf(r, 1);
            Response resp = found(Store.response((Topic) x[2], r.n(4)), "response " + r.g(4));
            return ok(obj("attachments", wire.responseAttachments((Course) x[0], (DiscussionThread) x[1], (Topic) x[2], resp)));
        });
        on("POST", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responses/{n}/attachments", Auth.XA, r -> {
            Object[] x = topicOf(r, 1);
            Response resp = found(Store.response((Topic) x[2], r.n(4)), "response " + r.g(4));
            if (resp.authorId != r.user.id) throw new Fail(403, "only the author adds attachments");
            JsonNode j = r.json().path("attachment");
            FileItem temp = tempFileAt(j.path("content").path("location").asText(null));
            FileItem f = new FileItem();
            f.id = store.nextId();
            f.name = j.path("name").asText(temp.name);
            f.contentType = temp.contentType;
            f.data = temp.data;
            f.ownerId = r.user.id;
            f.created = System.currentTimeMillis();
            resp.attachments.add(f);
            String location = Wire.core(wire.responsePath((Course) x[0], (DiscussionThread) x[1], (Topic) x[2], resp) + "/attachments/" + f.id);
            return json(201, obj("attachments", wire.responseAttachments((Course) x[0], (DiscussionThread) x[1], (Topic) x[2], resp)))
                    .header("Location", location);
        });
        on("GET", CORE, "/courses/{n}/threadeddiscussions/{n}/topics/{n}/responses/{n}/attachments/{n}", Auth.XA, r -> {
            Object[] x = topicOf(r, 1);
            Response resp = found(Store.response((Topic) x[2], r.n(4)), "response " + r.g(4));
            for (FileItem f : resp.attachments) {
                if (f.id == r.n(5)) return file(f, true);
            }
            throw new Fail(404, "no attachment " + r.g(5));
        });
        on("POST", CORE, "/me/responses/{n}/readStatus", Auth.XA, r -> {
            Object[] x = found(store.findResponse(r.n(1)), "response " + r.g(1));
            if (!((Course) x[0]).roster.containsKey(r.user.id)) throw new Fail(403, "not enrolled");
            // A missing markedAsRead counts as true. Read marks are stored as "userId:responseId"
            // strings.
            boolean read = r.json().path("readStatus").path("markedAsRead").asBoolean(true);
            String key = r.user.id + ":" + r.n(1);
            if (read) store.readMarks().add(key);
            else store.readMarks().remove(key);
            return ok(obj("readStatus", obj("markedAsRead", read)));
        });
    }

    private static void refs(Store.Notification n, Course c, DiscussionThread t, Topic tp, Response resp) {
        n.courseId = c.campusId;
        n.threadId = t.id;
        n.topicId = tp.id;
        n.responseId = resp.id;
    }

    private void communityRoutes() {
        on("GET", COMMUNITY, "/api/course/me", Auth.MC, r -> {
            List<JsonNode> list = new ArrayList<>();
            for (Course c : store.courses()) {
                if (c.roster.containsKey(r.user.id)) list.add(wire.course(c));
            }
            return ok(obj("data", arr(list)));
        });
        on("GET", COMMUNITY, "/api/avatar/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            FileItem f = new FileItem();
            f.name = u.userName + ".png";
            f.contentType = u.avatar != null ? u.avatarType : "image/png";
            f.data = u.avatar != null ? u.avatar : Bytes.avatarPng(u.userName);
            return file(f, false);
        });
        on("POST", COMMUNITY, "/api/avatar/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            requireSelf(r, u);
            Bytes.Part p = r.part();
            if (p.data().length == 0) throw new Fail(400, "empty image");
            u.avatar = p.data();
            u.avatarType = p.contentType() != null && p.contentType().startsWith("image/") ? p.contentType() : Bytes.mimeOf(p.filename());
            return ok(obj("status", "success", "avatar", wire.avatarUrl(u)));
        });
        on("GET", COMMUNITY, "/api/stream/me", Auth.MC, r -> stream(r, x -> true));
        on("GET", COMMUNITY, "/api/stream/profile/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            return stream(r, x -> x.authorId == u.id);
        });
        on("GET", COMMUNITY, "/api/stream/group/{s}", Auth.MC, r -> {
            String group = r.g(1);
            return stream(r, x -> x.groups.stream().anyMatch(group::equalsIgnoreCase));
        });
        on("POST", COMMUNITY, "/api/share/?", Auth.MC, r -> {
            JsonNode j = r.json();
            Share s = new Share();
            s.entryId = String.valueOf(store.nextId());
            s.authorId = r.user.id;
            s.title = j.path("title").asText("");
            s.status = j.path("status").asText("");
            s.content = j.path("content").asText("");
            j.path("tags").forEach(t -> s.tags.add(t.asText()));
            j.path("groups").forEach(g -> s.groups.add(g.asText()));
            // A share with no groups goes to "__myschool", and so only the author's followers see
            // it.
            if (s.groups.isEmpty()) s.groups.add("__myschool");
            for (String g : s.groups) {
                if (g.toLowerCase(Locale.ROOT).startsWith("course_")) {
                    Course c = store.course(parseLong(g.substring(7)));
                    if (c == null || !c.roster.containsKey(r.user.id)) throw new Fail(403, "cannot share to " + g);
                }
            }
            j.path("media").fields().forEachRemaining(e -> s.media.put(e.getKey(), e.getValue().asText()));
            String type = s.media.getOrDefault("type", "");
            // The entry type comes only from a substring of media.type: "image" gives an image
            // entry and "video" a video entry, with "image" checked first. Anything else becomes a
            // blog entry.
            s.entryType = type.contains("image") ? "IMAGE_ENTRY" : type.contains("video") ? "VIDEO_ENTRY" : "BLOG_ENTRY";
            s.shared = System.currentTimeMillis();
            s.updated = s.shared;
            store.shares().add(s);
            return json(201, obj("data", wire.share(s)));
        });
        on("GET", COMMUNITY, "/api/share/{s}", Auth.MC, r -> ok(obj("data", wire.share(visibleShare(r)))));
        on("GET", COMMUNITY, "/api/share/{s}/comments", Auth.MC, r -> {
            Share s = visibleShare(r);
            List<JsonNode> list = new ArrayList<>();
            s.comments.forEach(c -> list.add(wire.comment(s, c)));
            return ok(obj("data", arr(list)));
        });
        on("POST", COMMUNITY, "/api/share/{s}/comment", Auth.MC, r -> {
            Share s = visibleShare(r);
            String content = r.json().path("content").asText("");
            if (content.isBlank()) throw new Fail(400, "empty comment");
            Store.Comment c = new Store.Comment();
            c.id = String.valueOf(store.nextId());
            c.authorId = r.user.id;
            c.content = content;
            c.created = System.currentTimeMillis();
            s.comments.add(c);
            notify("comment", s.authorId, r.user.id, n -> {
                n.shareId = s.entryId;
                n.commentId = c.id;
            });
            return json(201, obj("data", wire.comment(s, c)));
        });
        on("POST", COMMUNITY, "/api/upload", Auth.MC, r -> {
            FileItem f = newFile(r.part(), r.user.id);
            store.uploads().put(f.id, f);
            return ok(obj("statusCode", 200, "type", f.contentType, "uri", "/api/getImage/raw/" + f.id));
        });
        on("GET", COMMUNITY, "/api/getImage/raw/{n}", Auth.MC, r -> file(found(store.uploads().get(r.n(1)), "image " + r.g(1)), false));
        on("GET", COMMUNITY, "/api/getFile/{n}", Auth.MC, r -> file(found(store.uploads().get(r.n(1)), "file " + r.g(1)), true));
        on("GET", COMMUNITY, "/api/media", Auth.MC, r -> {
            // The app appends the video URL without encoding it, so take the raw rest of the query.
            String raw = r.rawQuery == null ? "" : r.rawQuery;
            int i = raw.indexOf("url=");
            String url = i < 0 ? "" : raw.substring(i + 4);
            // A link that arrives percent-encoded (for example "https%3A%2F%2F...") is decoded
            // once. A link that is already plain is left as it is.
            if (url.matches("(?i)https?%3A.*")) url = dec(url);
            if (!url.matches("(?i)https?://\\S+")) throw new Fail(400, "url must be an http(s) link");
            FileItem thumb = new FileItem();
            thumb.id = store.nextId();
            thumb.name = "thumbnail-" + thumb.id + ".png";
            thumb.contentType = "image/png";
            // The thumbnail is drawn here from the link's hash. The link itself is never fetched,
            // so the same URL always gives the same picture.
            thumb.data = Bytes.picturePng(url);
            thumb.ownerId = r.user.id;
            store.uploads().put(thumb.id, thumb);
            String host = url.replaceFirst("(?i)^https?://", "").replaceFirst("[/?#].*$", "");
            return ok(obj("data", obj("id", "media-" + thumb.id, "title", "Video on " + host, "description", url,
                    "thumbnail", https(COMMUNITY, "/api/getImage/raw/" + thumb.id), "type", "video", "href", url, "src", url),
                    "status", "OK", "code", 200));
        });
        on("GET", COMMUNITY, "/api/network/profile/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            // The profile is hidden from others only when the user has not shared it, and the user
            // can always see their own.
            if (!u.profileShared && u.id != r.user.id) return json(403, obj("status", "forbidden", "code", 403));
            return ok(obj("data", wire.profile(u)));
        });
        on("GET", COMMUNITY, "/api/network/followers/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            List<JsonNode> list = new ArrayList<>();
            for (long[] f : store.follows()) {
                if (f[1] == u.id) list.add(wire.mUser(store.user(f[0])));
            }
            return ok(obj("data", arr(list)));
        });
        on("GET", COMMUNITY, "/api/network/following/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            List<JsonNode> list = new ArrayList<>();
            for (long[] f : store.follows()) {
                if (f[0] == u.id) list.add(wire.mUser(store.user(f[1])));
            }
            return ok(obj("data", arr(list)));
        });
        on("POST", COMMUNITY, "/api/network/followUser/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            if (u.id == r.user.id) throw new Fail(400, "cannot follow yourself");
            // Following twice changes nothing and sends no second notification.
            if (!store.follows(r.user.id, u.id)) {
                store.follows().add(new long[] {r.user.id, u.id});
                notify("followMe", u.id, r.user.id, n -> { });
            }
            return ok(obj("status", "success"));
        });
        on("POST", COMMUNITY, "/api/network/unfollowUser/{s}", Auth.MC, r -> {
            User u = userOf(r.g(1));
            store.follows().removeIf(f -> f[0] == r.user.id && f[1] == u.id);
            return ok(obj("status", "success"));
        });
    }

    private Share visibleShare(Req r) {
        Share s = found(store.share(r.g(1)), "share " + r.g(1));
        if (!canSee(s, r.user)) throw new Fail(403, "share " + s.entryId + " is not visible to you");
        return s;
    }

    private void otherRoutes() {
        on("GET", NOTIFY, "/notifications/all/user/{s}", Auth.QT, r -> {
            requireSelf(r, userOf(r.g(1)));
            List<Store.Notification> mine = new ArrayList<>();
            for (Store.Notification n : store.notifications()) {
                if (n.toUserId == r.user.id) mine.add(n);
            }
            mine.sort(Comparator.comparingLong((Store.Notification n) -> n.created).reversed());
            List<JsonNode> list = new ArrayList<>();
            mine.forEach(n -> list.add(wire.notification(n)));
            return ok(obj("data", obj("notifications", arr(list))));
        });
        on("PUT", NOTIFY, "/notifications/read/user/{s}", Auth.QT, r -> {
            requireSelf(r, userOf(r.g(1)));
            int updated = 0;
            for (JsonNode id : r.json()) {
                for (Store.Notification n : store.notifications()) {
                    // Ids are compared as text. Ids that are unknown or that belong to other users
                    // are skipped, so "updated" counts only the notifications actually marked.
                    if (n.toUserId == r.user.id && n.id.equals(id.asText())) {
                        n.read = true;
                        updated++;
                    }
                }
            }
            return ok(obj("status", "success", "updated", updated));
        });
        on("GET", EVENTS, "/me/upcomingevents", Auth.XA, r -> {
            // Dates are whole UTC days. "from" starts at the beginning of its day, and "until"
            // includes its whole day, because day() moves it to the next day's start and the
            // comparison below is exclusive. A missing bound is left open.
            long from = day(r.query.get("from"), Long.MIN_VALUE, false);
            long until = day(r.query.get("until"), Long.MAX_VALUE, true);
            List<Object[]> found = new ArrayList<>();
            for (Course c : store.courses()) {
                if (!c.roster.containsKey(r.user.id)) continue;
                for (Store.Event e : c.events) {
                    if (e.when >= from && e.when < until) found.add(new Object[] {c, e});
                }
            }
            found.sort(Comparator.comparingLong(x -> ((Store.Event) x[1]).when));
            List<JsonNode> list = new ArrayList<>();
            found.forEach(x -> list.add(wire.event((Course) x[0], (Store.Event) x[1])));
            return ok(obj("upcomingEvents", arr(list)));
        });
        on("GET", GRADES, "/gradebookactivity/users/{n}/integratedsystems/digitalvellum/gradebooks/{n}", Auth.XA, r -> {
            Course c = member(r, 2);
            User u = found(store.user(r.n(1)), "user " + r.g(1));
            if (u.id != r.user.id && !teaches(c, r.user)) throw new Fail(403, "not your grades");
            List<JsonNode> items = new ArrayList<>();
            for (Store.GradeItem g : c.gradebook) {
                Store.Grade x = g.grades.get(u.id);
                if (x != null) items.add(wire.gradeActivity(c, g, u, x));
            }
            return ok(obj("activityStream", obj("items", arr(items))));
        });
        on("GET", GRADES, "/integratedsystems/digitalvellum/gradebooks/{n}/gradebookitems", Auth.XA, r -> {
            Course c = member(r, 1);
            List<JsonNode> list = new ArrayList<>();
            c.gradebook.forEach(g -> list.add(wire.gradebookItem(g)));
            return ok(obj("gradebookItems", arr(list)));
        });
        on("GET", GRADES, "/integratedsystems/digitalvellum/gradebooks/{n}/gradebookitems/{n}/grades/{n}", Auth.XA, r -> {
            Course c = member(r, 1);
            Store.GradeItem g = found(Store.gradeItem(c, r.n(2)), "gradebook item " + r.g(2));
            if (r.n(3) != r.user.id && !teaches(c, r.user)) throw new Fail(403, "not your grade");
            Store.Grade x = g.grades.get(r.n(3));
            return ok(x == null ? obj() : obj("grade", wire.grade(c, g, r.n(3), x)));
        });
        on("GET", SCHEDULE, "/schedulercontexts/{n}/scheduleitems", Auth.XA, r -> {
            Course c = member(r, 1);
            List<JsonNode> list = new ArrayList<>();
            c.baskets.forEach(b -> list.add(wire.scheduleItem(c, b)));
            return ok(obj("scheduleitems", arr(list)));
        });
        on("GET", EXAMS, "/courses/{n}/exams", Auth.XA, r -> ok(obj("exams", wire.exams(member(r, 1)))));
        on("GET", PEOPLE, "/Affinity/v1/people/{s}", Auth.QA, r -> ok(wire.person(userOf(r.g(1)))));
        on("GET", ADMIN, "/service/me\\.json", Auth.XA, r -> ok(obj("data", obj("defaultInstitutionName", store.institution))));
        on("GET", HANDSET, "/mobile/v1/users/{n}/courses/{n}/courseview", Auth.XA, r -> {
            if (r.n(1) != r.user.id) throw new Fail(403, "courseview is only for the signed-in user");
            return ok(wire.courseView(member(r, 2), r.user));
        });
        on("GET", TRANSFER, "/main/session/createsession\\.ed", Auth.XA, r -> {
            Store.NextSession s = new Store.NextSession();
            // generateSeed(12) gives 12 bytes, so each session token is 24 hex characters.
            s.token = HexFormat.of().formatHex(random.generateSeed(12));
            s.userId = r.user.id;
            store.sessions().put(s.token, s);
            return ok(obj("sessionToken", s.token));
        });
        on("GET", TRANSFER, "/main/session/startsession\\.ed", Auth.XA, r -> {
            Store.NextSession s = store.sessions().get(r.query.getOrDefault("S", ""));
            if (s == null || s.userId != r.user.id) throw new Fail(401, "unknown session");
            if (parseLong(r.query.getOrDefault("userId", "")) != r.user.id) throw new Fail(403, "userId is not the signed-in user");
            Course c = found(store.course(parseLong(r.query.getOrDefault("courseId", ""))), "course");
            if (!c.roster.containsKey(r.user.id)) throw new Fail(403, "not enrolled");
            s.id = store.nextId();
            s.courseId = c.campusId;
            s.eclgSessionId = HexFormat.of().formatHex(random.generateSeed(12));
            s.authToken = HexFormat.of().formatHex(random.generateSeed(12));
            s.created = System.currentTimeMillis() / 1000;
            // The times are in seconds, and a course session lasts as long as an auth token does.
            s.expires = s.created + store.authTtlMillis / 1000;
            return ok(obj("id", s.id, "authToken", s.authToken, "created", s.created, "expiration", s.expires))
                    .header("Set-Cookie", "ECLGSessionID=" + s.eclgSessionId + "; domain=.lms.example; path=/; HttpOnly");
        });
        on("GET", TRANSFER, "/\\(NEXT\\(([^)]*)\\)\\)/courses/{n}/content/{n}/{n}\\.html", Auth.NONE, r -> {
            Store.NextSession s = store.sessions().get(r.g(1));
            // A path token for a session that was created but not yet started (courseId 0), or an
            // unknown token, falls back to the ECLGSessionID cookie. If several sessions match,
            // the last one in the map wins.
            if (s == null || s.courseId == 0) {
                String cookie = cookie(r, "ECLGSessionID");
                for (Store.NextSession x : store.sessions().values()) {
                    if (cookie != null && cookie.equals(x.eclgSessionId)) s = x;
                }
            }
            if (s == null || s.courseId != r.n(2) || s.expires * 1000 < System.currentTimeMillis()) {
                return html(401, page("Session expired", "<p>Your course session has expired.</p>"));
            }
            Course c = found(store.course(r.n(2)), "course");
            Store.MenuItem m = found(Store.menuItem(c, r.n(3)), "menu item");
            int i = (int) r.n(4);
            // Page numbers count from 0, and a number past the item's last page gives 404.
            if (i >= m.pages.size()) throw new Fail(404, "no page " + i);
            return html(200, page(m.pages.get(i)[0], m.pages.get(i)[1]));
        });
    }
}
