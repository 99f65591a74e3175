// Stand-in for the servers the app calls, which can't be had here: a small working replacement
// of https://api.renvetia.com (with a sign-in stand-in and the image upload store),
// https://devicereg.vendor.example, https://reflector.vendor.example,
// https://www.vendor.example/marketo/submit and the cloud slicer at http://cloudslicer.example. It
// keeps its state in memory, seeded with a few users, things, makes, collections and images made
// in code, and listens on this machine's loopback, ports 443 (TLS, with the key pair the build
// makes) and 80. stubs/hosts maps the names here.
package com.renvetia.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final String API = "https://api.renvetia.com";
    private static final String WEB = "https://www.renvetia.com";

    private static StubServer running;

    private HttpsServer https;
    private HttpServer http;
    private State state;

    /**
     * Starts the server once per class loader (a second call returns the running one), seeded
     * afresh. The key store is a JKS file with password "changeit"; its path comes from the
     * system property stubserver.keystore, else target/stub-server.jks.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer server = new StubServer();
            server.reset();
            server.listen(System.getProperty("stubserver.keystore", "target/stub-server.jks"));
            running = server;
        }
        return running;
    }

    /** Throws away everything that calls changed and seeds the state again. */
    public synchronized void reset() throws IOException {
        state = new State();
    }

    private void listen(String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(2));
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** A user's token, as the sign-in stand-in hands it out; for tests that sign in in code. */
    public synchronized String signIn(String username, String password) {
        User user = state.userByLogin(username);
        return user != null && user.password.equals(password) ? state.newToken(user) : null;
    }

    // ---------------------------------------------------------------------------------------
    // Model

    static class Image {
        long id;
        byte[] bytes;
    }

    static class User {
        long id;
        String name, password, email, firstName, lastName, location, bio;
        Long avatar, cover;
        Set<Long> followers = new LinkedHashSet<>();
        List<Long> downloads = new ArrayList<>();
        List<Long> libraryThings = new ArrayList<>();
        List<Map<String, String>> devices = new ArrayList<>();
    }

    static class Thing {
        long id;
        Long parentId; // set for a make (copy)
        String name, description, instructions, details, license;
        long ownerId;
        Date added;
        boolean featured;
        List<Long> images = new ArrayList<>(); // kept in rank order
        Map<Long, Integer> ranks = new HashMap<>();
        Long featuredImage;
        Set<Long> likes = new LinkedHashSet<>();
        List<Map<String, Object>> files = new ArrayList<>();

        /** A new image goes last: its rank follows the highest one. */
        void addImage(long imageId) {
            int rank = 1;
            for (int r : ranks.values()) {
                rank = Math.max(rank, r + 1);
            }
            ranks.put(imageId, rank);
            images.add(imageId);
        }
    }

    static class Collection {
        long id;
        String name, description;
        long ownerId;
        Date added;
        List<Long> things = new ArrayList<>();
    }

    static class Event {
        long id;
        int type;
        Date time;
        long actorId;
        String message;
        JsonObject target;
    }

    static class Layout {
        long id;
        long thingId, fileId;
        int printerId;
        String printData, status = "new", slice;
        Date added;
    }

    static class CloudSlice {
        long id;
        int progress;
        boolean failed;
        String slice;
    }

    static class Upload {
        String kind;
        long targetId, userId;
        byte[] bytes;
    }

    static final int LIKE = 6, MAKE = 5, PUBLISH = 4, COLLECT = 8, FOLLOW = 11, UPDATE = 13;

    /** Everything the servers hold. */
    class State {
        long nextId = 100;
        Map<Long, Image> images = new HashMap<>();
        Map<Long, User> users = new LinkedHashMap<>();
        Map<Long, Thing> things = new LinkedHashMap<>();
        Map<Long, Collection> collections = new LinkedHashMap<>();
        Map<Long, Layout> layouts = new LinkedHashMap<>();
        Map<Long, CloudSlice> cloudSlices = new HashMap<>();
        List<Event> events = new ArrayList<>();
        Map<String, Long> tokens = new HashMap<>();
        Map<String, Upload> uploads = new HashMap<>();
        Map<String, Map<String, JsonObject>> reflector = new HashMap<>(); // serial -> printer, users
        Map<String, Set<String>> reflectorUsers = new HashMap<>();
        Map<String, String> newsletter = new LinkedHashMap<>();
        long clock = 1714557600000L; // 2024-05-01T10:00:00Z, one hour a seeded step

        State() throws IOException {
            User ada = user("ada", "ada-secret-1", "ada@example.com", "Ada", "Lovelace", "London", "Designs gears.", 0xE57373);
            User bob = user("bob", "bob-secret-1", "bob@example.com", "Bob", "Builder", "Berlin", "Prints everything.", 0x64B5F6);
            User cy = user("cy", "cy-secret-1", "cy@example.com", "Cy", "Young", "Boston", "Likes robots.", 0x81C784);
            ada.cover = image(0x5C7A99, 320, 120);
            Thing gear = thing(ada, "Gear Set", "Interlocking gears.", 0xFFB74D, true);
            Thing box = thing(ada, "Hinged Box", "A box with a printed hinge.", 0xBA68C8, false);
            Thing robot = thing(bob, "Tiny Robot", "A poseable robot.", 0x4DB6AC, true);
            Thing vase = thing(bob, "Spiral Vase", "Vase mode spiral.", 0xF06292, false);
            Thing hook = thing(cy, "Wall Hook", "Strong wall hook.", 0x90A4AE, false);
            for (Thing t : new Thing[] {gear, box, robot, vase, hook}) {
                event(t.ownerId, PUBLISH, t, "published");
            }
            Thing make = make(bob, gear, "Printed in PLA.", 0xFFCC80);
            make(cy, robot, "My robot.", 0x80CBC4);
            bob.followers.add(ada.id);
            ada.followers.add(bob.id);
            collect(collection(ada, "Favorites", "Best of"), robot);
            collection(ada, "To Print", "Next up");
            collect(collection(bob, "Gadgets", ""), gear);
            like(bob, gear);
            like(cy, gear);
            like(ada, make);
            ada.downloads.add(robot.id);
            ada.downloads.add(vase.id);
            ada.libraryThings.add(robot.id);
            ada.libraryThings.add(hook.id);
            for (Thing t : things.values()) {
                if (t.parentId == null) {
                    Map<String, Object> file = new LinkedHashMap<>();
                    file.put("id", nextId++);
                    file.put("name", t.name.toLowerCase(Locale.US).replace(' ', '_') + ".stl");
                    t.files.add(file);
                }
            }
            Map<String, String> device = new HashMap<>();
            device.put("type", "replicator");
            device.put("name", "Ada's Printer");
            device.put("iserial_no", "SN-ADA-1");
            ada.devices.add(device);
            JsonObject printer = new JsonObject();
            printer.addProperty("printer_id", "SN-ADA-1");
            printer.addProperty("name", "Ada's Printer");
            printer.addProperty("type", "replicator");
            reflector.put("SN-ADA-1", Collections.singletonMap("printer", printer));
            reflectorUsers.put("SN-ADA-1", new LinkedHashSet<>(Collections.singletonList("ada")));
            JsonObject stray = new JsonObject();
            stray.addProperty("printer_id", "SN-STRAY");
            stray.addProperty("name", "Old Printer");
            stray.addProperty("type", "replicator");
            reflector.put("SN-STRAY", Collections.singletonMap("printer", stray));
            reflectorUsers.put("SN-STRAY", new LinkedHashSet<>(Collections.singletonList("ada")));
        }

        Date tick() {
            clock += 3600_000L;
            return new Date(clock);
        }

        Long image(int rgb, int w, int h) throws IOException {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return storeImage(out.toByteArray());
        }

        long storeImage(byte[] bytes) {
            Image image = new Image();
            image.id = nextId++;
            image.bytes = bytes;
            images.put(image.id, image);
            return image.id;
        }

        User user(String name, String password, String email, String first, String last, String location, String bio, int rgb) throws IOException {
            User u = new User();
            u.id = nextId++;
            u.name = name;
            u.password = password;
            u.email = email;
            u.firstName = first;
            u.lastName = last;
            u.location = location;
            u.bio = bio;
            u.avatar = rgb == 0 ? null : image(rgb, 64, 64);
            users.put(u.id, u);
            return u;
        }

        Thing thing(User owner, String name, String description, int rgb, boolean featured) throws IOException {
            Thing t = new Thing();
            t.id = nextId++;
            t.name = name;
            t.ownerId = owner.id;
            t.description = description;
            t.instructions = "Print " + name + " at 0.2 mm.";
            t.details = "Designed by " + owner.name + ".";
            t.license = "Creative Commons - Attribution";
            t.added = tick();
            t.featured = featured;
            t.featuredImage = image(rgb, 200, 150);
            t.addImage(t.featuredImage);
            things.put(t.id, t);
            return t;
        }

        Thing make(User maker, Thing parent, String description, int rgb) throws IOException {
            Thing m = new Thing();
            m.id = nextId++;
            m.parentId = parent.id;
            m.name = parent.name;
            m.ownerId = maker.id;
            m.description = description;
            m.added = tick();
            if (rgb != 0) {
                m.featuredImage = image(rgb, 200, 150);
                m.addImage(m.featuredImage);
            }
            things.put(m.id, m);
            event(maker.id, MAKE, m, "made");
            return m;
        }

        Collection collection(User owner, String name, String description) {
            Collection c = new Collection();
            c.id = nextId++;
            c.name = name;
            c.description = description;
            c.ownerId = owner.id;
            c.added = tick();
            collections.put(c.id, c);
            return c;
        }

        void collect(Collection c, Thing t) {
            if (!c.things.contains(t.id)) {
                c.things.add(t.id);
                event(c.ownerId, COLLECT, t, "collected");
            }
        }

        void like(User u, Thing t) {
            if (t.likes.add(u.id)) {
                event(u.id, LIKE, t, "liked");
            }
        }

        void event(long actorId, int type, Object target, String verb) {
            Event e = new Event();
            e.id = nextId++;
            e.type = type;
            e.time = tick();
            e.actorId = actorId;
            User actor = users.get(actorId);
            String actorLink = "<a href=\"" + WEB + "/" + actor.name + "\">" + actor.name + "</a>";
            JsonObject t = new JsonObject();
            if (target instanceof Thing) {
                Thing thing = (Thing) target;
                String kind = thing.parentId == null ? "thing" : "make";
                e.message = actorLink + " " + verb + " <a href=\"" + WEB + "/" + kind + ":" + thing.id + "\">" + thing.name + "</a>";
                t.addProperty(thing.parentId == null ? "things_url" : "makes_url",
                        API + (thing.parentId == null ? "/things/" : "/makes/") + thing.id);
                t.addProperty("thumbnail", imageUrl(thing.featuredImage));
                t.add("default_image", imageJson(thing.featuredImage));
            } else {
                User user = (User) target;
                e.message = actorLink + " " + verb + " <a href=\"" + WEB + "/" + user.name + "\">" + user.name + "</a>";
                t.addProperty("users_url", API + "/users/" + user.name);
                t.addProperty("thumbnail", imageUrl(user.avatar));
            }
            e.target = t;
            events.add(e);
        }

        User userByName(String name) {
            for (User u : users.values()) {
                if (u.name.equalsIgnoreCase(name)) {
                    return u;
                }
            }
            return null;
        }

        User userByLogin(String login) {
            for (User u : users.values()) {
                if (u.name.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login)) {
                    return u;
                }
            }
            return null;
        }

        String newToken(User user) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.id);
            return token;
        }
    }

    // ---------------------------------------------------------------------------------------
    // JSON

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String imageUrl(Long imageId) {
        return imageId == null ? null : API + "/img/" + imageId + ".png";
    }

    private static JsonElement imageJson(Long imageId) {
        if (imageId == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", imageId);
        o.addProperty("url", imageUrl(imageId));
        JsonArray sizes = new JsonArray();
        for (String[] ts : new String[][] {{"preview", "featured"}, {"thumb", "large"}, {"thumb", "medium"}}) {
            JsonObject size = new JsonObject();
            size.addProperty("type", ts[0]);
            size.addProperty("size", ts[1]);
            size.addProperty("url", imageUrl(imageId));
            sizes.add(size);
        }
        o.add("sizes", sizes);
        return o;
    }

    private JsonObject userJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("full_name", ((u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName)).trim());
        o.addProperty("location", u.location);
        o.addProperty("bio", u.bio);
        o.addProperty("thumbnail", imageUrl(u.avatar));
        o.add("cover_image", imageJson(u.cover));
        o.addProperty("is_following", viewer != null && u.followers.contains(viewer.id));
        if (viewer != null && viewer.id == u.id) {
            o.addProperty("email", u.email);
        }
        return o;
    }

    private boolean isCollectedBy(Thing t, User viewer) {
        for (Collection c : state.collections.values()) {
            if (viewer != null && c.ownerId == viewer.id && c.things.contains(t.id)) {
                return true;
            }
        }
        return false;
    }

    private int collectCount(Thing t) {
        int count = 0;
        for (Collection c : state.collections.values()) {
            if (c.things.contains(t.id)) {
                count++;
            }
        }
        return count;
    }

    private JsonObject thingJson(Thing t, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("thumbnail", imageUrl(t.featuredImage));
        o.addProperty("added", date(t.added));
        o.add("default_image", imageJson(t.featuredImage));
        o.addProperty("like_count", t.likes.size());
        o.addProperty("is_liked", viewer != null && t.likes.contains(viewer.id) ? 1 : 0);
        o.addProperty("collect_count", collectCount(t));
        o.addProperty("is_collected", isCollectedBy(t, viewer) ? 1 : 0);
        o.addProperty("description", t.description);
        o.addProperty("description_html", t.description == null ? null : "<p>" + t.description + "</p>");
        User owner = state.users.get(t.ownerId);
        if (t.parentId == null) {
            o.addProperty("public_url", WEB + "/thing:" + t.id);
            o.add("creator", userJson(owner, viewer));
            o.addProperty("instructions", t.instructions);
            o.addProperty("instructions_html", t.instructions == null ? null : "<p>" + t.instructions + "</p>");
            o.addProperty("details", t.details);
            o.addProperty("license", t.license);
        } else {
            o.addProperty("public_url", WEB + "/make:" + t.id);
            o.add("maker", userJson(owner, viewer));
            o.add("thing", thingJson(state.things.get(t.parentId), viewer));
        }
        return o;
    }

    private JsonObject collectionJson(Collection c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("description", c.description);
        o.addProperty("count", c.things.size());
        o.add("creator", userJson(state.users.get(c.ownerId), viewer));
        o.addProperty("added", date(c.added));
        String[] keys = {"thumbnail", "thumbnail_1", "thumbnail_2", "thumbnail_3"};
        for (int i = 0; i < keys.length && i < c.things.size(); i++) {
            o.addProperty(keys[i], imageUrl(state.things.get(c.things.get(i)).featuredImage));
        }
        return o;
    }

    private JsonObject layoutJson(Layout l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("name", state.things.get(l.thingId).name);
        o.addProperty("printer_id", l.printerId);
        o.addProperty("object_file_id", l.fileId);
        o.addProperty("print_data", l.printData);
        o.addProperty("status", l.status);
        o.addProperty("added", date(l.added));
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", "ok");
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    /** One request: its parts, and the reply being built. */
    static class Call {
        HttpExchange exchange;
        String host, method, path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        User user;
        boolean tokenGiven;
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();

        String form(String name) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                byte[] part = multipart(type).get(name);
                return part == null ? null : new String(part, StandardCharsets.UTF_8);
            }
            return parseQuery(new String(body, StandardCharsets.UTF_8)).get(name);
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        Map<String, byte[]> multipart(String contentType) {
            Map<String, byte[]> parts = new HashMap<>();
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, b, 0);
            while (pos >= 0) {
                int headerStart = pos + b.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(body, b, headerStart);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (m.find()) {
                    int start = headerEnd + 4;
                    int end = next - 2; // the CRLF before the boundary
                    byte[] value = new byte[Math.max(0, end - start)];
                    System.arraycopy(body, start, value, 0, value.length);
                    parts.put(m.group(1), value);
                }
                pos = next;
            }
            return parts;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }

    /** Thrown to answer with a status and an error body. */
    static class Reply extends RuntimeException {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.exchange = exchange;
        String host = exchange.getRequestHeaders().getFirst("Host");
        call.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        call.query = parseQuery(exchange.getRequestURI().getRawQuery());
        call.body = exchange.getRequestBody().readAllBytes();
        byte[] out;
        String contentType = "application/json";
        try {
            Object result;
            synchronized (this) {
                authenticate(call);
                result = route(call);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                contentType = call.path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                out = new Gson().toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply r) {
            call.status = r.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", r.getMessage());
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            call.status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> h : call.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(call.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Reads the token in any form the client sends it ("Bearer: t", "Bearer t" or "t"). A token
     * that is not a signed-in user's is refused with 401.
     */
    private void authenticate(Call call) {
        String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return;
        }
        String token = auth.replaceFirst("^Bearer:?\\s*", "").trim();
        call.tokenGiven = true;
        Long userId = state.tokens.get(token);
        if (userId == null) {
            throw new Reply(401, "invalid token");
        }
        call.user = state.users.get(userId);
    }

    private User requireUser(Call call) {
        if (call.user == null) {
            throw new Reply(401, "sign in first");
        }
        return call.user;
    }

    private Object route(Call call) throws IOException {
        switch (call.host) {
            case "api.renvetia.com":
                return api(call);
            case "devicereg.vendor.example":
                return deviceReg(call);
            case "reflector.vendor.example":
                return reflector(call);
            case "www.vendor.example":
                return newsletter(call);
            case "cloudslicer.example":
                return cloudSlicer(call);
            default:
                throw new Reply(404, "unknown host " + call.host);
        }
    }

    private String[] match(Call call, String method, String regex) {
        if (!call.method.equals(method)) {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(call.path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
        }
        return groups;
    }

    private JsonArray page(Call call, List<? extends Object> items, java.util.function.Function<Object, JsonElement> toJson) {
        int perPage = Integer.parseInt(call.query.getOrDefault("per_page", "30"));
        int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
        call.headers.put("Total-Count", String.valueOf(items.size()));
        JsonArray array = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) {
            array.add(toJson.apply(items.get(i)));
        }
        return array;
    }

    private JsonArray thingPage(Call call, List<Thing> list) {
        return page(call, list, t -> thingJson((Thing) t, call.user));
    }

    private List<Thing> things(java.util.function.Predicate<Thing> filter, Comparator<Thing> order) {
        List<Thing> list = new ArrayList<>();
        for (Thing t : state.things.values()) {
            if (filter.test(t)) {
                list.add(t);
            }
        }
        list.sort(order);
        return list;
    }

    private static final Comparator<Thing> NEWEST = (a, b) -> b.added.compareTo(a.added);

    private Thing thing(String id, boolean make) {
        Thing t = state.things.get(Long.parseLong(id));
        if (t == null || (t.parentId != null) != make) {
            throw new Reply(404, (make ? "make " : "thing ") + id + " not found");
        }
        return t;
    }

    private User user(Call call, String name) {
        User u = "me".equals(name) ? requireUser(call) : state.userByName(name);
        if (u == null) {
            throw new Reply(404, "user " + name + " not found");
        }
        return u;
    }

    private Object api(Call call) throws IOException {
        String[] p;
        if ((p = match(call, "GET", "/img/(\\d+)\\.png")) != null) {
            Image image = state.images.get(Long.parseLong(p[0]));
            if (image == null) {
                throw new Reply(404, "no image");
            }
            return image.bytes;
        }
        if ((p = match(call, "GET", "/slices/(\\d+)")) != null) {
            Layout l = state.layouts.get(Long.parseLong(p[0]));
            if (l == null || l.slice == null) {
                throw new Reply(404, "no slice");
            }
            return l.slice.getBytes(StandardCharsets.UTF_8);
        }
        if (match(call, "POST", "/login") != null) {
            JsonObject body = call.json();
            User u = state.userByLogin(body.get("username").getAsString());
            if (u == null || !u.password.equals(body.get("password").getAsString())) {
                throw new Reply(400, "wrong username or password");
            }
            JsonObject o = new JsonObject();
            o.addProperty("access_token", state.newToken(u));
            return o;
        }
        if (match(call, "POST", "/users/?") != null) {
            return signUp(call);
        }
        if ((p = match(call, "POST", "/uploads/([\\w-]+)")) != null) {
            return storeUpload(call, p[0]);
        }
        if ((p = match(call, "POST", "/uploads/([\\w-]+)/finalize")) != null) {
            return finalizeUpload(call, p[0]);
        }
        User me = requireUser(call);
        // Lists of things
        if (match(call, "GET", "/newest") != null) {
            return thingPage(call, things(t -> t.parentId == null, NEWEST));
        }
        if (match(call, "GET", "/featured") != null) {
            return thingPage(call, things(t -> t.parentId == null && t.featured, NEWEST));
        }
        if (match(call, "GET", "/popular") != null) {
            return thingPage(call, things(t -> t.parentId == null,
                    Comparator.comparingInt((Thing t) -> -t.likes.size()).thenComparing(NEWEST)));
        }
        if (match(call, "GET", "/copies") != null) {
            return thingPage(call, things(t -> t.parentId != null, NEWEST));
        }
        if ((p = match(call, "GET", "/search/([^/]+)/")) != null) {
            String q = p[0].toLowerCase(Locale.US);
            return thingPage(call, things(t -> t.parentId == null && t.name.toLowerCase(Locale.US).contains(q), NEWEST));
        }
        if ((p = match(call, "GET", "/search/([^/]+)/library")) != null) {
            String q = p[0].toLowerCase(Locale.US);
            return thingPage(call, things(t -> me.libraryThings.contains(t.id) && t.name.toLowerCase(Locale.US).contains(q), NEWEST));
        }
        if (match(call, "GET", "/events") != null) {
            List<Event> feed = new ArrayList<>();
            for (Event e : state.events) {
                User actor = state.users.get(e.actorId);
                if (e.actorId == me.id || actor.followers.contains(me.id)) {
                    feed.add(e);
                }
            }
            feed.sort((a, b) -> b.time.compareTo(a.time));
            return page(call, feed, o -> {
                Event e = (Event) o;
                JsonObject j = new JsonObject();
                j.addProperty("id", e.id);
                j.addProperty("type", e.type);
                j.addProperty("time", date(e.time));
                j.addProperty("message", e.message);
                JsonArray targets = new JsonArray();
                targets.add(e.target);
                j.add("targets", targets);
                JsonObject source = new JsonObject();
                User actor = state.users.get(e.actorId);
                source.addProperty("users_url", API + "/users/" + actor.name);
                source.addProperty("thumbnail", imageUrl(actor.avatar));
                JsonArray sources = new JsonArray();
                sources.add(source);
                j.add("sources", sources);
                return j;
            });
        }
        // Users
        if ((p = match(call, "GET", "/users/([^/]+)")) != null) {
            return userJson(user(call, p[0]), me);
        }
        if ((p = match(call, "PATCH", "/users/([^/]+)/?")) != null) {
            User u = user(call, p[0]);
            if (u != me) {
                throw new Reply(403, "not your profile");
            }
            JsonObject body = call.json();
            if (body.has("first_name")) u.firstName = body.get("first_name").getAsString();
            if (body.has("last_name")) u.lastName = body.get("last_name").getAsString();
            if (body.has("bio")) u.bio = body.get("bio").getAsString();
            if (body.has("location")) u.location = body.get("location").getAsString();
            return userJson(u, me);
        }
        if ((p = match(call, "GET", "/users/([^/]+)/things")) != null) {
            User u = user(call, p[0]);
            return thingPage(call, things(t -> t.parentId == null && t.ownerId == u.id, NEWEST));
        }
        if ((p = match(call, "GET", "/users/([^/]+)/copies")) != null) {
            User u = user(call, p[0]);
            return thingPage(call, things(t -> t.parentId != null && t.ownerId == u.id, NEWEST));
        }
        if ((p = match(call, "GET", "/users/([^/]+)/likes")) != null) {
            User u = user(call, p[0]);
            return thingPage(call, things(t -> t.parentId == null && t.likes.contains(u.id), NEWEST));
        }
        if ((p = match(call, "GET", "/users/([^/]+)/downloads")) != null) {
            User u = user(call, p[0]);
            List<Thing> list = new ArrayList<>();
            for (Long id : u.downloads) list.add(state.things.get(id));
            return thingPage(call, list);
        }
        if ((p = match(call, "GET", "/users/([^/]+)/collections")) != null) {
            User u = user(call, p[0]);
            List<Collection> list = new ArrayList<>();
            for (Collection c : state.collections.values()) {
                if (c.ownerId == u.id) list.add(c);
            }
            return page(call, list, c -> collectionJson((Collection) c, me));
        }
        if ((p = match(call, "POST", "/users/([^/]+)/followers")) != null) {
            User u = user(call, p[0]);
            if (u == me) {
                throw new Reply(400, "you can't follow yourself");
            }
            if (u.followers.add(me.id)) {
                state.event(me.id, FOLLOW, u, "followed");
            }
            return ok();
        }
        if ((p = match(call, "DELETE", "/users/([^/]+)/followers")) != null) {
            user(call, p[0]).followers.remove(me.id);
            return ok();
        }
        if ((p = match(call, "POST", "/users/([^/]+)/(avatarimage|coverimage)")) != null) {
            if (user(call, p[0]) != me) {
                throw new Reply(403, "not your profile");
            }
            return prepareUpload(p[1].equals("avatarimage") ? "avatar" : "cover", me.id, me);
        }
        // Things and makes
        if ((p = match(call, "GET", "/(things|copies)/(\\d+)")) != null) {
            return thingJson(thing(p[1], p[0].equals("copies")), me);
        }
        if ((p = match(call, "PATCH", "/(things|copies)/(\\d+)")) != null) {
            Thing t = thing(p[1], p[0].equals("copies"));
            if (t.ownerId != me.id) {
                throw new Reply(403, "not yours");
            }
            JsonObject body = call.json();
            if (body.has("description")) {
                t.description = body.get("description").getAsString();
                state.event(me.id, UPDATE, t, "updated");
            }
            return thingJson(t, me);
        }
        if ((p = match(call, "GET", "/things/(\\d+)/copies")) != null) {
            Thing parent = thing(p[0], false);
            return thingPage(call, things(t -> parent.id == (t.parentId == null ? -1 : t.parentId), NEWEST));
        }
        if ((p = match(call, "POST", "/things/(\\d+)/copies")) != null) {
            return prepareUpload("make", thing(p[0], false).id, me);
        }
        if ((p = match(call, "POST", "/(things|copies)/(\\d+)/likes")) != null) {
            state.like(me, thing(p[1], p[0].equals("copies")));
            return ok();
        }
        if ((p = match(call, "DELETE", "/(things|copies)/(\\d+)/likes")) != null) {
            thing(p[1], p[0].equals("copies")).likes.remove(me.id);
            return ok();
        }
        if ((p = match(call, "GET", "/(things|copies)/(\\d+)/images")) != null) {
            Thing t = thing(p[1], p[0].equals("copies"));
            return page(call, t.images, id -> imageJson((Long) id));
        }
        if ((p = match(call, "POST", "/copies/(\\d+)/images")) != null) {
            Thing t = owned(thing(p[0], true), me);
            return prepareUpload("image", t.id, me);
        }
        if ((p = match(call, "PATCH", "/(things|copies)/(\\d+)/images/(\\d+)")) != null) {
            Thing t = owned(thing(p[1], p[0].equals("copies")), me);
            Long imageId = imageOf(t, p[2]);
            String rank = call.form("rank");
            if (rank != null) {
                // Images are listed by rank; equal ranks keep their earlier order.
                t.ranks.put(imageId, Integer.parseInt(rank));
                t.images.sort(Comparator.comparingInt((Long id) -> t.ranks.getOrDefault(id, 0)));
            }
            if ("1".equals(call.form("featured"))) {
                t.featuredImage = imageId;
            }
            return ok();
        }
        if ((p = match(call, "DELETE", "/(things|copies)/(\\d+)/images/(\\d+)")) != null) {
            Thing t = owned(thing(p[1], p[0].equals("copies")), me);
            Long imageId = imageOf(t, p[2]);
            t.images.remove(imageId);
            if (imageId.equals(t.featuredImage)) {
                t.featuredImage = t.images.isEmpty() ? null : t.images.get(0);
            }
            return ok();
        }
        if ((p = match(call, "GET", "/things/(\\d+)/files")) != null) {
            Thing t = thing(p[0], false);
            JsonArray files = new JsonArray();
            for (Map<String, Object> f : t.files) {
                JsonObject o = new JsonObject();
                o.addProperty("id", (Long) f.get("id"));
                o.addProperty("name", (String) f.get("name"));
                JsonObject image = new JsonObject();
                image.addProperty("url", imageUrl(t.featuredImage));
                o.add("default_image", image);
                files.add(o);
            }
            return files;
        }
        if ((p = match(call, "POST", "/things/(\\d+)/files")) != null) {
            Thing t = owned(thing(p[0], false), me);
            return prepareUpload("image", t.id, me);
        }
        // Collections
        if (match(call, "POST", "/collections/?") != null) {
            JsonObject body = call.json();
            String name = body.has("name") ? body.get("name").getAsString().trim() : "";
            if (name.isEmpty()) {
                throw new Reply(400, "a collection needs a name");
            }
            for (Collection c : state.collections.values()) {
                if (c.ownerId == me.id && c.name.equalsIgnoreCase(name)) {
                    throw new Reply(400, "you already have a collection named " + name);
                }
            }
            Collection c = state.collection(me, name, body.has("description") && !body.get("description").isJsonNull()
                    ? body.get("description").getAsString() : "");
            return collectionJson(c, me);
        }
        if ((p = match(call, "GET", "/collections/(\\d+)/things")) != null) {
            Collection c = collection(p[0]);
            List<Thing> list = new ArrayList<>();
            for (Long id : c.things) list.add(state.things.get(id));
            return thingPage(call, list);
        }
        if ((p = match(call, "POST", "/collections/(\\d+)/(thing|copy)/(\\d+)")) != null
                || (p = match(call, "DELETE", "/collections/(\\d+)/(thing|copy)/(\\d+)")) != null) {
            Collection c = collection(p[0]);
            if (c.ownerId != me.id) {
                throw new Reply(403, "not your collection");
            }
            // The path names the thing (a make's parent); the form's id names the object itself.
            String id = call.form("id");
            Thing t = state.things.get(Long.parseLong(id != null ? id : p[2]));
            if (t == null) {
                throw new Reply(404, "thing not found");
            }
            if (call.method.equals("POST")) {
                state.collect(c, t);
            } else {
                c.things.remove(t.id);
            }
            return ok();
        }
        // Library
        if (match(call, "GET", "/folders/?") != null) {
            JsonArray folders = new JsonArray();
            folders.add(folderJson(me));
            return folders;
        }
        if ((p = match(call, "GET", "/folders/([^/]+)")) != null) {
            folder(me, p[0]);
            return folderJson(me);
        }
        if ((p = match(call, "GET", "/folders/([^/]+)/things")) != null) {
            folder(me, p[0]);
            String sort = call.query.getOrDefault("sort", "name");
            Comparator<Thing> order = sort.equals("creator")
                    ? Comparator.comparing((Thing t) -> state.users.get(t.ownerId).name)
                    : sort.equals("last_activity") ? NEWEST.reversed() : Comparator.comparing((Thing t) -> t.name);
            if ("dsc".equals(call.query.get("order"))) {
                order = order.reversed();
            }
            return thingPage(call, things(t -> me.libraryThings.contains(t.id), order));
        }
        // Layouts and slicing
        if ((p = match(call, "GET", "/things/(\\d+)/layouts")) != null) {
            long thingId = thing(p[0], false).id;
            String printer = call.query.get("printer");
            JsonArray list = new JsonArray();
            for (Layout l : state.layouts.values()) {
                if (l.thingId == thingId && (printer == null || l.printerId == Integer.parseInt(printer))) {
                    list.add(layoutJson(l));
                }
            }
            return list;
        }
        if ((p = match(call, "POST", "/files/(\\d+)/layout")) != null) {
            long fileId = Long.parseLong(p[0]);
            for (Thing t : state.things.values()) {
                for (Map<String, Object> f : t.files) {
                    if ((Long) f.get("id") == fileId) {
                        Layout l = new Layout();
                        l.id = state.nextId++;
                        l.thingId = t.id;
                        l.fileId = fileId;
                        l.added = state.tick();
                        state.layouts.put(l.id, l);
                        return layoutJson(l);
                    }
                }
            }
            throw new Reply(404, "file not found");
        }
        if ((p = match(call, "GET", "/layouts/(\\d+)")) != null) {
            return layoutJson(layout(p[0]));
        }
        if ((p = match(call, "PATCH", "/layouts/(\\d+)")) != null) {
            Layout l = layout(p[0]);
            JsonObject body = call.json();
            if (body.has("printer_id")) l.printerId = body.get("printer_id").getAsInt();
            if (body.has("print_data")) {
                JsonParser.parseString(body.get("print_data").getAsString()).getAsJsonObject();
                l.printData = body.get("print_data").getAsString();
                l.status = "new";
                l.slice = null;
            }
            return layoutJson(l);
        }
        if ((p = match(call, "GET", "/layouts/(\\d+)/files")) != null) {
            Layout l = layout(p[0]);
            JsonObject o = new JsonObject();
            o.addProperty("s3_slice_download_url", l.slice == null ? "" : API + "/slices/" + l.id);
            return o;
        }
        if ((p = match(call, "POST", "/layouts/(\\d+)/slice")) != null) {
            Layout l = layout(p[0]);
            if (l.printData == null) {
                l.status = "error";
                return sliceJson(l, "the layout has no print settings");
            }
            l.status = "slicing";
            return sliceJson(l, null);
        }
        if ((p = match(call, "GET", "/layouts/(\\d+)/slice")) != null) {
            Layout l = layout(p[0]);
            if (l.status.equals("slicing")) {
                // The slicer finishes between two looks: it writes the toolpath header from the
                // layout's settings.
                JsonObject settings = JsonParser.parseString(l.printData).getAsJsonObject();
                l.slice = sliceHeader("; sliced " + state.things.get(l.thingId).name + "\n", settings);
                l.status = "complete";
            }
            return sliceJson(l, null);
        }
        if ((p = match(call, "DELETE", "/layouts/(\\d+)/slice")) != null) {
            Layout l = layout(p[0]);
            l.status = "new";
            l.slice = null;
            return ok();
        }
        throw new Reply(404, "no route for " + call.method + " " + call.path);
    }

    private Thing owned(Thing t, User me) {
        if (t.ownerId != me.id) {
            throw new Reply(403, "not yours");
        }
        return t;
    }

    private Long imageOf(Thing t, String id) {
        Long imageId = Long.parseLong(id);
        if (!t.images.contains(imageId)) {
            throw new Reply(404, "image not found");
        }
        return imageId;
    }

    private Collection collection(String id) {
        Collection c = state.collections.get(Long.parseLong(id));
        if (c == null) {
            throw new Reply(404, "collection not found");
        }
        return c;
    }

    private Layout layout(String id) {
        Layout l = state.layouts.get(Long.parseLong(id));
        if (l == null) {
            throw new Reply(404, "layout not found");
        }
        return l;
    }

    private JsonObject sliceJson(Layout l, String errors) {
        JsonObject o = new JsonObject();
        o.addProperty("status", l.status.equals("complete") ? "sliced" : l.status);
        o.addProperty("errors", errors);
        if (l.slice != null) {
            o.addProperty("s3_slice_download_url", API + "/slices/" + l.id);
        }
        return o;
    }

    private String folderId(User me) {
        return "library-" + me.name;
    }

    private void folder(User me, String id) {
        if (!id.equals(folderId(me))) {
            throw new Reply(404, "folder not found");
        }
    }

    private JsonObject folderJson(User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", folderId(me));
        o.addProperty("name", "Library");
        return o;
    }

    /** Sign-up: a problem is named in the x-error header, with status 400. */
    private JsonElement signUp(Call call) {
        JsonObject body = call.json();
        String username = body.has("username") ? body.get("username").getAsString() : "";
        String email = body.has("email") ? body.get("email").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        String error = null;
        if (!username.matches("[A-Za-z0-9_]{3,}")) {
            error = "username is invalid";
        } else if (state.userByName(username) != null) {
            error = "username is already taken";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = "email is invalid";
        } else if (state.userByLogin(email) != null) {
            error = "email is already in use";
        } else if (password.length() < 8) {
            error = "password must have at least 8 characters";
        }
        if (error != null) {
            call.status = 400;
            call.headers.put("x-error", error);
            JsonObject o = new JsonObject();
            o.addProperty("error", error);
            return o;
        }
        try {
            User u = state.user(username, password, email, text(body, "first_name"), text(body, "last_name"), null, null, 0);
            call.status = 201;
            return userJson(u, u);
        } catch (IOException e) {
            throw new Reply(500, e.toString());
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Step one of an upload: where to post the file, and the form fields to send with it. */
    private JsonObject prepareUpload(String kind, long targetId, User me) {
        String key = UUID.randomUUID().toString();
        Upload upload = new Upload();
        upload.kind = kind;
        upload.targetId = targetId;
        upload.userId = me.id;
        state.uploads.put(key, upload);
        JsonObject fields = new JsonObject();
        fields.addProperty("AWSAccessKeyId", "stub");
        fields.addProperty("bucket", "uploads");
        fields.addProperty("key", key + "/image.png");
        fields.addProperty("acl", "private");
        fields.addProperty("policy", "stub");
        fields.addProperty("signature", key);
        fields.addProperty("success_action_redirect", API + "/uploads/" + key + "/finalize");
        fields.addProperty("Content-Type", "image/png");
        fields.addProperty("Content-Disposition", "inline");
        JsonObject o = new JsonObject();
        o.addProperty("action", API + "/uploads/" + key);
        o.add("fields", fields);
        return o;
    }

    /** Step two: the multipart post of the file; answers the Location to finalize at. */
    private JsonObject storeUpload(Call call, String key) {
        Upload upload = state.uploads.get(key);
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        if (upload == null || type == null || !type.startsWith("multipart/form-data")) {
            throw new Reply(400, "unknown upload");
        }
        Map<String, byte[]> parts = call.multipart(type);
        byte[] signature = parts.get("signature");
        // Only the signature field is checked, against the key, and the policy, acl, bucket and
        // access key go unverified, unlike Amazon S3's browser form upload, which checks the
        // policy's signature.
        if (signature == null || !new String(signature, StandardCharsets.UTF_8).equals(key) || parts.get("file") == null) {
            throw new Reply(403, "bad upload form");
        }
        upload.bytes = parts.get("file");
        // This answers 201 with a Location that is the bare redirect URL, whereas Amazon S3, given
        // success_action_redirect, answers 303 and adds the bucket, key and etag to that URL's
        // query.
        call.status = 201;
        call.headers.put("Location", new String(parts.get("success_action_redirect"), StandardCharsets.UTF_8));
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        return o;
    }

    /** Step three: makes the make, the image, the avatar or the cover; answers its id. */
    private JsonObject finalizeUpload(Call call, String key) {
        User me = requireUser(call);
        Upload upload = state.uploads.remove(key);
        if (upload == null || upload.bytes == null || upload.userId != me.id) {
            throw new Reply(400, "nothing uploaded for " + key);
        }
        long imageId = state.storeImage(upload.bytes);
        long id = imageId;
        switch (upload.kind) {
            case "make": {
                Thing parent = state.things.get(upload.targetId);
                try {
                    Thing make = state.make(me, parent, null, 0);
                    make.addImage(imageId);
                    make.featuredImage = imageId;
                    id = make.id;
                } catch (IOException e) {
                    throw new Reply(500, e.toString());
                }
                break;
            }
            case "image": {
                Thing t = state.things.get(upload.targetId);
                t.addImage(imageId);
                if (t.featuredImage == null) {
                    t.featuredImage = imageId;
                }
                break;
            }
            case "avatar":
                me.avatar = imageId;
                break;
            default:
                me.cover = imageId;
                break;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    private Object deviceReg(Call call) {
        User me = requireUser(call);
        String[] p;
        if ((p = match(call, "GET", "/users/([^/]+)/devices")) != null) {
            mine(me, p[0]);
            JsonArray list = new JsonArray();
            for (Map<String, String> d : me.devices) {
                JsonObject entry = new JsonObject();
                entry.add("device", new Gson().toJsonTree(d));
                list.add(entry);
            }
            return list;
        }
        if ((p = match(call, "POST", "/devices/([^/]+)/users/([^/]+)")) != null) {
            mine(me, p[1]);
            JsonObject body = call.json();
            String serial = p[0];
            me.devices.removeIf(d -> d.get("iserial_no").equals(serial));
            Map<String, String> d = new HashMap<>();
            d.put("iserial_no", serial);
            d.put("name", text(body, "name"));
            d.put("type", text(body, "type"));
            me.devices.add(d);
            return ok();
        }
        if ((p = match(call, "DELETE", "/devices/([^/]+)/users/([^/]+)")) != null) {
            mine(me, p[1]);
            String serial = p[0];
            if (!me.devices.removeIf(d -> d.get("iserial_no").equals(serial))) {
                throw new Reply(404, "device not registered");
            }
            return ok();
        }
        throw new Reply(404, "no route for " + call.method + " " + call.path);
    }

    private void mine(User me, String userId) {
        if (!String.valueOf(me.id).equals(userId)) {
            throw new Reply(403, "not your devices");
        }
    }

    private Object reflector(Call call) {
        User me = requireUser(call);
        String[] p;
        if (match(call, "GET", "/printers") != null) {
            JsonObject printers = new JsonObject();
            for (Map.Entry<String, Set<String>> e : state.reflectorUsers.entrySet()) {
                if (e.getValue().contains(me.name)) {
                    printers.add(e.getKey(), state.reflector.get(e.getKey()).get("printer"));
                }
            }
            JsonObject o = new JsonObject();
            o.add("printers", printers);
            return o;
        }
        if ((p = match(call, "POST", "/printers/([^/]+)/commands")) != null) {
            Set<String> authorized = state.reflectorUsers.get(p[0]);
            if (authorized == null) {
                throw new Reply(404, "printer not found");
            }
            JsonObject body = call.json();
            if (!"deauthorize".equals(text(body, "method"))) {
                throw new Reply(400, "unknown method");
            }
            authorized.remove(body.getAsJsonObject("params").get("username").getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("result", "ok");
            return o;
        }
        throw new Reply(404, "no route for " + call.method + " " + call.path);
    }

    /**
     * The cloud slicer: a slice of a file that this replacement serves is done after two polls;
     * any other file URL fails. The slicing itself is a plain stand-in that writes a header.
     */
    private Object cloudSlicer(Call call) {
        String[] p;
        if (match(call, "POST", "/slices") != null) {
            JsonObject body = call.json();
            if (text(body, "config") == null) {
                throw new Reply(400, "no config");
            }
            CloudSlice s = new CloudSlice();
            s.id = state.nextId++;
            String url = text(body, "url");
            byte[] file = served(url);
            s.failed = file == null;
            s.slice = sliceHeader("; sliced " + url + ", " + (file == null ? 0 : file.length) + " bytes\n"
                    + "; config = " + text(body, "config") + "\n", body.getAsJsonObject("overrides"));
            state.cloudSlices.put(s.id, s);
            JsonObject o = new JsonObject();
            o.addProperty("url", "/slices/" + s.id);
            return o;
        }
        if ((p = match(call, "GET", "/slices/(\\d+)/result")) != null) {
            CloudSlice s = state.cloudSlices.get(Long.parseLong(p[0]));
            if (s == null || s.progress < 100) {
                throw new Reply(404, "no slice");
            }
            return s.slice.getBytes(StandardCharsets.UTF_8);
        }
        if ((p = match(call, "GET", "/slices/(\\d+)")) != null) {
            CloudSlice s = state.cloudSlices.get(Long.parseLong(p[0]));
            if (s == null) {
                throw new Reply(404, "no slice");
            }
            if (!s.failed) {
                s.progress = Math.min(100, s.progress + 50);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(s.id));
            o.addProperty("progress", String.valueOf(s.progress));
            o.addProperty("completed", s.progress == 100);
            o.addProperty("failed", s.failed);
            o.addProperty("result", s.progress == 100 ? "http://cloudslicer.example/slices/" + s.id + "/result" : null);
            return o;
        }
        throw new Reply(404, "no route for " + call.method + " " + call.path);
    }

    /** The stand-in slicers' output: the first lines, then a "; key = value" line a setting. */
    private static String sliceHeader(String first, JsonObject settings) {
        StringBuilder slice = new StringBuilder(first);
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            slice.append("; ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        return slice.toString();
    }

    /** The file this replacement serves at the URL, or null when it serves none there. */
    private byte[] served(String url) {
        try {
            java.net.URI uri = java.net.URI.create(url);
            Call get = new Call();
            get.host = uri.getHost();
            get.method = "GET";
            get.path = uri.getRawPath();
            Object result = route(get);
            return result instanceof byte[] ? (byte[]) result : null;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    private Object newsletter(Call call) {
        if (match(call, "POST", "/marketo/submit") == null) {
            throw new Reply(404, "no route for " + call.method + " " + call.path);
        }
        String email = call.form("Email");
        JsonObject o = new JsonObject();
        boolean valid = email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        if (valid) {
            state.newsletter.put(email, call.form("FirstName") + " " + call.form("LastName"));
        }
        o.addProperty("success", valid);
        return o;
    }

    /** What the newsletter holds, for a look from outside. */
    public synchronized Map<String, String> newsletterSubscribers() {
        return new LinkedHashMap<>(state.newsletter);
    }

    /** Starts the servers by hand: java ... com.renvetia.stubserver.StubServer */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub servers listening on 127.0.0.1:443 and :80");
    }
}
