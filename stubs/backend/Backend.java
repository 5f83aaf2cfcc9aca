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
        public String username, email, password, role, photo = "";
        Map<String, Object> profile = new LinkedHashMap<>();
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> errorReports = new ArrayList<>();
    public final List<String> purchaseTokens = new ArrayList<>();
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
        } catch (RuntimeException e) {
            status = 400;
            answer = result(false, "message", String.valueOf(e.getMessage()));
        }
        byte[] out;
        if (answer instanceof byte[]) {
            out = (byte[]) answer;
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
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

    private Object route(HttpExchange exchange, String path, Map<String, Object> body, String caller) {
        String action = str(body, "action");
        switch (path) {
            case "login": return login(exchange, body);
            case "register": return register(body);
            case "verification_code": return verificationCode(body);
            case "reset_password": return resetPassword(body);
            case "error_report":
                synchronized (errorReports) {
                    errorReports.add(body);
                }
                return result(true);
            case "verify_purchase":
                // stands in for the app store's check: no purchase can be had here
                synchronized (purchaseTokens) {
                    purchaseTokens.add(str(body, "purchaseToken"));
                }
                return result(false);
            default:
                return result(false, "message", "unknown call " + path + " " + action);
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

    /** Registers a client; "role" (which the apps never send) lets an administrator add a counsellor. */
    private Object register(Map<String, Object> body) {
        String username = str(body, "username");
        if (username.isEmpty() || str(body, "password").isEmpty() || users.containsKey(username)) {
            return result(false, "role", "");
        }
        User user = new User();
        user.username = username;
        user.email = str(body, "email");
        user.password = str(body, "password");
        user.role = body.containsKey("role") ? str(body, "role") : "free";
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
