/*
 * Stand-in for the SolvoRa app's backend, which can't be had here. It replaces:
 *  - the backend API index.php (POST, method picked by the field "api", form-encoded or multipart),
 *  - its media files (GET /solvora/, /app/, /media/, /images/, /solvora/admin/ + stored name),
 *  - the SMS gateway (each SMS goes to an outbox: printed, and kept for GET /outbox/sms?to=<number>),
 *  - the push relay (each push goes to an outbox: printed, and kept for GET /outbox/push?to=<number>),
 *  - Google Places nearby search (GET /maps/api/place/nearbysearch/json, from places.json).
 * Everything is kept in memory; uploaded files go to a temp folder. Plain JDK 17 (its own small HTTP/1.1 server on
 * a ServerSocket), no other library.
 *
 * Start: java -cp target/classes backend.SolvoraBackend [port]   (default 18080, on 127.0.0.1)
 * Data folder (messages.json, admin.json, places.json): system property backend.data, default "stubs/backend".
 */
package backend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SolvoraBackend {

    static final String SESSION_INVALID = "User Session is not valid";
    static final int ERROR_PIN_LIMIT = 1001;
    static final int ERROR_PROFILE = 10045;
    static final int SMS_LIMIT = 5;                 // sendsms per number within SMS_WINDOW_MS
    static final long SMS_WINDOW_MS = 60 * 60 * 1000L;
    static final int NEARBY_PAGE_SIZE = 20;
    static final long ONLINE_MS = 5 * 60 * 1000L;   // presence 1 when seen this recently
    static final double EARTH_RADIUS_KM = 6371.0088;
    static final Set<String> AUTH_METHODS = new HashSet<>(Arrays.asList("saveprofile", "getprofile",
            "userinfo", "synccontacts", "updatelocation", "getnearby", "addpost", "editpost", "gettimeline",
            "getcomments", "postcomment", "inviteviasms", "registerpush", "sendpush", "pushmessage",
            "getcampaings", "deleteaccount", "blockuser", "sendfile"));
    static final String[] MEDIA_PREFIXES = {"/solvora/admin/", "/solvora/", "/app/", "/media/", "/images/"};
    // 1x1 PNG written under each picture name the data files mention, so those URLs answer too.
    static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    static final class User {
        long id;
        String number;
        String name = "", img = "", bday = "", lat = "", lng = "", status = "";
        String about = "", likes = "", hates = "", age = "", token = "", osType = "";
        int gender, showLast = 1, showPic = 1, showBd = 1, showNumber = 1, showNearby = 1;
        long lastUpdate, lastSeen;
        final Set<String> blocked = new HashSet<>();
    }

    static final class Post {
        long id, receiverId, time, updated;
        String owner, text, img, lat, lng, type;
    }

    static final class Comment {
        long id, postId, time;
        String owner, text;
    }

    static final class Req {
        final Map<String, String> f = new HashMap<>();
        String fileName;
        byte[] fileData;
        String host;

        String p(String key) {
            String v = f.get(key);
            return v == null ? "" : v.trim();
        }
    }

    private final Path mediaDir;
    private final Map<String, Object> messages;
    private final Map<String, Object> admin;
    private final List<Object> places;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();      // sessionid -> number
    private final Map<String, String> pins = new HashMap<>();          // number -> PIN
    private final Map<String, List<Long>> smsTimes = new HashMap<>();  // number -> sendsms times
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Map<String, Object>> smsOutbox = new ArrayList<>();
    private final List<Map<String, Object>> pushOutbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1, nextPostId = 1, nextCommentId = 1, nextFileNo = 1;
    private int nextNotificationId = 1;
    private final Set<Socket> connections = new HashSet<>();
    private ServerSocket listener;

    public SolvoraBackend(Path dataDir) throws IOException {
        messages = asMap(readData(dataDir.resolve("messages.json")));
        admin = asMap(readData(dataDir.resolve("admin.json")));
        places = asList(asMap(readData(dataDir.resolve("places.json"))).get("places"));
        mediaDir = Files.createTempDirectory("solvora-backend-media");
        List<Object> pictures = new ArrayList<>(messages.values());
        for (Object list : admin.values()) pictures.addAll(asList(list));
        for (Object m : pictures) {
            for (String key : new String[]{"picture", "admin_picture"}) {
                String name = str(m, key);
                if (safeName(name) && !Files.exists(mediaDir.resolve(name))) {
                    Files.write(mediaDir.resolve(name), PLACEHOLDER_PNG);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        SolvoraBackend backend = new SolvoraBackend(Paths.get(System.getProperty("backend.data", "stubs/backend")));
        backend.start("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::deleteMedia));
        System.out.println("SolvoraBackend listening on http://127.0.0.1:" + port + " (media in " + backend.mediaDir + ")");
    }

    public void start(String host, int port) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(host, port));
        new Thread(this::acceptLoop, "SolvoraBackend-accept").start();
    }

    public void stop() throws IOException {
        listener.close();
        synchronized (connections) {
            for (Socket s : connections) s.close();
        }
        deleteMedia();
    }

    private void deleteMedia() {
        try (Stream<Path> files = Files.list(mediaDir)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.deleteIfExists(f);
            Files.deleteIfExists(mediaDir);
        } catch (IOException e) {
            System.err.println("SolvoraBackend: could not delete " + mediaDir + ": " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP
    // A small HTTP/1.1 server rather than com.sun.net.httpserver, which answers 400 to a request line holding
    // a raw '|' such as Volley sends for the Places "types=bank|atm" (HttpURLConnection leaves it unescaped).

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "SolvoraBackend-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        synchronized (connections) {
            connections.add(socket);
        }
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line = readLine(in); line != null; line = readLine(in)) {
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                if (request.length < 2) return;
                Map<String, String> headers = new HashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                byte[] body = readBody(in, headers);
                if (headers.get("host") == null) headers.put("host", "127.0.0.1:" + s.getLocalPort());
                Object[] reply; // status, content type, bytes
                try {
                    reply = route(request[0].toUpperCase(Locale.ROOT), request[1], headers, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = text(500, "Server error: " + e);
                }
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                        || (request.length > 2 && request[2].equals("HTTP/1.0"));
                byte[] bytes = (byte[]) reply[2];
                String reason = reply[0].equals(200) ? " OK" : reply[0].equals(404) ? " Not Found" : " Internal Server Error";
                out.write(("HTTP/1.1 " + reply[0] + reason + "\r\nContent-Type: " + reply[1]
                        + "\r\nContent-Length: " + bytes.length + (close ? "\r\nConnection: close" : "") + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                if (!request[0].equalsIgnoreCase("HEAD")) out.write(bytes);
                out.flush();
                if (close) return;
            }
        } catch (IOException e) {
            // client went away
        } finally {
            synchronized (connections) {
                connections.remove(socket);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                // trailers
            }
            return body.toByteArray();
        }
        return in.readNBytes((int) parseLong(headers.getOrDefault("content-length", "0"), 0));
    }

    private Object[] route(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        if (target.matches("(?i)https?://.*")) target = target.replaceFirst("(?i)https?://[^/]*", "");
        int qm = target.indexOf('?');
        String path = URLDecoder.decode((qm < 0 ? target : target.substring(0, qm)).replace("+", "%2B"), StandardCharsets.UTF_8);
        if (method.equals("POST")) {
            Req r = new Req();
            r.host = headers.get("host");
            String type = headers.getOrDefault("content-type", "");
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b.find()) {
                parseMultipart(body, b.group(1), r);
            } else {
                r.f.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            Object reply;
            synchronized (this) {
                reply = api(r);
            }
            return reply instanceof String ? text(200, (String) reply) : json(reply);
        }
        Map<String, String> q = parseForm(qm < 0 ? null : target.substring(qm + 1));
        if (path.equals("/outbox/sms") || path.equals("/outbox/push")) {
            String to = norm(q.get("to"));
            List<Object> out = new ArrayList<>();
            synchronized (this) {
                for (Map<String, Object> m : path.equals("/outbox/sms") ? smsOutbox : pushOutbox) {
                    if (to.isEmpty() || to.equals(m.get("to"))) out.add(m);
                }
            }
            return json(out);
        }
        if (path.equals("/maps/api/place/nearbysearch/json")) return json(nearbyPlaces(q));
        if (path.endsWith("index.php")) return text(200, "Invalid Request");
        for (String prefix : MEDIA_PREFIXES) {
            if (path.startsWith(prefix)) {
                String name = path.substring(prefix.length());
                if (safeName(name) && Files.isRegularFile(mediaDir.resolve(name))) {
                    return new Object[]{200, contentType(name), Files.readAllBytes(mediaDir.resolve(name))};
                }
                break;
            }
        }
        return text(404, "Not Found");
    }

    private static Object[] json(Object value) {
        return new Object[]{200, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8)};
    }

    private static Object[] text(int status, String text) {
        return new Object[]{status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)};
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Parts as okhttp's MultipartBuilder writes them; the part with a filename is the file. */
    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePat = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Pattern filePat = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary line
            int next = indexOf(body, delim, start);
            int hEnd = indexOf(body, headEnd, start);
            if (next < 0 || hEnd < 0 || hEnd > next) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
            String name = null, fileName = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                String value = line.substring(line.indexOf(':') + 1);
                Matcher n = namePat.matcher(value);
                if (n.find()) name = n.group(1);
                Matcher fn = filePat.matcher(value);
                if (fn.find()) fileName = fn.group(1);
            }
            if (fileName != null) {
                r.fileName = fileName;
                r.fileData = content;
            } else if (name != null) {
                r.f.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (a[i + j] != p[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- API

    private Object api(Req r) throws IOException {
        String api = r.p("api");
        switch (api) {
            case "sendsms": return sendSms(r);
            case "verifysms": return verifySms(r);
            case "login": return login(r);
            default: break;
        }
        if (!AUTH_METHODS.contains(api)) return "Invalid Request";
        String number = sessions.get(r.p("sessionid"));
        User me = number == null ? null : users.get(number);
        if (me == null) return fail(1, SESSION_INVALID);
        me.lastSeen = System.currentTimeMillis();
        switch (api) {
            case "saveprofile": return saveProfile(me, r);
            case "getprofile": return getProfile(r);
            case "userinfo": return ok("userinfo", profilesOf(r.p("phonenumbers"), null));
            case "synccontacts": return ok("userinfo", profilesOf(r.p("contacts"), me));
            case "updatelocation": return updateLocation(me, r);
            case "getnearby": return getNearby(me, r);
            case "addpost":
            case "editpost": return savePost(me, r, api);
            case "gettimeline": return getTimeline(me, r);
            case "getcomments": return getComments(r);
            case "postcomment": return postComment(me, r);
            case "inviteviasms": return invite(me, r);
            case "registerpush": return registerPush(me, r);
            case "sendpush": return sendPush(me, r);
            case "pushmessage": return pushMessage(me, r);
            case "getcampaings": return getCampaigns(r);
            case "deleteaccount": return deleteAccount(me);
            case "blockuser": return blockUser(me, r);
            case "sendfile": return sendFile(r);
            default: return "Invalid Request";
        }
    }

    private Object sendSms(Req r) {
        String number = norm(r.p("username"));
        if (number.length() < 8) return fail(2, "Invalid phone number");
        long now = System.currentTimeMillis();
        List<Long> times = smsTimes.computeIfAbsent(number, k -> new ArrayList<>());
        times.removeIf(t -> now - t > SMS_WINDOW_MS);
        if (times.size() >= SMS_LIMIT) {
            return fail(ERROR_PIN_LIMIT, "Too many PIN requests for " + number + ". Please try again later.");
        }
        times.add(now);
        String pin = pins.computeIfAbsent(number, k -> String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
        sms(number, "Your SolvoRa verification code is " + pin);
        Map<String, Object> reply = ok("isAlreadyUser", users.containsKey(number));
        reply.put("errorDescription", "Your PIN has been sent by SMS to " + number);
        return reply;
    }

    private Object verifySms(Req r) {
        String number = norm(r.p("username"));
        String pin = pins.get(number);
        if (pin == null || !pin.equals(r.p("pin"))) return fail(3, "Invalid PIN");
        boolean already = users.containsKey(number);
        User u = already ? users.get(number) : newUser(number);
        Map<String, Object> reply = ok("sessionid", newSession(u));
        reply.put("profile", profile(u));
        String key = already ? "ru_message" : "nu_message";
        reply.put(key, messages.getOrDefault(key, new LinkedHashMap<>()));
        return reply;
    }

    private Object login(Req r) {
        String number = norm(r.p("username"));
        String pin = pins.get(number);
        if (pin == null || !pin.equals(r.p("pin"))) return fail(2, "Invalid phone number or PIN");
        User u = users.containsKey(number) ? users.get(number) : newUser(number);
        Map<String, Object> userObject = profile(u);
        userObject.put("sessionid", newSession(u));
        return ok("User_Object", userObject);
    }

    private Object saveProfile(User me, Req r) throws IOException {
        Map<String, String> f = r.f;
        if (f.containsKey("name") && (r.p("name").isEmpty() || r.p("name").length() > 50)) {
            return fail(ERROR_PROFILE, "Please enter a name of 1 to 50 characters");
        }
        if (f.containsKey("gender") && !r.p("gender").matches("[01]")) {
            return fail(ERROR_PROFILE, "Please select male or female");
        }
        for (String flag : new String[]{"show_last", "show_profile_pic", "show_my_bd", "show_my_number", "show_nearby"}) {
            if (f.containsKey(flag) && !r.p(flag).matches("[01]")) return fail(ERROR_PROFILE, "Invalid value for " + flag);
        }
        if (f.containsKey("name")) me.name = r.p("name");
        if (f.containsKey("bday")) me.bday = r.p("bday");
        if (f.containsKey("gender")) me.gender = Integer.parseInt(r.p("gender"));
        if (f.containsKey("status")) me.status = r.p("status");
        if (f.containsKey("user_status")) me.status = r.p("user_status");
        if (f.containsKey("about")) me.about = r.p("about");
        if (f.containsKey("likes")) me.likes = r.p("likes");
        if (f.containsKey("hates")) me.hates = r.p("hates");
        if (f.containsKey("age")) me.age = r.p("age");
        if (f.containsKey("show_last")) me.showLast = Integer.parseInt(r.p("show_last"));
        if (f.containsKey("show_profile_pic")) me.showPic = Integer.parseInt(r.p("show_profile_pic"));
        if (f.containsKey("show_my_bd")) me.showBd = Integer.parseInt(r.p("show_my_bd"));
        if (f.containsKey("show_my_number")) me.showNumber = Integer.parseInt(r.p("show_my_number"));
        if (f.containsKey("show_nearby")) me.showNearby = Integer.parseInt(r.p("show_nearby"));
        if (r.fileData != null) me.img = store(r);
        me.lastUpdate = System.currentTimeMillis();
        Map<String, Object> reply = ok("notification_id", nextNotificationId++);
        reply.putAll(profile(me));
        return reply;
    }

    private Object getProfile(Req r) {
        User u = users.get(norm(r.p("friend_username").contains(",") ? "" : r.p("friend_username")));
        if (u == null) return fail(2, "User not found");
        Map<String, Object> reply = ok(null, null);
        reply.putAll(profile(u));
        return reply;
    }

    /** Profiles of the registered users among a comma list of numbers (without {@code except}). */
    private List<Object> profilesOf(String list, User except) {
        List<Object> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String part : list.split(",")) {
            User u = users.get(norm(part));
            if (u != null && u != except && seen.add(u.number)) out.add(profile(u));
        }
        return out;
    }

    private Object updateLocation(User me, Req r) {
        if (parseDouble(r.p("lat")) == null || parseDouble(r.p("long")) == null) {
            return fail(2, "Invalid location");
        }
        me.lat = r.p("lat");
        me.lng = r.p("long");
        return ok(null, null);
    }

    private Object getNearby(User me, Req r) {
        if (parseDouble(r.p("lat")) != null && parseDouble(r.p("long")) != null) {
            me.lat = r.p("lat");
            me.lng = r.p("long");
        }
        Double lat = parseDouble(me.lat), lng = parseDouble(me.lng);
        if (lat == null || lng == null) return fail(2, "Your location is not known yet");
        List<Object[]> found = new ArrayList<>();
        for (User u : users.values()) {
            Double la = parseDouble(u.lat), lo = parseDouble(u.lng);
            if (u == me || u.showNearby == 0 || la == null || lo == null) continue;
            if (u.blocked.contains(me.number) || me.blocked.contains(u.number)) continue;
            found.add(new Object[]{u, km(lat, lng, la, lo)});
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        int page = Math.max(0, parseInt(r.p("page_number"), 0));
        List<Object> nearby = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = page * NEARBY_PAGE_SIZE; i < Math.min(found.size(), (page + 1) * NEARBY_PAGE_SIZE); i++) {
            User u = (User) found.get(i)[0];
            nearby.add(map("username", u.number, "name", u.name, "presence", now - u.lastSeen < ONLINE_MS ? 1 : 0,
                    "img", u.img, "distance", String.format(Locale.US, "%.2f", (Double) found.get(i)[1]),
                    "gender", u.gender));
        }
        return ok("nearby", nearby);
    }

    private Object savePost(User me, Req r, String api) throws IOException {
        Post p;
        if (api.equals("editpost")) {
            p = posts.get((long) parseInt(r.p("post_id"), -1));
            if (p == null || !p.owner.equals(me.number)) return fail(2, "Post not found");
        } else {
            p = new Post();
            p.img = "";
        }
        if (r.p("text").isEmpty() && r.fileData == null && p.img.isEmpty()) return fail(2, "Post cannot be empty");
        long now = System.currentTimeMillis() / 1000;
        if (p.id == 0) {
            p.id = nextPostId++;
            p.owner = me.number;
            p.time = now;
            posts.put(p.id, p);
        }
        p.text = r.p("text");
        p.lat = r.p("lat");
        p.lng = r.p("long");
        p.type = r.p("post_type").isEmpty() ? "public" : r.p("post_type");
        User receiver = users.get(norm(r.p("receiver_id")));
        p.receiverId = receiver != null ? receiver.id : me.id;
        if (r.fileData != null) p.img = store(r);
        p.updated = now;
        Map<String, Object> reply = ok("tag", api);
        reply.put("post_object", post(p));
        return reply;
    }

    private Object getTimeline(User me, Req r) {
        String owner = r.p("username_friend").isEmpty() ? me.number : norm(r.p("username_friend"));
        List<Object> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.owner.equals(owner)) list.add(post(p));
        }
        Collections.reverse(list); // newest first
        return ok("post_object", list);
    }

    private Object getComments(Req r) {
        Post p = posts.get((long) parseInt(r.p("postid"), -1));
        if (p == null) return fail(2, "No post found");
        List<Object> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.postId != p.id) continue;
            User u = users.get(c.owner);
            list.add(0, map("id", c.id, "post_id", c.postId, "username", c.owner, "name", u == null ? "" : u.name,
                    "picture", u == null ? "" : u.img, "comment_text", c.text, "timestamp", c.time));
        }
        return ok("post_object", list); // newest first; CommentsActivity reverses it
    }

    private Object postComment(User me, Req r) {
        Post p = posts.get((long) parseInt(r.p("postid"), -1));
        if (p == null) return fail(2, "No post found");
        if (r.p("comment").isEmpty()) return fail(2, "Comment cannot be empty");
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.postId = p.id;
        c.owner = me.number;
        c.text = r.p("comment");
        c.time = System.currentTimeMillis() / 1000;
        comments.add(c);
        return ok("post_object", post(p));
    }

    private Object invite(User me, Req r) {
        int sent = 0;
        for (String part : r.p("phonenumbers").split(",")) {
            String to = norm(part);
            if (to.length() < 8) continue;
            sms(to, (me.name.isEmpty() ? me.number : me.name) + " invites you to SolvoRa, a free messenger. Sign up with your number " + to + ".");
            sent++;
        }
        return sent > 0 ? ok("invited", sent) : fail(2, "No valid phone number to invite");
    }

    private Object registerPush(User me, Req r) {
        if (r.p("token").isEmpty()) return fail(2, "Push token missing");
        me.token = r.p("token");
        me.osType = r.p("ostype");
        return ok(null, null);
    }

    private Object sendPush(User me, Req r) {
        User to = users.get(norm(r.p("friendid")));
        if (to == null) return fail(2, "User not found");
        if (!to.blocked.contains(me.number)) {
            String type = r.p("pushtype").isEmpty() ? "1011" : r.p("pushtype");
            push(to.number, map("type", type, "from", me.number, "name", me.name, "message", r.f.getOrDefault("message", "")));
        }
        return ok(null, null);
    }

    private Object pushMessage(User me, Req r) {
        User to = users.get(norm(r.p("usertosend")));
        if (to == null) return fail(2, "User not found");
        if (!to.blocked.contains(me.number)) {
            push(to.number, map("type", "1001", "from", me.number, "message", r.f.getOrDefault("message", "")));
        }
        return ok(null, null);
    }

    private Object getCampaigns(Req r) {
        int adminId = parseInt(r.p("admin_id"), 1);
        long last = parseLong(r.p("lastHitTime"), 0);
        long now = System.currentTimeMillis() / 1000;
        List<Object> list = new ArrayList<>();
        for (Object m : asList(admin.get(String.valueOf(adminId)))) {
            long time = (long) num(m, "time");
            if (time > last && time <= now) {
                list.add(map("message", str(m, "message"), "picture", str(m, "picture"), "name", str(m, "name"),
                        "admin_picture", str(m, "admin_picture")));
            }
        }
        Map<String, Object> reply = ok("admin_id", adminId);
        reply.put("lastHitTime", (int) now);
        reply.put("messages", list);
        return reply;
    }

    private Object deleteAccount(User me) {
        users.remove(me.number);
        sessions.values().removeIf(me.number::equals);
        pins.remove(me.number);
        posts.values().removeIf(p -> p.owner.equals(me.number));
        comments.removeIf(c -> c.owner.equals(me.number) || !posts.containsKey(c.postId));
        return ok(null, null);
    }

    private Object blockUser(User me, Req r) {
        String friend = norm(r.p("friendid"));
        if (friend.isEmpty()) return fail(2, "Invalid friend");
        if (r.p("status").equals("0")) me.blocked.remove(friend);
        else me.blocked.add(friend);
        return ok("status", me.blocked.contains(friend) ? 1 : 0);
    }

    private Object sendFile(Req r) throws IOException {
        if (r.fileData == null) return fail(2, "No file received");
        return ok("picture", "http://" + r.host + "/media/" + store(r));
    }

    // ---------------------------------------------------------------- Places

    private Object nearbyPlaces(Map<String, String> q) {
        // The request's key parameter is never read, so any key or none gets results here, unlike
        // Google's Nearby Search, which answers REQUEST_DENIED without a valid key.
        String[] loc = q.getOrDefault("location", "").split(",");
        Double lat = loc.length == 2 ? parseDouble(loc[0]) : null;
        Double lng = loc.length == 2 ? parseDouble(loc[1]) : null;
        if (lat == null || lng == null) return map("status", "INVALID_REQUEST", "results", new ArrayList<>());
        // A missing or unparsable radius falls back to 50000 m here, while Google's Nearby Search
        // requires radius unless rankby=distance is given.
        double radiusKm = Math.min(50000, parseLong(q.get("radius"), 50000)) / 1000.0;
        String typeList = q.getOrDefault("types", q.getOrDefault("type", ""));
        Set<String> types = new HashSet<>();
        for (String t : typeList.split("\\|")) if (!t.trim().isEmpty()) types.add(t.trim());
        List<Object[]> found = new ArrayList<>();
        for (Object p : places) {
            boolean typeOk = types.isEmpty();
            for (Object t : asList(((Map<?, ?>) p).get("types"))) typeOk |= types.contains(String.valueOf(t));
            double d = km(lat, lng, num(p, "lat"), num(p, "lng"));
            if (typeOk && d <= radiusKm) found.add(new Object[]{p, d});
        }
        // Results are always ordered nearest first, and a rankby parameter is ignored, whereas
        // Google ranks by prominence unless rankby=distance is asked for.
        found.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        List<Object> results = new ArrayList<>();
        // Every match goes back in one response with no next_page_token, unlike Google, which
        // returns at most 20 results per page. Each result holds only name, geometry.location and
        // types, where Google's also carry fields such as place_id and vicinity.
        for (Object[] f : found) {
            Object p = f[0];
            results.add(map("name", str(p, "name"), "geometry", map("location", map("lat", num(p, "lat"), "lng", num(p, "lng"))),
                    "types", asList(((Map<?, ?>) p).get("types"))));
        }
        return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    // ---------------------------------------------------------------- helpers

    private User newUser(String number) {
        User u = new User();
        u.id = nextUserId++;
        u.number = number;
        u.lastUpdate = u.lastSeen = System.currentTimeMillis();
        users.put(number, u);
        return u;
    }

    private String newSession(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        sessions.put(sb.toString(), u.number);
        u.lastSeen = System.currentTimeMillis();
        return sb.toString();
    }

    /** The profile fields Methods.ParseProfileResponse and LeshyParser read. */
    private static Map<String, Object> profile(User u) {
        return map("id", u.id, "username", u.number, "name", u.name, "img", u.img, "picture", u.img,
                "gender", u.gender, "bday", u.bday, "latitude", u.lat, "longitude", u.lng, "user_status", u.status,
                "about", u.about, "likes", u.likes, "hates", u.hates, "age", u.age,
                "show_last", u.showLast, "show_profile_pic", u.showPic, "show_my_bd", u.showBd,
                "show_my_number", u.showNumber, "show_nearby", u.showNearby, "last_update_time", u.lastUpdate);
    }

    /** A post with both spellings: longitude/update_time (parseForPost) and longititude/updated_time (parsePosts). */
    private Map<String, Object> post(Post p) {
        User u = users.get(p.owner);
        int count = 0;
        for (Comment c : comments) if (c.postId == p.id) count++;
        return map("id", p.id, "user_id", u == null ? 0 : u.id, "username", p.owner, "name", u == null ? "" : u.name,
                "picture", u == null ? "" : u.img, "post_text", p.text, "post_img", p.img, "comment_count", count,
                "latitude", p.lat, "longitude", p.lng, "longititude", p.lng, "timestamp", p.time,
                "update_time", p.updated, "updated_time", p.updated, "flag", 0, "post_type", p.type,
                "receiver_id", p.receiverId);
    }

    private String store(Req r) throws IOException {
        String original = r.fileName == null ? "" : r.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = System.currentTimeMillis() + "_" + (nextFileNo++) + "_" + (original.isEmpty() ? "file" : original);
        Files.write(mediaDir.resolve(name), r.fileData);
        return name;
    }

    private void sms(String to, String text) {
        smsOutbox.add(map("to", to, "text", text));
        System.out.println("SMS to " + to + ": " + text);
        System.out.flush();
    }

    private void push(String to, Map<String, Object> notification) {
        String text = toJson(notification);
        pushOutbox.add(map("to", to, "data", map("notification", text)));
        System.out.println("PUSH to " + to + ": " + text);
        System.out.flush();
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> m = map("success", 1, "errorCode", 0);
        if (key != null) m.put(key, value);
        return m;
    }

    private static Map<String, Object> fail(int code, String description) {
        return map("success", 0, "errorCode", code, "errorDescription", description);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** "+" and the digits; anything after '@' (a JID's domain) is dropped. "" when there are no digits. */
    static String norm(String s) {
        if (s == null) return "";
        int at = s.indexOf('@');
        String digits = (at >= 0 ? s.substring(0, at) : s).replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static Double parseDouble(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int parseInt(String s, int dflt) {
        return (int) parseLong(s, dflt);
    }

    static long parseLong(String s, long dflt) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static boolean safeName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- JSON

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null || (o instanceof Double && !Double.isFinite((Double) o))) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object item : (Collection<?>) o) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    private static Object readData(Path file) throws IOException {
        if (!Files.exists(file)) {
            System.err.println("SolvoraBackend: no " + file.toAbsolutePath() + ", using empty data");
            return null;
        }
        return new JsonReader(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).read();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Object m, String key) {
        Object v = m instanceof Map ? ((Map<?, ?>) m).get(key) : null;
        return v == null ? "" : String.valueOf(v);
    }

    static double num(Object m, String key) {
        Object v = m instanceof Map ? ((Map<?, ?>) m).get(key) : null;
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    /** Reads the data files: objects, arrays, strings, numbers (Long or Double), true/false/null. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object v = value();
            ws();
            if (i != s.length()) throw error("trailing text");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek('}')) return m;
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (peek(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected '" + c + "'");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            expect('"');
            return sb.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw error("expected '" + c + "'");
            i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }
    }
}
