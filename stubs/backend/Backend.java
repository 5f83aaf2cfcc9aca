/*
 * Stand-in for the apps' REST server, which is not available: the replacement the client and
 * counsellor apps talk to. One file on com.sun.net.httpserver, its state in memory.
 * Start: java stubs/backend/Backend.java [port]   (port 8080 by default)
 * Every call is a POST of a JSON body, most with an "action"; the answer is {"result": {...}}.
 * A sign-in sets a session cookie; a call that carries no username is answered for the caller
 * that its cookie names. Only what the apps never write (albums, the two pages) is seeded, from
 * backend-data.json beside this file.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    /** A registered account: a client ("free" or "gold") or a counsellor ("platinum"). */
    public static class User {
        public String username, email, password, role, photo = "", name = "";
        public String dateFormat = "MM/dd/yyyy", darkTheme = "false";
        /** The client's profile, or the counsellor's details, as the apps send them. */
        public final Map<String, Object> profile = new ConcurrentHashMap<>();
        /** A counsellor's offered daily slots (GMT, 1..48); null until set, which offers all. */
        public List<Integer> availability;
    }

    public static class Booking {
        public int id;
        public String client, therapist, schedule;
        public int slot;
    }

    public static class Message {
        public int id;
        public String sender, receiver, text, time, attachmentName = "null", attachment = "";
        public boolean read;
    }

    public static class Reminder {
        public int id;
        public String username, message;
    }

    public static class Review {
        public int id, rating;
        public String username, therapist, text;
    }

    /** A finished call, as the counsellor's side records it (GMT times). */
    public static class CallRecord {
        public String therapist, caller, start, end;
    }

    /** The signalling of one appointment's call: who joined, and each one's unread messages. */
    static class CallRoom {
        final Map<String, List<Map<String, Object>>> inbox = new LinkedHashMap<>();
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> errorReports = new ArrayList<>();
    public final List<String> purchaseTokens = new ArrayList<>();
    public final List<Booking> bookings = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Reminder> reminders = new ArrayList<>();
    public final List<Review> reviews = new ArrayList<>();
    public final List<CallRecord> calls = new ArrayList<>();
    /** Case notes: counsellor -> client -> note. */
    public final Map<String, Map<String, String>> notes = new ConcurrentHashMap<>();
    final Map<Integer, CallRoom> rooms = new ConcurrentHashMap<>();
    private final Map<String, Object> seed = loadSeed();
    private int nextId = 1;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new Backend().start(port);
        System.out.println("backend listening on http://localhost:" + port);
    }

    public Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Object answer;
        int status = 200;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> body = text.isBlank() ? new LinkedHashMap<>() : Json.object(text);
            String caller = sessions.get(cookie(exchange));
            answer = route(exchange, path, body, caller);
            if (answer == null) {
                status = 404;
                answer = result(false, "message", "not found " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = result(false, "message", String.valueOf(e.getMessage()));
        }
        byte[] out;
        if (answer instanceof Html) {
            out = ((Html) answer).text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        } else if (answer instanceof byte[]) {
            out = (byte[]) answer;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("therapist_photo") ? "image/png" : path.startsWith("media/") ? "audio/wav" : "application/octet-stream");
        } else {
            out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SESSION")) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    static Map<String, Object> result(boolean success, Object... fields) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        for (int i = 0; i < fields.length; i += 2) {
            result.put((String) fields[i], fields[i + 1]);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        return answer;
    }

    static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** The username a call names, or else the one its session cookie names. */
    static String who(Map<String, Object> body, String caller) {
        String username = str(body, "username");
        return username.isEmpty() && caller != null ? caller : username;
    }

    private synchronized Object route(HttpExchange exchange, String path, Map<String, Object> body, String caller) {
        String action = str(body, "action");
        switch (path) {
            case "login": return login(exchange, body);
            case "register": return register(body);
            case "verification_code": return verificationCode(body);
            case "reset_password": return resetPassword(body);
            case "error_report":
                errorReports.add(body);
                return result(true);
            case "verify_purchase":
                // stands in for the app store's check: no purchase can be had here
                purchaseTokens.add(str(body, "purchaseToken"));
                return result(false);
            case "account": return deleteAccount(caller);
            case "settings": return settings(body, who(body, caller));
            case "preferences": return preferences(body, who(body, caller));
            case "profile": return profile(body, who(body, caller));
            case "therapists": return therapists();
            case "therapist_details": return therapistDetails(body);
            case "therapist_photo": return therapistPhoto(exchange);
            case "therapist_profile": return therapistProfile(body, caller);
            case "reviews": return reviews(body, who(body, caller));
            case "appointments": return appointments(body, caller);
            case "reminders": return reminders(body, caller);
            case "chat": return chat(body, caller);
            case "albums": return result(true, "data", seed.getOrDefault("albums", List.of()));
            case "pages/health_assessment":
            case "pages/wellness_articles":
                return page(path.substring(6));
            case "case_notes": return caseNotes(body, caller);
            case "calls": return calls(body, caller);
            case "signal": return signal(body);
            default:
                if (path.startsWith("media/")) return media(path);
                return result(false, "message", "unknown call " + path + " " + action);
        }
    }

    record Html(String text) {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadSeed() {
        try {
            return Json.object(java.nio.file.Files.readString(java.nio.file.Path.of("stubs/backend/backend-data.json")));
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    /** An album's media: ten seconds of a tone of the album's own pitch, as a 16-bit mono WAV; null for no album. */
    @SuppressWarnings("unchecked")
    private Object media(String path) {
        List<Object> albums = (List<Object>) seed.getOrDefault("albums", List.of());
        for (int a = 0; a < albums.size(); a++) {
            if (str((Map<String, Object>) albums.get(a), "videoURL").endsWith("/" + path)) {
                int rate = 8000, samples = rate * 10;
                java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 2 * samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                        .putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
                for (int i = 0; i < samples; i++) {
                    wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 220 * (a + 2) * i / rate)));
                }
                return wav.array();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object page(String name) {
        Map<String, Object> pages = (Map<String, Object>) seed.getOrDefault("pages", Map.of());
        return new Html(String.valueOf(pages.getOrDefault(name, "<html><body></body></html>")));
    }

    private static String gmtNow() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date());
    }

    private static String day(String value) {
        return value.length() >= 10 ? value.substring(0, 10) : value;
    }

    private boolean online(String username) {
        return sessions.containsValue(username);
    }

    private Object deleteAccount(String caller) {
        if (caller == null || users.remove(caller) == null) {
            return result(false);
        }
        sessions.values().removeIf(caller::equals);
        bookings.removeIf(b -> caller.equals(b.client) || caller.equals(b.therapist));
        reminders.removeIf(r -> caller.equals(r.username));
        return result(true);
    }

    /** The account's name, email and photo; without an action, saves them (and the password). */
    private Object settings(Map<String, Object> body, String username) {
        User user = users.get(username);
        if (user == null) {
            return result(false, "name", "", "email", "", "photo", "", "date_format", "", "dark_theme", "");
        }
        if (!"getDetails".equals(str(body, "action"))) {
            String newPassword = str(body, "newPassword");
            if (!newPassword.isEmpty()) {
                if (!user.password.equals(str(body, "oldPassword")) || newPassword.length() < 7) {
                    return result(false, "message", "the current password is wrong");
                }
                user.password = newPassword;
            }
            if (body.containsKey("name")) user.name = str(body, "name");
            if (body.containsKey("email")) user.email = str(body, "email");
            if (!str(body, "photo").isEmpty()) user.photo = str(body, "photo");
            preferences(body, username);
        }
        return result(true, "name", user.name, "email", user.email, "photo", user.photo,
                "date_format", user.dateFormat, "dark_theme", user.darkTheme);
    }

    /** The date format and theme; without an action, saves them. */
    private Object preferences(Map<String, Object> body, String username) {
        User user = users.get(username);
        if (user == null) {
            return result(false, "date_format", "", "dark_theme", "");
        }
        if (!"getDetails".equals(str(body, "action"))) {
            if (body.containsKey("date_format")) user.dateFormat = str(body, "date_format");
            if (body.containsKey("dark_theme")) user.darkTheme = str(body, "dark_theme");
        }
        return result(true, "date_format", user.dateFormat, "dark_theme", user.darkTheme);
    }

    private static final String[] PROFILE = {"age", "gender", "phone", "address", "education", "occupation", "married", "allergies", "illnesses"};

    /** The client's profile; without an action, saves it. */
    private Object profile(Map<String, Object> body, String username) {
        User user = users.get(username);
        if (user == null) {
            return result(false);
        }
        if (!"getDetails".equals(str(body, "action"))) {
            for (String key : PROFILE) {
                user.profile.put(key, str(body, key));
            }
        }
        Map<String, Object> answer = result(true);
        for (String key : PROFILE) {
            result(answer).put(key, String.valueOf(user.profile.getOrDefault(key, key.equals("gender") || key.equals("married") ? "unknown" : "")));
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> answer) {
        return (Map<String, Object>) answer.get("result");
    }

    private String detail(User user, String key) {
        return String.valueOf(user.profile.getOrDefault(key, ""));
    }

    private int experience(User user) {
        try {
            return Integer.parseInt(detail(user, "experience").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object therapists() {
        List<Object> data = new ArrayList<>();
        for (User user : users.values()) {
            if ("platinum".equalsIgnoreCase(user.role)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", user.name.isEmpty() ? detail(user, "name").isEmpty() ? user.username : detail(user, "name") : user.name);
                row.put("username", user.username);
                row.put("active", String.valueOf(online(user.username)));
                row.put("verified", String.valueOf(!detail(user, "qualification").isEmpty()));
                row.put("experience", experience(user));
                row.put("qualification", detail(user, "qualification"));
                data.add(row);
            }
        }
        return result(true, "data", data);
    }

    private Object therapistDetails(Map<String, Object> body) {
        User user = users.get(str(body, "therapist_username"));
        if (user == null) {
            return result(false);
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("name", detail(user, "name").isEmpty() ? user.username : detail(user, "name"));
        details.put("location", detail(user, "location"));
        details.put("experience", experience(user));
        details.put("photo", user.photo);
        return result(true, "details", details);
    }

    private Object therapistPhoto(HttpExchange exchange) {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        User user = users.get(query.replace("therapist_username=", ""));
        String photo = user != null && !user.photo.isEmpty() ? user.photo : String.valueOf(seed.getOrDefault("photo", ""));
        return java.util.Base64.getMimeDecoder().decode(photo);
    }

    private static final String[] THERAPIST = {"name", "location", "experience", "qualification", "about", "billing_rate", "account_name",
            "account_number", "account_type", "routing_number", "swift_code", "bank_name", "phone_country_code", "phone_number", "therapyIds"};

    /** The counsellor's details and banking fields (the answer spells one "rounting_number"). */
    private Object therapistProfile(Map<String, Object> body, String caller) {
        String username = str(body, "therapist_username").isEmpty() ? who(body, caller) : str(body, "therapist_username");
        User user = users.get(username);
        if (user == null) {
            return result(false);
        }
        if ("updateTherapist".equals(str(body, "action"))) {
            for (String key : THERAPIST) {
                if (body.containsKey(key)) user.profile.put(key, body.get(key));
            }
            return result(true);
        }
        Map<String, Object> details = new LinkedHashMap<>();
        for (String key : THERAPIST) {
            details.put(key, user.profile.getOrDefault(key, ""));
        }
        details.put("rounting_number", details.remove("routing_number"));
        // the therapy ids (1-based) come back as a JSON array of their names, in a string
        List<Object> therapies = new ArrayList<>();
        List<?> names = (List<?>) seed.getOrDefault("therapies", List.of());
        for (String id : String.valueOf(details.remove("therapyIds")).split(",")) {
            int index = (int) number(id) - 1;
            if (index >= 0 && index < names.size()) therapies.add(names.get(index));
        }
        details.put("therapy", Json.write(therapies));
        details.put("billing_rate", rate(user));
        details.put("account_type", (int) number(user.profile.get("account_type")));
        details.put("username", username);
        return result(true, "details", details);
    }

    private static double number(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double rate(User user) {
        return number(user.profile.get("billing_rate"));
    }

    private Object reviews(Map<String, Object> body, String username) {
        String therapist = str(body, "therapist_username");
        if ("updateReview".equals(str(body, "action"))) {
            if (!users.containsKey(therapist) || !users.containsKey(username)) {
                return result(false);
            }
            Review review = reviews.stream().filter(r -> r.therapist.equals(therapist) && r.username.equals(username)).findFirst().orElse(null);
            if (review == null) {
                review = new Review();
                review.id = nextId++;
                review.username = username;
                review.therapist = therapist;
                reviews.add(review);
            }
            review.rating = (int) number(body.get("rating"));
            review.text = str(body, "review");
            return result(true);
        }
        List<Object> data = new ArrayList<>();
        for (Review review : reviews) {
            if (review.therapist.equals(therapist)) {
                User author = users.get(review.username);
                data.add(Map.of("rating", review.rating, "username", review.username, "therapist", review.therapist,
                        "review", review.text, "id", review.id, "name", author == null || author.name.isEmpty() ? review.username : author.name));
            }
        }
        return result(true, "data", data);
    }

    private List<Integer> offered(User therapist) {
        if (therapist.availability != null) {
            return therapist.availability;
        }
        List<Integer> all = new ArrayList<>();
        for (int slot = 1; slot <= 48; slot++) all.add(slot);
        return all;
    }

    private Booking booking(String therapist, String schedule, int slot) {
        for (Booking b : bookings) {
            if (b.therapist.equals(therapist) && b.schedule.equals(schedule) && b.slot == slot) return b;
        }
        return null;
    }

    private static Map<String, Object> bookingRow(Booking b, String username) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("schedule", b.schedule);
        row.put("id", b.id);
        row.put("slot", b.slot);
        row.put("status", true);
        row.put("username", username);
        return row;
    }

    /** Bookings, a counsellor's slots and availability, and the counsellor's active clients. */
    private Object appointments(Map<String, Object> body, String caller) {
        String action = str(body, "action");
        String therapistName = str(body, "therapist_username");
        User therapist = users.get(therapistName);
        switch (action) {
            case "getUserBookings": {
                String username = who(body, caller);
                String from = day(str(body, "start_date")), to = day(str(body, "end_date"));
                List<Object> data = new ArrayList<>();
                for (Booking b : bookings) {
                    if (b.client.equals(username) && b.schedule.compareTo(from) >= 0 && b.schedule.compareTo(to) <= 0) {
                        data.add(bookingRow(b, b.therapist));
                    }
                }
                return result(true, "data", data);
            }
            case "cancelAppointment": {
                String username = who(body, caller);
                int id = (int) number(body.get("appointment_id"));
                return result(bookings.removeIf(b -> b.id == id && b.client.equals(username)));
            }
            case "getTherapistAppointments": {
                if (therapist == null) return result(false, "data", List.of());
                // the offered slots repeat daily; at most 31 days of them are listed
                java.time.LocalDate from = java.time.LocalDate.parse(day(str(body, "start_date")));
                java.time.LocalDate to = java.time.LocalDate.parse(day(str(body, "end_date")));
                if (to.isAfter(from.plusDays(30))) to = from.plusDays(30);
                List<Object> data = new ArrayList<>();
                for (java.time.LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    for (int slot : offered(therapist)) {
                        Booking b = booking(therapistName, d.toString(), slot);
                        if (b != null) {
                            data.add(bookingRow(b, b.client));
                        } else {
                            data.add(Map.of("schedule", d.toString(), "slot", slot, "status", false, "id", 0, "username", ""));
                        }
                    }
                }
                return result(true, "data", data);
            }
            case "bookAppointment": {
                String username = who(body, caller);
                String schedule = day(str(body, "schedule"));
                int slot = (int) number(body.get("slot"));
                if (therapist == null || !users.containsKey(username) || !offered(therapist).contains(slot) || booking(therapistName, schedule, slot) != null) {
                    return result(false);
                }
                Booking b = new Booking();
                b.id = nextId++;
                b.client = username;
                b.therapist = therapistName;
                b.schedule = schedule;
                b.slot = slot;
                bookings.add(b);
                return result(true, "id", b.id);
            }
            case "getAvailability":
                return therapist == null ? result(false) : result(true, "slots", offered(therapist));
            case "setAvailability": {
                if (therapist == null) return result(false);
                List<Integer> slots = new ArrayList<>();
                for (Object slot : (List<?>) body.getOrDefault("slots", List.of())) slots.add((int) number(slot));
                therapist.availability = slots;
                return result(true, "slots", slots);
            }
            case "getActiveUserProfiles": {
                List<Object> data = new ArrayList<>();
                java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                for (Booking b : bookings) {
                    if (b.therapist.equals(caller)) seen.add(b.client);
                }
                for (String name : seen) {
                    User user = users.get(name);
                    if (user == null) continue;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("name", user.name);
                    row.put("username", user.username);
                    for (String key : PROFILE) {
                        if (!key.equals("married") && !key.equals("phone")) row.put(key, detail(user, key));
                    }
                    row.put("married", "married".equalsIgnoreCase(detail(user, "married")));
                    data.add(row);
                }
                return result(true, "data", data);
            }
            default:
                return result(false);
        }
    }

    /** A client's reminders; a counsellor adds one for a client (target_username). */
    private Object reminders(Map<String, Object> body, String caller) {
        String username = who(body, caller);
        switch (str(body, "action")) {
            case "addReminder": {
                String target = str(body, "target_username").isEmpty() ? username : str(body, "target_username");
                String text = str(body, "reminder_message");
                if (!users.containsKey(target) || text.isEmpty()) return result(false);
                Reminder reminder = new Reminder();
                reminder.id = nextId++;
                reminder.username = target;
                reminder.message = text;
                reminders.add(reminder);
                return result(true);
            }
            case "clear": {
                String id = str(body, "id");
                return result(reminders.removeIf(r -> String.valueOf(r.id).equals(id) && r.username.equals(username)));
            }
            case "clearAll":
                reminders.removeIf(r -> r.username.equals(username));
                return result(true);
            default: {
                List<Object> data = new ArrayList<>();
                for (Reminder r : reminders) {
                    if (r.username.equals(username)) {
                        data.add(Map.of("reminderId", String.valueOf(r.id), "operation", "remind", "reminderMessage", r.message, "numberOfFailures", 0));
                    }
                }
                return result(true, "data", data);
            }
        }
    }

    /**
     * Messages: a sent one is kept with its author as "participant" and its receiver as
     * "username", as the screens read them.
     */
    private Object chat(Map<String, Object> body, String caller) {
        switch (str(body, "action")) {
            case "addChat": {
                String sender = who(body, caller);
                String receiver = str(body, "participant");
                if (!users.containsKey(sender) || !users.containsKey(receiver)) return result(false);
                Message m = new Message();
                m.id = nextId++;
                m.sender = sender;
                m.receiver = receiver;
                m.text = str(body, "chatText");
                m.time = gmtNow();
                if (!str(body, "attachmentName").isEmpty()) {
                    m.attachmentName = str(body, "attachmentName");
                    m.attachment = str(body, "attachment");
                }
                messages.add(m);
                return result(true, "supportChatId", m.id);
            }
            case "setChatRead": {
                String sender = str(body, "sender"), receiver = str(body, "participant");
                for (Message m : messages) {
                    if (m.sender.equals(sender) && m.receiver.equals(receiver)) m.read = true;
                }
                return result(true);
            }
            case "getAttachment": {
                int id = (int) number(body.get("supportChatId"));
                for (Message m : messages) {
                    if (m.id == id) return java.util.Base64.getMimeDecoder().decode(m.attachment);
                }
                return new byte[0];
            }
            default: {
                String username = who(body, caller);
                List<Object> data = new ArrayList<>();
                for (Message m : messages) {
                    if (m.sender.equals(username) || m.receiver.equals(username)) {
                        User author = users.get(m.sender);
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("supportChatId", m.id);
                        row.put("participant", m.sender);
                        row.put("username", m.receiver);
                        row.put("chatText", m.text);
                        row.put("entryTime", m.time);
                        row.put("attachmentName", m.attachmentName);
                        row.put("name", author == null || author.name.isEmpty() ? m.sender : author.name);
                        row.put("readFlag", m.read);
                        row.put("active", online(m.sender.equals(username) ? m.receiver : m.sender));
                        data.add(row);
                    }
                }
                return result(true, "supportChats", data);
            }
        }
    }

    private Object caseNotes(Map<String, Object> body, String caller) {
        Map<String, String> mine = notes.computeIfAbsent(String.valueOf(caller), k -> new LinkedHashMap<>());
        if ("updateNote".equals(str(body, "action"))) {
            String client = str(body, "user");
            if (caller == null || !users.containsKey(client)) return result(false);
            mine.put(client, str(body, "note"));
            return result(true);
        }
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, String> note : mine.entrySet()) {
            User user = users.get(note.getKey());
            data.add(Map.of("username", note.getKey(), "name", user == null ? "" : user.name, "note", note.getValue()));
        }
        return result(true, "data", data);
    }

    private static long seconds(String gmt) {
        return java.time.LocalDateTime.parse(gmt.replace(' ', 'T')).toEpochSecond(java.time.ZoneOffset.UTC);
    }

    /** A call's length as HH:mm:ss and its amount at the counsellor's hourly rate. */
    private String[] cost(CallRecord call) {
        long length = Math.max(0, seconds(call.end) - seconds(call.start));
        User therapist = users.get(call.therapist);
        double amount = (therapist == null ? 0 : rate(therapist)) * length / 3600.0;
        return new String[] {String.format("%02d:%02d:%02d", length / 3600, length / 60 % 60, length % 60), String.format(java.util.Locale.US, "%.2f", amount)};
    }

    /** Call records: a counsellor's side posts them; transactions and reports are computed from them. */
    private Object calls(Map<String, Object> body, String caller) {
        switch (str(body, "action")) {
            case "getDetails": {
                String username = who(body, caller);
                // whole days: the app sends both bounds with the time of the request
                String from = day(str(body, "start_time")), to = day(str(body, "end_time"));
                List<Object> data = new ArrayList<>();
                for (CallRecord call : calls) {
                    if (call.therapist.equals(username) && day(call.start).compareTo(from) >= 0 && day(call.start).compareTo(to) <= 0) {
                        String[] cost = cost(call);
                        User client = users.get(call.caller);
                        data.add(Map.of("duration", cost[0], "amount", cost[1], "name", client == null || client.name.isEmpty() ? call.caller : client.name, "startCall", call.start));
                    }
                }
                return result(true, "transactions", data);
            }
            case "getBillingReport":
                return billingReport(String.valueOf(caller), str(body, "month").substring(0, 7));
            default: {
                CallRecord call = new CallRecord();
                call.therapist = who(body, caller);
                call.caller = str(body, "caller_username");
                call.start = str(body, "start_time");
                call.end = str(body, "end_time");
                if (!users.containsKey(call.therapist) || call.start.isEmpty() || call.end.isEmpty()) return result(false);
                calls.add(call);
                return result(true);
            }
        }
    }

    /** A one-page PDF listing the month's calls of the counsellor, with their total. */
    private byte[] billingReport(String therapist, String month) {
        List<String> lines = new ArrayList<>();
        lines.add("Billing report " + month + " - " + therapist);
        double total = 0;
        for (CallRecord call : calls) {
            if (call.therapist.equals(therapist) && call.start.startsWith(month)) {
                String[] cost = cost(call);
                lines.add(call.start + "  " + call.caller + "  " + cost[0] + "  $" + cost[1]);
                total += Double.parseDouble(cost[1]);
            }
        }
        lines.add(String.format(java.util.Locale.US, "Total: $%.2f", total));
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Call signalling: join an appointment's call, send to the other party, poll one's messages. */
    private Object signal(Map<String, Object> body) {
        int appointment = (int) number(body.get("appointment_id"));
        String username = str(body, "username");
        CallRoom room = rooms.computeIfAbsent(appointment, k -> new CallRoom());
        switch (str(body, "action")) {
            case "join":
                if (!room.inbox.containsKey(username)) {
                    for (List<Map<String, Object>> inbox : room.inbox.values()) inbox.add(Map.of("type", "joined", "username", username));
                    room.inbox.put(username, new ArrayList<>());
                }
                return result(true, "peers", room.inbox.size());
            case "send": {
                Map<String, Object> message = new LinkedHashMap<>(body);
                message.remove("action");
                for (Map.Entry<String, List<Map<String, Object>>> inbox : room.inbox.entrySet()) {
                    if (!inbox.getKey().equals(username)) inbox.getValue().add(message);
                }
                return result(true);
            }
            default: {
                List<Map<String, Object>> inbox = room.inbox.getOrDefault(username, new ArrayList<>());
                List<Object> out = new ArrayList<>(inbox);
                inbox.clear();
                return result(true, "messages", out);
            }
        }
    }

    private Object login(HttpExchange exchange, Map<String, Object> body) {
        User user = users.get(str(body, "username"));
        if (user == null || !user.password.equals(str(body, "password"))) {
            return result(false, "role", "", "photo", "");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.username);
        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
        return result(true, "role", user.role, "photo", user.photo);
    }

    /** Registers a free client; "role" (which the apps never send) lets an administrator add a counsellor. */
    private Object register(Map<String, Object> body) {
        String username = str(body, "username");
        if (username.isEmpty() || str(body, "password").isEmpty() || users.containsKey(username)) {
            return result(false, "role", "");
        }
        User user = new User();
        user.username = username;
        user.email = str(body, "email");
        user.password = str(body, "password");
        user.role = "platinum".equals(str(body, "role")) ? "platinum" : "free";
        users.put(username, user);
        return result(true, "role", user.role);
    }

    /** Issues a verification code for a username and its email (the code would be mailed). */
    private Object verificationCode(Map<String, Object> body) {
        User user = users.get(str(body, "username"));
        if (user == null || !user.email.equalsIgnoreCase(str(body, "email"))) {
            return result(false);
        }
        String code = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
        resetCodes.put(code, user.username);
        return result(true);
    }

    private Object resetPassword(Map<String, Object> body) {
        String password = str(body, "newPassword");
        if (!password.equals(str(body, "confirmPassword")) || password.length() < 7) {
            return result(false);
        }
        String username = resetCodes.remove(str(body, "code"));
        if (username == null || !users.containsKey(username)) {
            return result(false);
        }
        users.get(username).password = password;
        return result(true);
    }

    /** The code last issued for a user, as the mail would carry it. */
    public String codeFor(String username) {
        for (Map.Entry<String, String> entry : resetCodes.entrySet()) {
            if (entry.getValue().equals(username)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            return (Map<String, Object>) new Json(text).value();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return list;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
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
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    return word.contains(".") || word.contains("e") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                return sb.append('"').toString();
            }
            if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object o : (List<?>) value) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(o));
                }
                return sb.append(']').toString();
            }
            return String.valueOf(value);
        }
    }
}
