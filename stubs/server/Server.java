/*
 * Stand-in for the app's own server, which can't be had here. It serves every script that
 * Interfaces/ItemAPI, UserAPI, ReportAPI, OccasionAPI and PublicAPI name, with the parts, form
 * fields and query parameters they send, and answers the JSON the app reads. Data is kept in
 * memory while it runs; uploaded images are written under a data folder and served back over
 * HTTP under /Touch/<folder>/<file>. Occasions, special days and the monthly profile backgrounds
 * come from the plain data file occasions.txt beside this one.
 *
 * Settings: server.url (system property, else server.properties on the classpath or in
 * src/main/resources) gives the port; server.data the image folder (default target/server-data);
 * server.occasions the data file (default stubs/server/occasions.txt, else the classpath).
 * Run: java -cp <classes>:<gson.jar> server.Server [port] [data folder]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Server {
    static final int PAGE = 10, SUGGESTIONS = 10, MAX_USERS = 100000;

    // ---------------------------------------------------------------- data, as the app reads it

    static class User {
        String username, password, name, phoneNumber, picture, headerPicture, biography, pushID;
        String email, gender, birthdate;
        LinkedList<String> followers = new LinkedList<>(), followings = new LinkedList<>(), followings_queue = new LinkedList<>();
        transient String token, adviser;
        transient int specialPosts;
    }

    static class Item {
        int ID;
        String publisher, eventKey, event, image, accessType, broadcastMessage;
        boolean special;
        LinkedList<String> tags = new LinkedList<>(), attenders = new LinkedList<>();
        int visitorNumber;
        transient int reports;
    }

    /** All five event types in one; the fields of the other types stay null and are left out. */
    static class Event {
        int ID, range;
        String title, startDate, endDate, location, description;
        String filmName, singer, presenter, mealMode;
        transient String key;
    }

    static class Report {
        int id;
        String owner, value, subValue, type, picture_link, timeStamp;
    }

    static class Counts {
        int home_count, world_count, users_count, followers_count, followings_count, user_reports_count;
    }

    /** One request: query parameters, form fields and text parts together, and file parts. */
    static class Req {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String name) {
            return fields.get(name);
        }
    }

    static final Object REFUSED = new Object();
    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    static final Map<String, User> users = new LinkedHashMap<>();
    static final TreeMap<Integer, Item> items = new TreeMap<>();
    static final Map<Integer, Event> events = new HashMap<>();
    static final TreeMap<Integer, Report> reports = new TreeMap<>();
    static final Map<String, String> inviteCodes = new HashMap<>();
    static final Map<String, String> occasions = new HashMap<>();
    static final List<String> specialDays = new ArrayList<>();
    static final Map<Integer, String> backgrounds = new HashMap<>();
    static int nextItem = 1, nextEvent = 1, nextReport = 1, nextFile = 1;
    static final SecureRandom random = new SecureRandom();

    static HttpServer http;
    static boolean started;
    static Path dataDir;
    static String baseUrl;

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingPort();
        Path data = args.length > 1 ? Paths.get(args[1]) : settingData();
        start(port, data);
        System.out.println("Stand-in server at " + baseUrl + ", data in " + dataDir.toAbsolutePath());
    }

    /** Starts the server once per JVM; a port already bound by another process counts as running. */
    public static synchronized void start() throws IOException {
        start(settingPort(), settingData());
    }

    static synchronized void start(int port, Path data) throws IOException {
        if (started)
            return;
        dataDir = data;
        baseUrl = "http://127.0.0.1:" + port + "/";
        loadOccasions();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            started = true;
            return;
        }
        http.createContext("/", Server::handle);
        http.start();
        started = true;
    }

    static int settingPort() throws IOException {
        String url = System.getProperty("server.url");
        if (url == null) {
            Properties p = new Properties();
            InputStream in = Server.class.getClassLoader().getResourceAsStream("server.properties");
            if (in == null && new File("src/main/resources/server.properties").exists())
                in = Files.newInputStream(Paths.get("src/main/resources/server.properties"));
            if (in == null)
                throw new IOException("No server.url setting");
            try (InputStream i = in) {
                p.load(i);
            }
            url = p.getProperty("server.url");
        }
        int port = URI.create(url).getPort();
        return port == -1 ? 80 : port;
    }

    static Path settingData() {
        return Paths.get(System.getProperty("server.data", "target/server-data"));
    }

    /** Lines: "occasion MM-DD title", "special MM-DD", "background MONTH #RRGGBB" (MONTH 0-11). */
    static void loadOccasions() throws IOException {
        String file = System.getProperty("server.occasions", "stubs/server/occasions.txt");
        InputStream in = new File(file).exists() ? Files.newInputStream(Paths.get(file))
                : Server.class.getClassLoader().getResourceAsStream("server/occasions.txt");
        if (in == null)
            throw new IOException("No occasions file " + file);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 3);
                if (words[0].equals("occasion") && words.length == 3)
                    occasions.put(words[1], words[2]);
                else if (words[0].equals("special") && words.length >= 2)
                    specialDays.add(words[1]);
                else if (words[0].equals("background") && words.length == 3)
                    backgrounds.put(Integer.parseInt(words[1]), words[2]);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/Touch/") && exchange.getRequestMethod().equals("GET")) {
                serveFile(exchange, path);
                return;
            }
            Req req = parse(exchange);
            Object answer;
            synchronized (Server.class) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), req);
            }
            if (answer == REFUSED)
                send(exchange, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (UnknownScript e) {
            send(exchange, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static class UnknownScript extends RuntimeException {
        UnknownScript(String name) {
            super("No script " + name);
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void serveFile(HttpExchange exchange, String path) throws IOException {
        Path root = dataDir.toAbsolutePath().normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        Matcher month = Pattern.compile("/Touch/Application_Images/month_(\\d+)\\.png").matcher(path);
        if (month.matches() && !Files.exists(file))
            makeBackground(Integer.parseInt(month.group(1)), file);
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** The month's background is one solid colour from the data file. */
    static void makeBackground(int month, Path file) throws IOException {
        String colour = backgrounds.get(month);
        if (colour == null)
            return;
        BufferedImage image = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 250, 250);
        g.dispose();
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), req);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0)
            return req;
        if (type.startsWith("application/x-www-form-urlencoded"))
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req);
        else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find())
                throw new IllegalArgumentException("multipart without boundary");
            parseMultipart(body, m.group(1), req);
        }
        return req;
    }

    static void parseUrlEncoded(String text, Req req) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            req.fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Parts are split at "--boundary"; each has headers, an empty line, then its content. */
    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0)
            return;
        pos += first.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersStart = pos + 2;
            int headersEnd = indexOf(body, blank, headersStart);
            if (headersEnd < 0)
                return;
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0)
                return;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, content);
                    req.fileNames.put(name, fileName);
                } else
                    req.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + next.length;
        }
    }

    static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- scripts

    static Object answer(String script, Req r) throws IOException {
        switch (script) {
            // users
            case "touch_register.php":
            case "touch_register_no_image.php":
                return register(r);
            case "touch_login.php":
                return login(r);
            case "touch_get_profile.php":
                return profile(r.get("username"));
            case "touch_update_user.php":
                return updateUser(r);
            case "touch_update_profile_photo.php":
            case "touch_update_profile_header_photo.php":
                return updatePhoto(r, script.contains("header"));
            case "touch_delete_user.php":
                return deleteUser(r);
            case "touch_get_users_of_phones.php":
                return usersOfPhones(r);
            case "touch_get_people_with_ids.php":
                return people(r);
            case "touch_get_people_contains_id.php":
                return peopleContaining(r);
            case "touch_get_spec_post_number.php":
                return specialPostNumber(r);
            case "touch_moveFromQueueToMainAndAddToOtherMain.php":
                return acceptFollow(r);
            case "touch_generate_invite_code.php":
                return inviteCode(r);
            case "touch_update_adviser_code.php":
                return adviserCode(r);
            // items
            case "touch_add_item.php":
                return addItem(r);
            case "touch_get_item.php":
                return items.get(number(r.get("item_id")));
            case "touch_get_items.php":
                return world(r);
            case "touch_get_items_of_ids.php":
                return itemsOfPublishers(r);
            case "touch_get_home_items_by_lazy_loading.php":
                return home(r);
            case "touch_get_suggestion_list.php":
                return suggestions(r);
            case "touch_get_items_contains_tag.php":
                return itemsWithTag(r);
            case "item_get_most_visited_item.php":
                return mostVisited(r);
            case "item_increase_visit.php":
            case "item_increase_report.php":
                return increase(r, script.contains("visit"));
            case "touch_edit_tags.php":
                return editTags(r);
            case "touch_update_item.php":
                return updateItem(r);
            case "update_whole_item.php":
                return updateWholeItem(r);
            case "touch_delete_items.php":
                return deleteItem(r);
            // events
            case "touch_get_general_event.php":
                return event(r.get("key"), r.get("id"));
            case "touch_get_cinema_event.php":
            case "touch_get_restaurant_event.php":
            case "touch_get_trip_event.php":
            case "touch_get_concert_event.php":
            case "touch_get_conference_event.php":
                return event(script.split("_")[2], r.get("event_id"));
            // reports
            case "touch_add_report.php":
                return addReport(r);
            case "touch_get_reports.php":
                return reportsOf(r);
            case "touch_delete_report.php":
                return deleteReport(r);
            case "touch_get_counts.php":
                return counts(r);
            // occasions
            case "touch_get_date_occasion.php":
                return occasion(r);
            case "touch_is_spacial_day_alpha.php":
                return specialDay(r);
            case "touch_get_public_user_profile_background.php":
                return background(r);
            default:
                throw new UnknownScript(script);
        }
    }

    static User byToken(Req r) {
        String token = r.get("Token");
        if (token == null || token.isEmpty())
            return null;
        for (User u : users.values())
            if (token.equals(u.token))
                return u;
        return null;
    }

    static boolean isOwner(Req r, String username) {
        User u = byToken(r);
        return u != null && u.username.equals(username);
    }

    static int number(String text) {
        return text == null ? -1 : Integer.parseInt(text.trim());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Writes the uploaded "file" part under Touch/<folder> and answers its file name, or null. */
    static String saveImage(Req r, String folder) throws IOException {
        byte[] content = r.files.get("file");
        if (content == null)
            return null;
        String original = r.fileNames.get("file");
        String extension = original.contains(".") ? original.substring(original.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "") : "";
        String name = "img_" + (nextFile++) + "_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + (extension.isEmpty() ? "" : "." + extension);
        Path dir = dataDir.resolve("Touch").resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), content);
        return name;
    }

    static LinkedList<String> jsonList(String json) {
        LinkedList<String> list = gson.fromJson(json, new TypeToken<LinkedList<String>>() {}.getType());
        return list == null ? new LinkedList<>() : list;
    }

    /** Field names other than the token and the given ones: how the free-form maps send lists. */
    static List<String> keysBesides(Req r, String... others) {
        List<String> skip = new ArrayList<>(Arrays.asList(others));
        skip.add("Token");
        return r.fields.keySet().stream().filter(k -> !skip.contains(k)).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- users

    /** "0" registered (with token), "1" username taken, "2" server full. */
    static Map<String, String> register(Req r) throws IOException {
        String username = r.get("username");
        if (username == null || username.isEmpty() || users.containsKey(username))
            return result("1", null);
        if (users.size() >= MAX_USERS)
            return result("2", null);
        User u = new User();
        u.username = username;
        u.password = r.get("password");
        u.phoneNumber = r.get("phone");
        u.pushID = r.get("pushID");
        u.picture = saveImage(r, "User_Images");
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        users.put(username, u);
        return result("0", u.token);
    }

    /** "0" signed in, "1" profile still to complete (both with token), "2" wrong password, "3" no such user. */
    static Map<String, String> login(Req r) {
        User u = users.get(r.get("username"));
        if (u == null)
            return result("3", null);
        if (u.password == null || !u.password.equals(r.get("password")))
            return result("2", null);
        return result(u.name == null ? "1" : "0", u.token);
    }

    static Map<String, String> result(String code, String token) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("result", code);
        if (token != null)
            m.put("token", token);
        return m;
    }

    /** A missing user answers the username "BUG", on which the app signs out. */
    static User profile(String username) {
        User u = username == null ? null : users.get(username);
        if (u == null) {
            u = new User();
            u.username = u.name = "BUG";
        }
        return u;
    }

    /**
     * Lists of usernames (followers, followings, followings_queue) can be set by any signed-in
     * user, as following and unfollowing change both sides; other fields only by the owner.
     */
    static int updateUser(Req r) {
        User u = users.get(r.get("username"));
        User by = byToken(r);
        if (u == null || by == null)
            return 1;
        List<String> keys = keysBesides(r, "username");
        List<String> lists = Arrays.asList("followers", "followings", "followings_queue");
        List<String> known = Arrays.asList("followers", "followings", "followings_queue", "name", "password", "email", "biography", "birthdate", "gender");
        if (!known.containsAll(keys) || (by != u && !lists.containsAll(keys)))
            return 1;
        for (String key : keys) {
            String value = r.get(key);
            switch (key) {
                case "followers": u.followers = jsonList(value); break;
                case "followings": u.followings = jsonList(value); break;
                case "followings_queue": u.followings_queue = jsonList(value); break;
                case "name": u.name = value; break;
                case "password": u.password = value; break;
                case "email": u.email = value; break;
                case "biography": u.biography = value; break;
                case "birthdate": u.birthdate = value; break;
                case "gender": u.gender = value; break;
            }
        }
        return 0;
    }

    static int updatePhoto(Req r, boolean header) throws IOException {
        User u = users.get(r.get("username"));
        if (u == null || !isOwner(r, u.username) || !r.files.containsKey("file"))
            return 1;
        if (header)
            u.headerPicture = saveImage(r, "User_Header_Images");
        else
            u.picture = saveImage(r, "User_Images");
        return 0;
    }

    /**
     * Deletes the account of the token when its Pushe id matches, else the newest account of that
     * Pushe id whose profile is not complete yet (register's Cancel runs before the token is kept).
     */
    static int deleteUser(Req r) {
        String pushId = r.get("pusheID");
        User target = byToken(r);
        if (target == null || pushId == null || !pushId.equals(target.pushID)) {
            target = null;
            for (User u : users.values())
                if (pushId != null && pushId.equals(u.pushID) && u.name == null)
                    target = u;
        }
        if (target == null)
            return 1;
        users.remove(target.username);
        return 0;
    }

    /** The other users whose phone number ends like one of the given numbers (digits only). */
    static Object usersOfPhones(Req r) {
        User by = byToken(r);
        if (by == null)
            return REFUSED;
        List<String> phones = keysBesides(r).stream().map(Server::phoneKey).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        return users.values().stream().filter(u -> u != by && u.phoneNumber != null && phones.contains(phoneKey(u.phoneNumber)))
                .collect(Collectors.toList());
    }

    static String phoneKey(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    static Object people(Req r) {
        if (byToken(r) == null)
            return REFUSED;
        return keysBesides(r).stream().map(users::get).filter(u -> u != null).collect(Collectors.toList());
    }

    static Object peopleContaining(Req r) {
        if (byToken(r) == null)
            return REFUSED;
        String pattern = r.get("str_ptrn") == null ? "" : r.get("str_ptrn").toLowerCase();
        return users.values().stream().filter(u -> u.username.toLowerCase().contains(pattern)).limit(20).collect(Collectors.toList());
    }

    static Object specialPostNumber(Req r) {
        User u = users.get(r.get("username"));
        if (byToken(r) == null || u == null)
            return REFUSED;
        return u.specialPosts;
    }

    /** toASkPerson accepts targetPerson's request: it moves from target's queue to target's followings. */
    static int acceptFollow(Req r) {
        User asked = users.get(r.get("toASkPerson")), target = users.get(r.get("targetPerson"));
        if (asked == null || target == null || !isOwner(r, asked.username) || !target.followings_queue.remove(asked.username))
            return 1;
        if (!target.followings.contains(asked.username))
            target.followings.add(asked.username);
        if (!asked.followers.contains(target.username))
            asked.followers.add(target.username);
        return 0;
    }

    /** A code that a new user enters as adviser code; it names the user who asked for it. */
    static Object inviteCode(Req r) {
        User u = users.get(r.get("username"));
        if (u == null || !isOwner(r, u.username))
            return REFUSED;
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        do {
            code.setLength(0);
            for (int i = 0; i < 8; i++)
                code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        } while (inviteCodes.containsKey(code.toString()));
        inviteCodes.put(code.toString(), u.username);
        Map<String, String> answer = new HashMap<>();
        answer.put("enc_str", code.toString());
        return answer;
    }

    /** A valid adviser code, once per user, gives the user and the adviser one special post each. */
    static int adviserCode(Req r) {
        User u = users.get(r.get("username"));
        String code = r.get("Code") == null ? "" : r.get("Code").trim().toUpperCase();
        User adviser = users.get(inviteCodes.get(code));
        if (u == null || !isOwner(r, u.username) || adviser == null || adviser == u || u.adviser != null)
            return 1;
        u.adviser = adviser.username;
        u.specialPosts++;
        adviser.specialPosts++;
        return 0;
    }

    // ---------------------------------------------------------------- items and events

    /** Answers the new item's id, or -1. A special post uses up one of the publisher's. */
    static int addItem(Req r) throws IOException {
        User publisher = users.get(r.get("publisher"));
        String key = r.get("key") == null ? "" : r.get("key").toLowerCase();
        if (publisher == null || !isOwner(r, publisher.username)
                || !Arrays.asList("cinema", "concert", "conference", "restaurant", "trip").contains(key))
            return -1;
        boolean special = Boolean.parseBoolean(r.get("Special"));
        if (special && publisher.specialPosts < 1)
            return -1;
        Event e = new Event();
        e.ID = nextEvent++;
        e.key = key;
        e.range = number(r.get("range"));
        e.title = r.get("title");
        e.description = r.get("description");
        e.location = r.get("location");
        e.startDate = r.get("start_date");
        e.filmName = r.get("film_name");
        e.singer = r.get("concert");
        e.presenter = r.get("presenter");
        e.mealMode = r.get("meal_mode");
        Item item = new Item();
        item.ID = nextItem++;
        item.publisher = publisher.username;
        item.eventKey = key;
        item.event = String.valueOf(e.ID);
        item.accessType = r.get("access_type");
        item.special = special;
        item.image = saveImage(r, "Event_Images");
        if (special)
            publisher.specialPosts--;
        events.put(e.ID, e);
        items.put(item.ID, item);
        return item.ID;
    }

    static Event event(String key, String id) {
        Event e = events.get(number(id));
        return e != null && e.key.equalsIgnoreCase(key) ? e : null;
    }

    static boolean isPublic(Item item) {
        return "PUBLIC".equalsIgnoreCase(item.accessType);
    }

    static boolean visible(Item item, User viewer) {
        return isPublic(item) || item.publisher.equals(viewer.username) || viewer.followings.contains(item.publisher);
    }

    /** Newest first. */
    static List<Item> select(Predicate<Item> which) {
        return items.descendingMap().values().stream().filter(which).collect(Collectors.toList());
    }

    static <T> List<T> page(List<T> list, String index) {
        int from = Math.max(0, number(index));
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())));
    }

    static Object world(Req r) {
        if (byToken(r) == null)
            return REFUSED;
        return page(select(Server::isPublic), r.get("index"));
    }

    static List<Item> homeItems(User u) {
        return select(i -> i.publisher.equals(u.username) || u.followings.contains(i.publisher));
    }

    /** The home list starts with the "add" row, then the items of the user and of those followed. */
    static Object home(Req r) {
        User u = users.get(r.get("username"));
        if (byToken(r) == null || u == null)
            return REFUSED;
        List<Object> list = new ArrayList<>();
        list.add(Collections.singletonMap("addItem", true));
        list.addAll(homeItems(u));
        return page(list, r.get("index"));
    }

    /** The items of the users named as field names. */
    static Object itemsOfPublishers(Req r) {
        if (byToken(r) == null)
            return REFUSED;
        List<String> publishers = keysBesides(r);
        return select(i -> publishers.contains(i.publisher));
    }

    /** Public items of users not followed yet: special ones first, then the most visited. */
    static Object suggestions(Req r) {
        User u = byToken(r);
        if (u == null)
            return REFUSED;
        return select(i -> isPublic(i) && !i.publisher.equals(u.username) && !u.followings.contains(i.publisher)).stream()
                .sorted(Comparator.comparing((Item i) -> !i.special).thenComparing(i -> -i.visitorNumber))
                .limit(SUGGESTIONS).collect(Collectors.toList());
    }

    static Object itemsWithTag(Req r) {
        User u = byToken(r);
        if (u == null)
            return REFUSED;
        String pattern = r.get("str_ptrn") == null ? "" : r.get("str_ptrn").toLowerCase();
        return select(i -> visible(i, u) && i.tags.stream().anyMatch(t -> t.toLowerCase().contains(pattern)));
    }

    /** The public item with most visits, null when there is none. */
    static Object mostVisited(Req r) {
        if (byToken(r) == null)
            return REFUSED;
        return select(Server::isPublic).stream().max(Comparator.comparingInt(i -> i.visitorNumber)).orElse(null);
    }

    static int increase(Req r, boolean visit) {
        Item item = items.get(number(r.get("itemID")));
        if (item == null || byToken(r) == null)
            return 1;
        if (visit)
            item.visitorNumber++;
        else
            item.reports++;
        return 0;
    }

    /** The field names besides ITEM_ID and Token are the item's tags, which they replace. */
    static int editTags(Req r) {
        Item item = items.get(number(r.get("ITEM_ID")));
        if (item == null || !isOwner(r, item.publisher))
            return 1;
        item.tags = new LinkedList<>(keysBesides(r, "ITEM_ID"));
        return 0;
    }

    /** Sets the attenders (a JSON array, within the event's range) or the message to attenders. */
    static int updateItem(Req r) {
        Item item = items.get(number(r.get("ID")));
        if (item == null || byToken(r) == null)
            return 1;
        if (r.get("attenders") != null) {
            LinkedList<String> attenders = jsonList(r.get("attenders"));
            if (attenders.size() > events.get(number(item.event)).range)
                return 1;
            item.attenders = attenders;
        }
        if (r.get("To_Attenders_Message") != null) {
            if (!isOwner(r, item.publisher))
                return 1;
            item.broadcastMessage = r.get("To_Attenders_Message");
        }
        return 0;
    }

    static int updateWholeItem(Req r) {
        Item item = items.get(number(r.get("ID")));
        if (item == null || !isOwner(r, item.publisher))
            return 1;
        Event e = events.get(number(item.event));
        Map<String, String> f = r.fields;
        if (f.containsKey("range_number"))
            e.range = number(f.get("range_number"));
        e.title = f.getOrDefault("title", e.title);
        e.location = f.getOrDefault("location", e.location);
        e.description = f.getOrDefault("description", e.description);
        e.startDate = f.getOrDefault("start_date", e.startDate);
        e.filmName = f.getOrDefault("film_name", e.filmName);
        e.singer = f.getOrDefault("singer", e.singer);
        e.presenter = f.getOrDefault("presenter", e.presenter);
        e.mealMode = f.getOrDefault("meal_mode", e.mealMode);
        item.accessType = f.getOrDefault("access_type", item.accessType);
        return 0;
    }

    static int deleteItem(Req r) {
        Item item = items.get(number(r.get("id")));
        if (item == null || !isOwner(r, item.publisher))
            return 1;
        items.remove(item.ID);
        events.remove(number(item.event));
        return 0;
    }

    // ---------------------------------------------------------------- reports and counts

    static int addReport(Req r) {
        if (byToken(r) == null || !users.containsKey(r.get("owner")))
            return 1;
        Report report = new Report();
        report.id = nextReport++;
        report.owner = r.get("owner");
        report.value = r.get("value");
        report.subValue = r.get("sub_value");
        report.type = r.get("type");
        report.picture_link = r.get("picture");
        report.timeStamp = now();
        reports.put(report.id, report);
        return 0;
    }

    static Object reportsOf(Req r) {
        String owner = r.get("owner");
        if (!isOwner(r, owner))
            return REFUSED;
        return reports.descendingMap().values().stream().filter(x -> x.owner.equals(owner)).collect(Collectors.toList());
    }

    static int deleteReport(Req r) {
        Report report = reports.get(number(r.get("id")));
        if (report == null || !isOwner(r, report.owner))
            return 1;
        reports.remove(report.id);
        return 0;
    }

    static Object counts(Req r) {
        User u = users.get(r.get("owner"));
        if (byToken(r) == null || u == null)
            return REFUSED;
        Counts c = new Counts();
        c.home_count = homeItems(u).size();
        c.world_count = select(Server::isPublic).size();
        c.users_count = users.size();
        c.followers_count = u.followers.size();
        c.followings_count = u.followings.size();
        c.user_reports_count = (int) reports.values().stream().filter(x -> x.owner.equals(u.username)).count();
        return c;
    }

    // ---------------------------------------------------------------- occasions

    /**
     * "MM-DD" (month 01-12) of a date the app sends: year-month-day as Setting.getTime writes it,
     * with the month as Calendar.MONTH (zero-based), e.g. "2024-2-21" for 21 March.
     */
    static String monthDay(String date) {
        Matcher m = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)").matcher(date == null ? "" : date);
        if (!m.find())
            throw new IllegalArgumentException("Not a date: " + date);
        return String.format("%02d-%02d", Integer.parseInt(m.group(2)) + 1, Integer.parseInt(m.group(3)));
    }

    static Object occasion(Req r) {
        if (byToken(r) == null)
            return REFUSED;
        Map<String, String> answer = new HashMap<>();
        String title = occasions.get(monthDay(r.get("date")));
        if (title != null)
            answer.put("title", title);
        return answer;
    }

    static Object specialDay(Req r) {
        return specialDays.contains(monthDay(r.get("today_date"))) ? 1 : 0;
    }

    /** The address of the month's background picture (month_number 0-11). */
    static Object background(Req r) {
        int month = number(r.get("month_number"));
        if (!backgrounds.containsKey(month))
            return null;
        return baseUrl + "Touch/Application_Images/month_" + month + ".png";
    }
}
