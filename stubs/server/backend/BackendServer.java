/*
 * Stand-in for the app's backend server (master node list and API node), which no registry serves
 * and which cannot be had here. It speaks the protocol the client in src/main/java expects (form
 * POSTs to <node>/v2/<path> answered with {"status":{"code","msg"},"response"}, the /messages
 * exchange, image and media GETs) over HTTPS on 127.0.0.1 only, keeps all state in memory and
 * calls nothing outside.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static final int PAGE = 30;
    private static final List<String> DEFAULT_FEED_TYPES = Arrays.asList("user_intro", "new_photo", "status_change", "wall");
    private static final List<String> CHAT_TYPES = Arrays.asList("text", "image", "audio", "location", "contact", "gift");
    /** The gift catalogue: id, group. */
    private static final String[][] GIFTS = {{"rose", "flowers"}, {"tulip", "flowers"}, {"daisy", "flowers"},
            {"cake", "sweets"}, {"candy", "sweets"}, {"star", "fun"}, {"heart", "fun"}};
    /** Social networks: id, label, can post. */
    private static final String[][] NETWORKS = {{"facebook", "Facebook", "1"}, {"google", "Google", "0"}};
    private static final String[] SYSTEM_CIRCLES = {"Friends", "Family"};
    private static final DateTimeFormatter MOD = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static class Client {
        String id, userId, device, os, version, lang, pushToken;
    }

    static class Photo {
        String file, url, src;
        final List<String> likes = new ArrayList<>();
    }

    static class User {
        String id, mod, name, city, birth, status, prof, about, lang, emails;
        Integer sex, height, weight, figure;
        int ver = 1, visible;
        long acc, act;
        double[] loc;
        boolean blocked, deleted, intro;
        JsonObject filter = new JsonObject();
        final List<Photo> photos = new ArrayList<>();
        final Set<String> interests = new LinkedHashSet<>(), bans = new LinkedHashSet<>(), likes = new LinkedHashSet<>();
        /** Users that were sent this user's profile and so hear of its changes. */
        final Set<String> seenBy = new HashSet<>();
        /** id -> {status (0 offered, 1 mutual), time}. */
        final Map<String, long[]> mutual = new LinkedHashMap<>();
        final Map<String, String> notes = new LinkedHashMap<>(), social = new LinkedHashMap<>();
        final Map<String, Set<String>> circles = new LinkedHashMap<>();
        final Set<String> systemCircles = new HashSet<>();
        final List<JsonObject> timeline = new ArrayList<>();
    }

    static class Feed {
        String mid, type, owner, text, photo;
        JsonElement data;
        long date;
        double[] loc;
        boolean deleted;
        final List<String> likes = new ArrayList<>();
        final Set<String> complaints = new HashSet<>();
    }

    static class Comment {
        String mid, feed, author, text;
        long date;
        final Set<String> complaints = new HashSet<>();
    }

    static class Gift {
        String id, from, to, giftId, comment, url;
        int priv;
        long date;
    }

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Req {
        final Map<String, List<String>> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        Client client;
        User me;

        void add(String k, String v) {
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        String get(String k) {
            List<String> v = p.get(k);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        String need(String k) {
            String v = get(k);
            if (v == null) throw new ApiError(400, "Missing parameter " + k);
            return v;
        }

        Integer num(String k) {
            try {
                String v = get(k);
                return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad parameter " + k);
            }
        }

        /** Values of "k", "k[]" (loopj sends lists as "k[][]") and "k[i]" keys, indexed ones in index order. */
        List<String> list(String k) {
            TreeMap<Integer, String> indexed = new TreeMap<>();
            List<String> res = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : p.entrySet()) {
                String key = e.getKey();
                if (key.replace("[]", "").equals(k)) res.addAll(e.getValue());
                else if (key.startsWith(k + "[") && key.endsWith("]")) {
                    try {
                        indexed.put(Integer.parseInt(key.substring(k.length() + 1, key.length() - 1)), e.getValue().get(0));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            res.addAll(indexed.values());
            return res;
        }

        List<String> csv(String k) {
            List<String> res = new ArrayList<>();
            String v = get(k);
            if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) res.add(s.trim());
            return res;
        }
    }

    private final HttpsServer server;
    private final ExecutorService pool;
    private final String node;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, Feed> feeds = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Gift> gifts = new LinkedHashMap<>();
    private final Map<String, JsonObject> chats = new HashMap<>();
    private final Set<String> delivered = new HashSet<>();
    private final Set<String> knownInterests = new LinkedHashSet<>();
    private final List<JsonObject> complaints = new ArrayList<>();
    private String minVersion;
    private long lastMod;

    private BackendServer(int port) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/server.p12")) {
            if (in == null) throw new IOException("backend/server.p12 not on the class path");
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        node = "https://localhost:" + server.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the backend server", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The host:port the app's master list setting (iam.master) takes. */
    public String getMasterAddress() {
        return "localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Marks the user (given by user id or by one of its client ids) as blocked: its requests get 423. */
    public synchronized void setUserBlocked(String userOrClientId, boolean blocked) {
        Client c = clients.get(userOrClientId);
        User u = users.get(c != null ? c.userId : userOrClientId);
        if (u == null) throw new IllegalArgumentException("Unknown user " + userOrClientId);
        u.blocked = blocked;
    }

    /** The push token the client last sent with /client/save, or null. */
    public synchronized String getPushToken(String clientId) {
        Client c = clients.get(clientId);
        return c == null ? null : c.pushToken;
    }

    /** Requests from client versions below this one (e.g. "2.60") get 426; null accepts every version. */
    public synchronized void setMinVersion(String version) {
        minVersion = version;
    }

    /** The complaints received so far (from, user, reason, ban, date), oldest first. */
    public synchronized List<JsonObject> getComplaints() {
        return new ArrayList<>(complaints);
    }

    /** Ids of the users who complained about the wall post or the comment with this mid. */
    public synchronized Set<String> getComplaints(String mid) {
        Feed f = feeds.get(mid);
        Comment c = comments.get(mid);
        return new HashSet<>(f != null ? f.complaints : c != null ? c.complaints : Collections.<String>emptySet());
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Backend server at " + s.node + " (master " + s.getMasterAddress() + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/v2/social/auth/")) {
                socialPage(ex, path);
            } else if (path.startsWith("/v2/social/success")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v2/") && !path.startsWith("/v2/social/icon/")) {
                api(ex, path.substring(3), parse(ex, body));
            } else {
                blob(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            envelope(ex, 200, 400, String.valueOf(e), null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int http, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // One exchange a connection: a client never reuses one the server has dropped.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(http, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void envelope(HttpExchange ex, int http, int code, String msg, JsonElement response) throws IOException {
        send(ex, http, "application/json; charset=utf-8", envelope(code, msg, response));
    }

    private static byte[] envelope(int code, String msg, JsonElement response) {
        JsonObject o = obj("status", obj("code", code, "msg", msg == null ? "" : msg));
        if (response != null) o.add("response", response);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Req parse(HttpExchange ex, byte[] body) {
        Req r = new Req();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(r, q);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(r, body, type);
        } else if (body.length > 0) {
            form(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void form(Req r, String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body at its boundary; parts with a filename go to files. */
    private static void multipart(Req r, byte[] body, String type) {
        String b = null;
        for (String s : type.split(";")) {
            s = s.trim();
            if (s.startsWith("boundary=")) b = s.substring(9).replace("\"", "");
        }
        if (b == null) return;
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2 >= headEnd + 4 ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = null, filename = null;
            for (String line : head.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) continue;
                for (String s : line.split(";")) {
                    s = s.trim();
                    if (s.startsWith("name=")) name = s.substring(5).replace("\"", "");
                    if (s.startsWith("filename=")) filename = s.substring(9).replace("\"", "");
                }
            }
            if (name != null) {
                if (filename != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, filename);
                } else {
                    r.add(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void api(HttpExchange ex, String path, Req r) throws IOException {
        if (path.equals("/node/list")) {
            // The client only notices a 426 here when the HTTP status is an error.
            if (tooOld(r.get("version"))) envelope(ex, 426, 426, "Please update the application", null);
            else envelope(ex, 200, 200, "", arr(List.of(node)));
            return;
        }
        if (path.equals("/social/auth")) {
            String html;
            synchronized (this) {
                try {
                    auth(r);
                } catch (ApiError e) {
                    envelope(ex, 200, e.code, e.getMessage(), null);
                    return;
                }
                StringBuilder sb = new StringBuilder("<html><body>");
                for (String[] n : NETWORKS) {
                    sb.append("<p><a href=\"").append(node).append("/v2/social/auth/service/").append(n[0])
                            .append("/client_id/").append(r.client.id).append("\">").append(n[1]).append("</a></p>");
                }
                html = sb.append("</body></html>").toString();
            }
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        synchronized (this) {
            try {
                body = envelope(200, "", call(path, r));
            } catch (ApiError e) {
                body = envelope(e.code, e.getMessage(), null);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private void blob(HttpExchange ex, String path) throws IOException {
        byte[] data = blobs.get(path);
        if (data == null) data = generated(path);
        int width = 0;
        if (data == null) {
            int i = path.lastIndexOf('/');
            String last = path.substring(i + 1);
            if (i > 0 && last.matches("\\d{1,5}")) {
                path = path.substring(0, i);
                data = blobs.get(path);
                if (data == null) data = generated(path);
                width = Integer.parseInt(last);
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                : path.endsWith(".3gp") ? "audio/3gpp" : "application/octet-stream";
        if (width > 0 && type.startsWith("image/")) {
            byte[] scaled = resize(data, width, type.endsWith("png") ? "png" : "jpg", false);
            if (scaled != null) data = scaled;
        }
        send(ex, 200, type, data);
    }

    // ---------------------------------------------------------------- API

    private JsonElement call(String path, Req r) {
        if (tooOld(r.get("version"))) throw new ApiError(426, "Please update the application");
        if (path.equals("/client/register")) return register(r);
        if (path.equals("/node/health")) return new JsonPrimitive(true);
        auth(r);
        User me = r.me;
        if (!path.equals("/messages") || !r.list("message").isEmpty()) me.act = now();
        switch (path) {
            case "/client/save":
                r.client.pushToken = r.get("push_token");
                return new JsonPrimitive(true);
            case "/client/authcode": {
                authCodes.values().remove(me.id);
                String code;
                do code = String.format("%06d", rnd.nextInt(1000000)); while (authCodes.containsKey(code));
                authCodes.put(code, me.id);
                return obj("auth_code", code);
            }
            case "/client/auth": {
                String uid = authCodes.get(r.need("auth_code").trim());
                User u = uid == null ? null : users.get(uid);
                if (u == null || u.deleted) throw new ApiError(404, "");
                authCodes.remove(r.get("auth_code").trim());
                r.client.userId = u.id;
                return new JsonPrimitive(true);
            }
            case "/user/my":
                return myProfile(me);
            case "/user/save":
                return saveProfile(r, me);
            case "/user/logout":
                r.client.userId = newUser(r.client.lang).id;
                return new JsonPrimitive(true);
            case "/user/delete":
                me.deleted = true;
                publicChanged(me);
                r.client.userId = newUser(r.client.lang).id;
                return new JsonPrimitive(true);
            case "/user/detectlocation":
                return me.loc == null ? arr(List.of(0.0, 0.0)) : arr(List.of(me.loc[0], me.loc[1]));
            case "/user/list": {
                JsonArray a = new JsonArray();
                for (String id : r.csv("id")) {
                    int dot = id.indexOf('.');
                    String uid = dot < 0 ? id : id.substring(0, dot);
                    User u = users.get(uid);
                    a.add(u == null ? obj("id", uid) : userJson(u, me, null));
                }
                return a;
            }
            case "/search":
                return search(r, me);
            case "/interest/search":
                return interestSearch(r, me);
            case "/interest/add": {
                List<String> added = new ArrayList<>();
                for (String s : r.list("interest")) {
                    s = s.trim();
                    if (!s.isEmpty() && me.interests.add(s)) added.add(s);
                }
                knownInterests.addAll(added);
                if (!added.isEmpty()) {
                    feedEvent(me, "new_interest", arr(added));
                    publicChanged(me);
                }
                return new JsonPrimitive(true);
            }
            case "/interest/remove": {
                boolean changed = false;
                for (String s : r.list("interest")) changed |= me.interests.remove(s.trim());
                if (changed) publicChanged(me);
                return new JsonPrimitive(true);
            }
            case "/interest/top":
                return interests(null, 50);
            case "/interest/suggest":
                return interests(r.get("search") == null ? "" : r.get("search").trim().toLowerCase(), 20);
            case "/mutual/add": {
                User o = other(r.need("id"), me);
                long[] back = o.mutual.get(me.id);
                me.mutual.put(o.id, new long[]{back != null ? 1 : 0, now()});
                if (back != null) {
                    back[0] = 1;
                    back[1] = now();
                    privateChanged(o);
                }
                privateChanged(me);
                return new JsonPrimitive(true);
            }
            case "/mutual/remove": {
                User o = other(r.need("id"), me);
                me.mutual.remove(o.id);
                long[] back = o.mutual.get(me.id);
                if (back != null && back[0] == 1) {
                    back[0] = 0;
                    privateChanged(o);
                }
                privateChanged(me);
                return new JsonPrimitive(true);
            }
            case "/note/list": {
                JsonArray a = new JsonArray();
                me.notes.forEach((k, v) -> a.add(obj("id", k, "note", v)));
                return a;
            }
            case "/note/set": {
                String id = r.need("id"), note = r.get("note") == null ? "" : r.get("note");
                if (note.length() > 200) note = note.substring(0, 200);
                if (note.trim().isEmpty()) me.notes.remove(id);
                else me.notes.put(id, note);
                return new JsonPrimitive(true);
            }
            case "/ban/report": {
                boolean ban = "1".equals(r.get("ban"));
                for (String id : r.csv("id")) {
                    if (!users.containsKey(id) || id.equals(me.id)) continue;
                    complaints.add(obj("from", me.id, "user", id, "reason", r.get("reason"), "ban", ban, "date", now()));
                    if (ban) me.bans.add(id);
                }
                if (ban) privateChanged(me);
                return new JsonPrimitive(true);
            }
            case "/ban/remove":
                me.bans.remove(r.need("id"));
                privateChanged(me);
                return new JsonPrimitive(true);
            case "/ban/removeall":
                me.bans.clear();
                privateChanged(me);
                return new JsonPrimitive(true);
            case "/img/save": {
                byte[] data = file(r);
                Photo p = new Photo();
                p.file = newId() + ".jpg";
                p.url = node + "/img/" + me.id + "/" + p.file;
                p.src = r.get("source");
                blobs.put("/img/" + me.id + "/" + p.file, data);
                me.photos.add(p);
                feedEvent(me, "new_photo", new JsonPrimitive(p.url));
                checkIntro(me);
                publicChanged(me);
                return new JsonPrimitive(p.file);
            }
            case "/img/remove": {
                Photo p = photo(me, r.need("file"));
                if (p == null) return new JsonPrimitive(false);
                me.photos.remove(p);
                blobs.remove("/img/" + me.id + "/" + p.file);
                publicChanged(me);
                return new JsonPrimitive(true);
            }
            case "/img/avatar": {
                Photo p = photo(me, r.need("file"));
                if (p == null) return new JsonPrimitive(false);
                me.photos.remove(p);
                me.photos.add(0, p);
                feedEvent(me, "set_avatar", new JsonPrimitive(p.url));
                publicChanged(me);
                return new JsonPrimitive(true);
            }
            case "/media/image": {
                byte[] data = file(r);
                String url = media(data, r.fileNames.get("file"), "jpg");
                byte[] pre = resize(data, 120, "jpg", true);
                return obj("url", url, "size", data.length, "preview", pre == null ? null : Base64.getEncoder().encodeToString(pre));
            }
            case "/media/audio": {
                byte[] data = file(r);
                return obj("url", media(data, r.fileNames.get("file"), "3gp"), "size", data.length);
            }
            case "/feed/image":
                return new JsonPrimitive(media(file(r), "photo.jpg", "jpg"));
            case "/feed/list":
                return feedList(r, me);
            case "/feed/wall": {
                User owner = users.get(r.get("id") == null ? me.id : r.get("id"));
                List<Feed> wall = new ArrayList<>();
                if (owner != null && !owner.deleted) {
                    for (Feed f : feeds.values()) if (!f.deleted && f.owner.equals(owner.id) && f.type.equals("wall")) wall.add(f);
                }
                newestFirst(wall);
                boolean preview = "1".equals(r.get("preview"));
                JsonArray list = new JsonArray();
                for (Feed f : page(wall, r, preview ? 3 : PAGE)) list.add(feedJson(f, me, preview));
                return obj("counts", wall.size(), "list", list);
            }
            case "/comment/list": {
                JsonArray a = new JsonArray();
                for (Comment c : comments.values()) {
                    if (c.feed.equals(r.get("id"))) a.add(commentJson(c, me));
                }
                return a;
            }
            case "/circle/list": {
                JsonArray a = new JsonArray();
                Collection<String> names = r.get("name") == null ? me.circles.keySet() : r.csv("name");
                for (String name : names) {
                    Set<String> members = me.circles.get(name);
                    if (members == null) {
                        a.add(obj("name", name, "system", false, "users", new JsonArray(), "deleted", true));
                        continue;
                    }
                    JsonArray us = new JsonArray();
                    for (String id : members) {
                        User u = users.get(id);
                        if (u != null && !u.deleted) us.add(userJson(u, me, null));
                    }
                    a.add(obj("name", name, "system", me.systemCircles.contains(name), "users", us, "deleted", false));
                }
                return a;
            }
            case "/circle/updateuser": {
                String id = other(r.need("id"), me).id;
                List<String> want = r.csv("circles");
                Set<String> touched = new LinkedHashSet<>();
                for (String name : want) {
                    if (!me.circles.containsKey(name)) me.circles.put(name, new LinkedHashSet<>());
                }
                for (Map.Entry<String, Set<String>> e : me.circles.entrySet()) {
                    boolean changed = want.contains(e.getKey()) ? e.getValue().add(id) : e.getValue().remove(id);
                    if (changed) touched.add(e.getKey());
                }
                circlesChanged(me, touched);
                return new JsonPrimitive(true);
            }
            case "/circle/rename": {
                String name = r.need("name"), to = r.need("new_name").trim();
                if (!me.circles.containsKey(name) || to.isEmpty() || me.circles.containsKey(to)) return new JsonPrimitive(false);
                Map<String, Set<String>> copy = new LinkedHashMap<>();
                me.circles.forEach((k, v) -> copy.put(k.equals(name) ? to : k, v));
                me.circles.clear();
                me.circles.putAll(copy);
                if (me.systemCircles.remove(name)) me.systemCircles.add(to);
                circlesChanged(me, List.of(name, to));
                return new JsonPrimitive(true);
            }
            case "/circle/remove": {
                String name = r.need("name");
                boolean had = me.circles.remove(name) != null;
                me.systemCircles.remove(name);
                if (had) circlesChanged(me, List.of(name));
                return new JsonPrimitive(had);
            }
            case "/circle/adduser":
            case "/circle/removeuser": {
                String name = r.need("name"), id = other(r.need("id"), me).id;
                boolean add = path.endsWith("adduser");
                Set<String> members = add ? me.circles.computeIfAbsent(name, k -> new LinkedHashSet<>()) : me.circles.get(name);
                if (members == null) return new JsonPrimitive(false);
                if (add) members.add(id);
                else members.remove(id);
                circlesChanged(me, List.of(name));
                return new JsonPrimitive(true);
            }
            case "/gifts/catalog": {
                Map<String, JsonArray> groups = new LinkedHashMap<>();
                for (String[] g : GIFTS) {
                    groups.computeIfAbsent(g[1], k -> new JsonArray()).add(obj("id", g[0], "url", giftUrl(g[0]), "group", g[1]));
                }
                JsonArray a = new JsonArray();
                groups.forEach((k, v) -> a.add(obj("name", k, "gifts", v)));
                return a;
            }
            case "/gifts/list": {
                List<String> ids = r.csv("id");
                List<Gift> list = new ArrayList<>();
                for (Gift g : gifts.values()) {
                    if (!ids.contains(g.to)) continue;
                    if (g.priv == 1 && !me.id.equals(g.to) && !me.id.equals(g.from)) continue;
                    list.add(g);
                }
                Collections.reverse(list);
                list.sort(Comparator.comparingLong((Gift g) -> g.date).reversed());
                JsonArray a = new JsonArray();
                for (Gift g : list) {
                    User from = users.get(g.from);
                    a.add(obj("id", g.id, "from", g.from, "to", g.to, "gift_id", g.giftId, "comment", g.comment, "private", g.priv,
                            "creation_date", g.date, "user", from == null ? null : userJson(from, me, null), "url", g.url));
                }
                return a;
            }
            case "/gifts/hide":
            case "/gifts/delete": {
                boolean found = false;
                for (String id : r.csv("id")) {
                    Gift g = gifts.get(id);
                    if (g == null || !g.to.equals(me.id)) continue;
                    found = true;
                    if (path.endsWith("hide")) g.priv = 1;
                    else gifts.remove(id);
                }
                return new JsonPrimitive(found);
            }
            case "/social/available": {
                JsonArray a = new JsonArray();
                for (String[] n : NETWORKS) {
                    a.add(obj("id", n[0], "label", n[1], "icon", "/v2/social/icon/" + n[0] + ".png", "is_post", n[2].equals("1"),
                            "gray_icon", "/v2/social/icon/" + n[0] + "_gray.png"));
                }
                return a;
            }
            case "/social/tokenauth": {
                String service = r.need("service"), sid = service + "-" + md5(service + ":" + r.need("access_token")).substring(0, 16);
                User owner = null;
                for (User u : users.values()) if (!u.deleted && sid.equals(u.social.get(service))) owner = u;
                if (owner == null) {
                    owner = me;
                    me.social.put(service, sid);
                    privateChanged(me);
                }
                r.client.userId = owner.id;
                return myProfile(owner);
            }
            case "/social/remove":
                if (me.social.remove(r.need("service")) == null) return new JsonPrimitive(false);
                privateChanged(me);
                return new JsonPrimitive(true);
            case "/social/photos": {
                String service = r.need("service");
                JsonArray a = new JsonArray();
                Integer page = r.num("page"), w = r.num("pre_width");
                if (me.social.containsKey(service) && (page == null || page == 0)) {
                    for (int i = 0; i < 6; i++) {
                        String url = node + "/social/photo/" + service + "/" + me.id + "/" + i + ".jpg";
                        a.add(obj("url", url, "pre", url + "/" + (w == null || w <= 0 ? 200 : w)));
                    }
                }
                return a;
            }
            case "/messages":
                return messages(r, me);
            default:
                throw new ApiError(404, "");
        }
    }

    private boolean tooOld(String version) {
        if (minVersion == null || version == null) return false;
        String[] a = version.split("\\."), b = minVersion.split("\\.");
        try {
            int major = Integer.parseInt(a[0]) - Integer.parseInt(b[0]);
            if (major != 0) return major < 0;
            return a.length > 1 && b.length > 1 && Integer.parseInt(a[1]) < Integer.parseInt(b[1]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JsonElement register(Req r) {
        Client c = new Client();
        c.id = newId();
        c.device = r.get("device");
        c.os = r.get("os");
        c.version = r.get("version");
        c.lang = r.get("lang");
        User u = newUser(c.lang);
        u.loc = location(r.get("location"));
        c.userId = u.id;
        clients.put(c.id, c);
        return obj("id", c.id);
    }

    private void auth(Req r) {
        if (r.get("client_id") == null) throw new ApiError(400, "No client_id");
        Client c = clients.get(r.get("client_id"));
        if (c == null) throw new ApiError(401, "Unknown client");
        User u = users.get(c.userId);
        if (u == null || u.deleted) {
            u = newUser(c.lang);
            c.userId = u.id;
        }
        if (u.blocked) throw new ApiError(423, "This user is blocked");
        if (r.get("os") != null) c.os = r.get("os");
        if (r.get("version") != null) c.version = r.get("version");
        double[] loc = location(r.get("location"));
        if (loc != null) u.loc = loc;
        u.acc = now();
        r.client = c;
        r.me = u;
    }

    private User newUser(String lang) {
        User u = new User();
        u.id = newId();
        u.lang = lang;
        u.acc = u.act = now();
        u.mod = nextMod();
        for (String c : SYSTEM_CIRCLES) {
            u.circles.put(c, new LinkedHashSet<>());
            u.systemCircles.add(c);
        }
        users.put(u.id, u);
        return u;
    }

    private User other(String id, User me) {
        User u = users.get(id);
        if (u == null || u.deleted || u == me) throw new ApiError(404, "");
        return u;
    }

    private JsonElement saveProfile(Req r, User me) {
        String before = publicState(me), status = me.status;
        if (r.num("visible") != null) me.visible = r.num("visible");
        if (r.get("name") != null) me.name = r.get("name").trim();
        if (r.num("sex") != null) me.sex = r.num("sex");
        if (r.get("about") != null) me.about = r.get("about");
        if (r.get("status") != null) me.status = r.get("status");
        if (r.get("lang") != null) me.lang = r.get("lang");
        if (r.get("birthday") != null) me.birth = r.get("birthday");
        if (r.get("profession") != null) me.prof = r.get("profession");
        if (r.get("emails") != null) me.emails = r.get("emails");
        if (r.get("figure") != null) me.figure = notNegative(r.num("figure"));
        if (r.get("height") != null) me.height = notNegative(r.num("height"));
        if (r.get("weight") != null) me.weight = notNegative(r.num("weight"));
        if (me.status != null && !me.status.isEmpty() && !me.status.equals(status)) {
            feedEvent(me, "status_change", new JsonPrimitive(me.status));
        }
        checkIntro(me);
        if (!before.equals(publicState(me))) publicChanged(me);
        return new JsonPrimitive(true);
    }

    /** The client sends 0 for "not set" and reads it back so. */
    private static Integer notNegative(Integer v) {
        return v == null || v < 0 ? null : v;
    }

    private String publicState(User u) {
        return Arrays.asList(u.visible, u.name, u.sex, u.about, u.status, u.lang, u.birth, u.prof, u.figure, u.height, u.weight).toString();
    }

    private void checkIntro(User u) {
        if (!u.intro && u.name != null && !u.name.isEmpty() && u.birth != null && u.sex != null && !u.photos.isEmpty()) {
            u.intro = true;
            feedEvent(u, "user_intro", null);
        }
    }

    private static byte[] file(Req r) {
        byte[] data = r.files.get("file");
        if (data == null || data.length == 0) throw new ApiError(400, "No file");
        return data;
    }

    private String media(byte[] data, String fileName, String defExt) {
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : defExt;
        if (!ext.matches("[A-Za-z0-9]{1,5}")) ext = defExt;
        String path = "/media/" + newId() + "." + ext.toLowerCase();
        blobs.put(path, data);
        return node + path;
    }

    private static Photo photo(User u, String file) {
        for (Photo p : u.photos) if (p.file.equals(file)) return p;
        return null;
    }

    /** The page-th slice of size n, page read from the request (0-based). */
    private static <T> List<T> page(List<T> all, Req r, int n) {
        Integer page = r.num("page");
        int from = Math.max(0, page == null ? 0 : page) * n;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + n));
    }

    private boolean hidden(User u, User me) {
        return u == null || u.deleted || u.blocked || u == me || u.bans.contains(me.id) || me.bans.contains(u.id);
    }

    private JsonElement search(Req r, User me) {
        Integer sex = r.num("sex"), ageMin = r.num("age_min"), ageMax = r.num("age_max"), online = r.num("date_la");
        me.filter = obj("sex", sex, "age_min", ageMin, "age_max", ageMax, "date_la", online);
        double[] fly = location(r.get("vlocation")), from = fly != null ? fly : me.loc;
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (hidden(u, me) || u.visible == 1) continue;
            if (sex != null && !sex.equals(u.sex)) continue;
            Integer age = age(u.birth);
            if ((ageMin != null || ageMax != null) && age == null) continue;
            if (ageMin != null && age < ageMin || ageMax != null && age > ageMax) continue;
            if (online != null && online > 0 && now() - u.acc > online) continue;
            found.add(u);
        }
        found.sort(Comparator.comparing((User u) -> dist(from, u.loc), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(u -> -u.acc));
        JsonArray a = new JsonArray();
        for (User u : page(found, r, PAGE)) {
            JsonObject o = userJson(u, me, from);
            Long real = dist(me.loc, u.loc);
            if (fly != null && real != null) o.addProperty("r_dist", real);
            a.add(o);
        }
        return a;
    }

    private JsonElement interestSearch(Req r, User me) {
        Set<String> wanted = new HashSet<>();
        for (String s : r.list("interests").isEmpty() ? me.interests : r.list("interests")) wanted.add(s.trim().toLowerCase());
        Map<User, Integer> common = new HashMap<>();
        for (User u : users.values()) {
            if (hidden(u, me) || u.visible == 1) continue;
            int n = 0;
            for (String s : u.interests) if (wanted.contains(s.toLowerCase())) n++;
            if (n > 0) common.put(u, n);
        }
        List<User> found = new ArrayList<>(common.keySet());
        found.sort(Comparator.comparing((User u) -> -common.get(u))
                .thenComparing(u -> dist(me.loc, u.loc), Comparator.nullsLast(Comparator.naturalOrder())));
        JsonArray a = new JsonArray();
        for (User u : page(found, r, PAGE)) a.add(userJson(u, me, null));
        return a;
    }

    /** Interests with the number of live users holding them; prefix null means the top list. */
    private JsonElement interests(String prefix, int limit) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String s : knownInterests) {
            if (prefix == null || s.toLowerCase().startsWith(prefix)) counts.put(s, 0);
        }
        for (User u : users.values()) {
            if (u.deleted) continue;
            for (String s : u.interests) counts.computeIfPresent(s, (k, v) -> v + 1);
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        if (prefix == null) list.removeIf(e -> e.getValue() == 0);
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(limit, list.size()))) {
            a.add(obj("name", e.getKey(), "count", e.getValue()));
        }
        return a;
    }

    // ---------------------------------------------------------------- feeds

    private void feedEvent(User u, String type, JsonElement data) {
        Feed f = new Feed();
        f.mid = newId();
        f.type = type;
        f.owner = u.id;
        f.data = data;
        f.date = now();
        f.loc = u.loc;
        feeds.put(f.mid, f);
    }

    private JsonElement feedList(Req r, User me) {
        String mid = r.get("mid");
        JsonArray a = new JsonArray();
        if (mid != null) {
            Feed f = feeds.get(mid);
            User owner = f == null ? null : users.get(f.owner);
            if (f != null && !f.deleted && owner != null && !owner.deleted) a.add(feedJson(f, me, "1".equals(r.get("preview"))));
            return a;
        }
        boolean friendly = "1".equals(r.get("friendly"));
        List<String> types = r.get("type") == null ? DEFAULT_FEED_TYPES : r.csv("type");
        Integer radius = r.num("radius");
        Set<String> circle = new HashSet<>();
        for (Set<String> s : me.circles.values()) circle.addAll(s);
        List<Feed> list = new ArrayList<>();
        for (Feed f : feeds.values()) {
            User owner = users.get(f.owner);
            if (f.deleted || owner == null || (owner != me && hidden(owner, me))) continue;
            if (friendly) {
                if (!circle.contains(f.owner)) continue;
            } else {
                if (!types.contains(f.type)) continue;
                Long d = dist(me.loc, f.loc);
                if (radius != null && radius > 0 && d != null && d > radius) continue;
            }
            list.add(f);
        }
        newestFirst(list);
        boolean preview = "1".equals(r.get("preview"));
        for (Feed f : page(list, r, PAGE)) a.add(feedJson(f, me, preview));
        return a;
    }

    /** Newest first; among equal dates the later created comes first. */
    private static void newestFirst(List<Feed> list) {
        Collections.reverse(list);
        list.sort(Comparator.comparingLong((Feed f) -> f.date).reversed());
    }

    private JsonObject feedJson(Feed f, User me, boolean preview) {
        List<Comment> cs = new ArrayList<>();
        for (Comment c : comments.values()) {
            User a = users.get(c.author);
            if (c.feed.equals(f.mid) && a != null && (a == me ? !a.deleted : !hidden(a, me))) cs.add(c);
        }
        JsonArray ca = new JsonArray();
        for (Comment c : preview ? cs.subList(Math.max(0, cs.size() - 3), cs.size()) : cs) ca.add(commentJson(c, me));
        Long d = dist(me.loc, f.loc);
        return obj("mid", f.mid, "id", f.mid, "type", f.type, "user", userJson(users.get(f.owner), me, null), "date_create", f.date,
                "distance", d == null ? 0 : d, "fdata", f.type.equals("wall") ? obj("mid", f.mid, "text", f.text, "photo", f.photo) : null,
                "data", f.data, "likes", likes(f.likes), "comments", obj("count", cs.size(), "comments", ca));
    }

    private JsonObject commentJson(Comment c, User me) {
        User u = users.get(c.author);
        return obj("mid", c.mid, "user", u == null ? null : userJson(u, me, null), "text", c.text, "date_create", c.date);
    }

    private static JsonObject likes(List<String> users) {
        return obj("count", users.size(), "users", arr(users));
    }

    // ---------------------------------------------------------------- messages

    private JsonElement messages(Req r, User me) {
        for (String s : r.list("message")) {
            JsonObject m;
            try {
                m = JsonParser.parseString(s).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "Bad message");
            }
            ingest(me, m);
        }
        String last = r.get("last_id");
        int start = 0;
        if (last != null) {
            for (int i = me.timeline.size() - 1; i >= 0; i--) {
                if (last.equals(str(me.timeline.get(i), "uid"))) {
                    start = i + 1;
                    break;
                }
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject m : new ArrayList<>(me.timeline.subList(start, me.timeline.size()))) {
            out.add(m);
            String uid = str(m, "uid");
            if (CHAT_TYPES.contains(str(m, "type")) && me.id.equals(str(m, "to")) && delivered.add(uid)) {
                User sender = users.get(str(m, "from"));
                if (sender != null) push(sender, obj("type", "delivery_notification", "message_id", uid, "from", me.id, "to", sender.id));
            }
        }
        return obj("messages", out);
    }

    private void ingest(User me, JsonObject m) {
        String type = str(m, "type"), uid = str(m, "uid");
        if (type == null) return;
        if (CHAT_TYPES.contains(type)) {
            chat(me, m, type, uid);
            return;
        }
        switch (type) {
            case "like":
            case "unlike":
                like(me, m, type.equals("like"));
                break;
            case "add_feed": {
                JsonObject fd = m.has("feed") && m.get("feed").isJsonObject() ? m.getAsJsonObject("feed") : new JsonObject();
                if (uid == null || feeds.containsKey(uid)) return;
                Feed f = new Feed();
                f.mid = uid;
                f.type = "wall";
                f.owner = me.id;
                f.text = str(fd, "text");
                f.photo = str(fd, "photo");
                f.date = now();
                f.loc = location(str(fd, "location"));
                if (f.loc == null) f.loc = me.loc;
                feeds.put(f.mid, f);
                push(me, obj("type", "update_feed", "mid", f.mid, "fdata", obj("mid", f.mid, "text", f.text, "photo", f.photo)));
                break;
            }
            case "delete_feed":
            case "complain_feed": {
                JsonObject fd = m.has("feed") && m.get("feed").isJsonObject() ? m.getAsJsonObject("feed") : new JsonObject();
                Feed f = feeds.get(str(fd, "mid"));
                if (f == null) return;
                if (type.equals("complain_feed")) {
                    f.complaints.add(me.id);
                } else if (f.owner.equals(me.id) && !f.deleted) {
                    f.deleted = true;
                    comments.values().removeIf(c -> c.feed.equals(f.mid));
                    push(me, obj("type", "delete_my_feed", "mid", f.mid));
                }
                break;
            }
            case "add_comment": {
                Feed f = feeds.get(str(m, "object_id"));
                JsonObject body = m.has("comment") && m.get("comment").isJsonObject() ? m.getAsJsonObject("comment") : new JsonObject();
                if (f == null || f.deleted || uid == null || comments.containsKey(uid)) return;
                Comment c = new Comment();
                c.mid = uid;
                c.feed = f.mid;
                c.author = me.id;
                c.text = str(body, "text");
                c.date = now();
                Set<String> others = new LinkedHashSet<>();
                for (Comment o : comments.values()) if (o.feed.equals(f.mid)) others.add(o.author);
                comments.put(c.mid, c);
                User owner = users.get(f.owner);
                if (owner != null && owner != me) {
                    push(owner, obj("type", "comment_notification", "from", me.id, "to", owner.id, "feed", obj("mid", f.mid)));
                }
                others.remove(me.id);
                others.remove(f.owner);
                for (String id : others) {
                    User u = users.get(id);
                    if (u != null && !u.deleted) push(u, obj("type", "comment_reply_notification", "from", me.id, "to", id, "feed", obj("mid", f.mid)));
                }
                break;
            }
            case "remove_comment":
            case "complain_comment": {
                String mid = str(m, "mid") != null ? str(m, "mid") : str(m, "message_id");
                Comment c = mid == null ? null : comments.get(mid);
                if (c == null) return;
                Feed f = feeds.get(c.feed);
                if (type.equals("complain_comment")) c.complaints.add(me.id);
                else if (c.author.equals(me.id) || f != null && f.owner.equals(me.id)) comments.remove(mid);
                break;
            }
            default:
                break;
        }
    }

    private void chat(User me, JsonObject m, String type, String uid) {
        String to = str(m, "to");
        if (uid == null || to == null || chats.containsKey(uid)) return;
        chats.put(uid, m);
        m.addProperty("from", me.id);
        if (!m.has("date_create") || m.get("date_create").getAsLong() <= 0) m.addProperty("date_create", now());
        User dst = users.get(to);
        String error = dst == null || dst.deleted ? "The user no longer exists"
                : dst == me ? "Cannot send to yourself"
                : dst.bans.contains(me.id) ? "The user has blocked you"
                : me.bans.contains(dst.id) ? "You have blocked this user" : null;
        if (error != null) {
            push(me, obj("type", "chat_error", "from", to, "to", me.id, "message_id", uid, "error", error, "text", error));
            return;
        }
        if (type.equals("gift")) {
            JsonObject g = m.has("gift") && m.get("gift").isJsonObject() ? m.getAsJsonObject("gift") : new JsonObject();
            Gift gift = new Gift();
            gift.id = uid;
            gift.from = me.id;
            gift.to = dst.id;
            gift.giftId = str(g, "gift_id");
            gift.comment = str(g, "comment");
            gift.priv = g.has("private") ? g.get("private").getAsInt() : 0;
            gift.url = gift.giftId != null && giftGroup(gift.giftId) != null ? giftUrl(gift.giftId) : str(g, "url");
            gift.date = now();
            g.addProperty("url", gift.url);
            m.add("gift", g);
            gifts.put(uid, gift);
        }
        me.seenBy.add(dst.id);
        dst.seenBy.add(me.id);
        me.timeline.add(m);
        dst.timeline.add(m);
    }

    private void like(User me, JsonObject m, boolean on) {
        User owner = users.get(str(m, "to"));
        String oid = str(m, "object_id"), type = str(m, "like_type");
        if (owner == null || oid == null || type == null) return;
        Photo p = type.equals("profile_photo") ? photo(owner, oid) : null;
        Feed f = type.equals("feed") ? feeds.get(oid) : null;
        if (p == null && (f == null || f.deleted)) return;
        List<String> list = p != null ? p.likes : f.likes;
        list.remove(me.id);
        String hash = md5(owner.id + type + oid);
        if (on) {
            list.add(0, me.id);
            me.likes.add(hash);
        } else {
            me.likes.remove(hash);
        }
        if (on && owner != me) {
            push(owner, p != null
                    ? obj("type", "profile_photo_like_notification", "from", me.id, "to", owner.id, "photo", obj("file", p.file, "likes", likes(list)))
                    : obj("type", "feed_like_notification", "from", me.id, "to", owner.id, "feed", obj("mid", f.mid, "likes", likes(list))));
        }
    }

    /** Appends a server-made message to a user's timeline under a fresh uid. */
    private void push(User u, JsonObject m) {
        m.addProperty("uid", newId());
        if (!m.has("date_create")) m.addProperty("date_create", now());
        u.timeline.add(m);
    }

    /** A public profile change: new version, and everyone who was sent the profile hears of it. */
    private void publicChanged(User u) {
        u.ver++;
        u.mod = nextMod();
        for (String id : u.seenBy) {
            User w = users.get(id);
            if (w != null && !w.deleted) push(w, updateProfile(u));
        }
        push(u, updateProfile(u));
    }

    /** A change of the user's own lists: its clients reload /user/my. */
    private void privateChanged(User u) {
        push(u, updateProfile(u));
    }

    private static JsonObject updateProfile(User u) {
        JsonArray list = new JsonArray();
        list.add(obj("user_id", u.id, "v", String.valueOf(u.ver)));
        return obj("type", "update_profile", "users", list);
    }

    private void circlesChanged(User u, Collection<String> names) {
        if (!names.isEmpty()) push(u, obj("type", "update_circle", "circles", arr(new ArrayList<>(names))));
    }

    // ---------------------------------------------------------------- JSON views

    private static JsonObject dates(User u) {
        return obj("acc", u.acc, "act", u.act, "mod", u.mod);
    }

    private static JsonArray photos(User u) {
        JsonArray a = new JsonArray();
        for (Photo p : u.photos) a.add(obj("url", p.url, "src", p.src, "likes", likes(p.likes)));
        return a;
    }

    /** The public profile of u as the viewer sees it; distances are from the given point (default the viewer's). */
    private JsonObject userJson(User u, User viewer, double[] from) {
        if (u.deleted) return obj("id", u.id);
        if (viewer != null && viewer != u) u.seenBy.add(viewer.id);
        Long d = viewer == null || viewer == u ? null : dist(from != null ? from : viewer.loc, u.loc);
        JsonObject p = obj("name", u.name, "sex", u.sex, "age", age(u.birth), "lang", u.lang, "about", u.about, "status", u.status,
                "visible", u.visible, "prof", u.prof, "interests", arr(new ArrayList<>(u.interests)), "photos", photos(u),
                "appearance", obj("height", u.height, "weight", u.weight, "figure", u.figure), "d", dates(u), "dist", d);
        return obj("id", u.id, "type", "user", "v", String.valueOf(u.ver), "d", dates(u), "dist", d, "profile", p);
    }

    private JsonObject myProfile(User u) {
        JsonArray mutual = new JsonArray(), social = new JsonArray();
        u.mutual.forEach((k, v) -> mutual.add(obj("id", k, "status", v[0], "time", v[1])));
        u.social.forEach((k, v) -> social.add(obj("service", k, "id", v)));
        JsonObject pub = obj("name", u.name, "city", u.city, "birth", u.birth, "sex", u.sex, "status", u.status, "prof", u.prof,
                "about", u.about, "interests", arr(new ArrayList<>(u.interests)), "photos", photos(u),
                "appearance", obj("height", u.height, "weight", u.weight, "figure", u.figure));
        JsonObject priv = obj("likes", arr(new ArrayList<>(u.likes)), "ban_users", arr(new ArrayList<>(u.bans)),
                "favorite_users", new JsonArray(), "mutual_users", mutual, "social_profiles", social);
        return obj("id", u.id, "type", "user", "lang", u.lang, "visible", u.visible, "nodes", arr(List.of(node)),
                "profile", obj("filter", u.filter, "public", pub, "private", priv, "d", dates(u)));
    }

    private String giftUrl(String id) {
        return node + "/gift/" + id + ".png";
    }

    private static String giftGroup(String id) {
        for (String[] g : GIFTS) if (g[0].equals(id)) return g[1];
        return null;
    }

    // ---------------------------------------------------------------- social sign-in page

    /** GET /v2/social/auth/service/<s>/.../client_id/<id>: binds a stand-in identity, then goes to social/success. */
    private void socialPage(HttpExchange ex, String path) throws IOException {
        String[] seg = path.substring("/v2/social/auth/".length()).split("/");
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < seg.length; i += 2) {
            p.put(seg[i], URLDecoder.decode(seg[i + 1], StandardCharsets.UTF_8));
        }
        String service = p.get("service");
        synchronized (this) {
            Client c = clients.get(p.get("client_id"));
            User u = c == null ? null : users.get(c.userId);
            if (u == null || u.deleted || u.blocked || service == null || !network(service)) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body>Sign-in failed.</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!u.social.containsKey(service)) {
                u.social.put(service, service + "-" + u.id);
                privateChanged(u);
            }
        }
        ex.getResponseHeaders().set("Location", node + "/v2/social/success/service/" + service);
        send(ex, 302, "text/html", new byte[0]);
    }

    private static boolean network(String id) {
        for (String[] n : NETWORKS) if (n[0].equals(id)) return true;
        return false;
    }

    // ---------------------------------------------------------------- images

    /** Pictures the server draws itself: gift catalogue, social icons, stand-in social photos. */
    private byte[] generated(String path) {
        byte[] data = null;
        if (path.startsWith("/gift/") && path.endsWith(".png") && giftGroup(path.substring(6, path.length() - 4)) != null) {
            data = picture(path.hashCode(), 256, 256, "png", false);
        } else if (path.startsWith("/v2/social/icon/") && path.endsWith(".png")) {
            String id = path.substring(16, path.length() - 4);
            boolean gray = id.endsWith("_gray");
            if (network(gray ? id.substring(0, id.length() - 5) : id)) data = picture(id.replace("_gray", "").hashCode(), 64, 64, "png", gray);
        } else if (path.matches("/social/photo/[a-z]+/[0-9a-f]+/\\d\\.jpg")) {
            data = picture(path.hashCode(), 640, 480, "jpg", false);
        }
        if (data != null) blobs.put(path, data);
        return data;
    }

    private static byte[] picture(int seed, int w, int h, String fmt, boolean gray) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (seed & 0xffff) / 65535f;
        g.setColor(gray ? Color.LIGHT_GRAY : Color.getHSBColor(hue, 0.25f, 1f));
        g.fillRect(0, 0, w, h);
        g.setColor(gray ? Color.GRAY : Color.getHSBColor(hue, 0.8f, 0.85f));
        int s = Math.min(w, h) * 3 / 4;
        g.fillOval((w - s) / 2, (h - s) / 2, s, s);
        g.setColor(gray ? Color.DARK_GRAY : Color.getHSBColor((hue + 0.5f) % 1f, 0.8f, 0.9f));
        g.fillOval((w - s / 3) / 2, (h - s / 3) / 2, s / 3, s / 3);
        g.dispose();
        return write(img, fmt);
    }

    /**
     * The image scaled down to at most the given width, or null when it is not an image. A narrower
     * image comes back as it is unless reencode asks for it in fmt anyway.
     */
    private static byte[] resize(byte[] data, int width, String fmt, boolean reencode) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            if (src.getWidth() <= width && !reencode) return data;
            int w = Math.min(width, src.getWidth()), h = Math.max(1, src.getHeight() * w / src.getWidth());
            return write(rgb(src, w, h), fmt);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage rgb(BufferedImage src, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return img;
    }

    private static byte[] write(BufferedImage img, String fmt) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, fmt, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private String newId() {
        byte[] b = new byte[12];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A fixed-width UTC time that grows with every call, so the client's string compare sees each change. */
    private String nextMod() {
        lastMod = Math.max(System.currentTimeMillis(), lastMod + 1);
        return MOD.format(Instant.ofEpochMilli(lastMod));
    }

    private static Integer age(String birth) {
        try {
            return birth == null ? null : Period.between(LocalDate.parse(birth), LocalDate.now(ZoneOffset.UTC)).getYears();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "lat,lng" as sent by the client; "0.0,0.0" and junk mean unknown. */
    private static double[] location(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return lat == 0 && lng == 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180 ? null : new double[]{lat, lng};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in metres, null when either point is unknown. */
    private static Long dist(double[] a, double[] b) {
        if (a == null || b == null) return null;
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Collection<?> c) {
        JsonArray a = new JsonArray();
        for (Object x : c) a.add(json(x));
        return a;
    }

    private static JsonElement json(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return arr((Collection<?>) v);
        throw new IllegalArgumentException(String.valueOf(v));
    }
}
