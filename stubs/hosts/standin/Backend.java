package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in for the app's REST backend (accounts, OTP, RGB scenes, power monitoring, the IR remote catalogue)
 * and for a module's local RPC (what a module answers at its access-point address): one HTTP server on
 * 127.0.0.1 that keeps its state in memory. {@link #start()} sets the system property {@code eden.host}, which
 * points the app's REST base URLs, the module address and the internet check at this server.
 * Every reply carries the fields the app's callers read (responseCode 11100 = success, 11102 = refused).
 */
public final class Backend {
    public static final int OK = 11100;
    public static final int REFUSED = 11102;

    private static Backend running;

    private final HttpServer server;
    private final Random random = new Random();
    /** accounts by phone number */
    public final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** the last OTP sent to each phone (what an SMS would deliver) */
    public final Map<String, String> otps = new HashMap<>();
    /** RGB scenes by owner (phone) */
    public final Map<String, List<JsonObject>> scenes = new HashMap<>();
    /** power readings by device id: date (yyyy-MM-dd) -> {unit kWh, onDuration s} */
    public final Map<String, TreeMap<String, double[]>> power = new HashMap<>();
    /** real-time readings by device id */
    public final Map<String, JsonObject> realtime = new HashMap<>();
    /** IR catalogue: device type -> brand -> remote keys; remote key -> buttons */
    public final Map<String, Map<String, List<String>>> remoteCatalogue = new LinkedHashMap<>();
    public final Map<String, JsonArray> remoteButtons = new HashMap<>();
    /** the remote keys whose AC remote has heating keys (fetch-remote-info's heatSupport) */
    public final java.util.Set<String> heatSupport = new java.util.HashSet<>();
    /** the module reachable at the access-point address: its type, pins and gpio state (pin -> {state, value, reg}) */
    public String moduleType = "EDEN_4";
    public String modulePins = "4,5,12,13";
    public final Map<Integer, int[]> gpio = new TreeMap<>();
    public final JsonObject moduleConfig = new JsonObject();
    /** every request seen: "METHOD /path body" */
    public final List<String> requests = new ArrayList<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM and points the app at it; returns the running one. */
    public static synchronized Backend start() throws IOException {
        if (running == null) running = new Backend();
        System.setProperty("eden.host", "127.0.0.1:" + running.server.getAddress().getPort());
        return running;
    }

    /** Forgets all state (between tests). */
    public synchronized void reset() {
        accounts.clear(); otps.clear(); scenes.clear(); power.clear(); realtime.clear();
        remoteCatalogue.clear(); remoteButtons.clear(); heatSupport.clear(); gpio.clear(); requests.clear();
        moduleType = "EDEN_4"; modulePins = "4,5,12,13";
        for (String k : new ArrayList<>(moduleConfig.keySet())) moduleConfig.remove(k);
    }

    /** An account as the backend keeps it (as after signup and OTP verification). */
    public synchronized JsonObject addAccount(String phone, String password, String name, String uniqueIdentifier) {
        JsonObject a = new JsonObject();
        a.addProperty("phone", phone);
        a.addProperty("password", password);
        a.addProperty("name", name);
        a.addProperty("email", name.toLowerCase().replace(' ', '.') + "@mail.test");
        a.addProperty("uniqueIdentifier", uniqueIdentifier);
        a.addProperty("awsIdentifier", phone);
        a.addProperty("existingUser", false);
        a.addProperty("phoneVerified", true);
        accounts.put(phone, a);
        return a;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).trim();
        String op = path.substring(path.lastIndexOf('/') + 1).trim();
        String method = ex.getRequestMethod();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path + (text.isEmpty() ? "" : " " + text));
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonElement reply;
        try {
            reply = answer(method, op, body, query);
        } catch (RuntimeException e) {
            reply = result(REFUSED, "Bad request: " + e.getMessage());
        }
        if (reply == null) {
            send(ex, 404, "{\"responseCode\":404,\"responseMessage\":\"no such path: " + op + "\"}");
        } else {
            send(ex, 200, new Gson().toJson(reply));
        }
    }

    private JsonElement answer(String method, String op, JsonObject body, Map<String, String> query) {
        switch (op) {
            // accounts
            case "signup": return signup(body);
            case "sendotp": return sendOtp(str(body, "phone"));
            case "verifyotp": return verifyOtp(body);
            case "login": return login(body);
            case "forgotpassword": return forgotPassword(body);
            case "update-password": return updatePassword(body);
            case "profileupdate": return profileUpdate(body);
            // RGB scenes
            case "rgb-scene": return scene(method, body, query);
            // power monitoring
            case "power-monitor": return powerMonitor(query);
            case "power-monitor-realtime-info": {
                JsonObject r = realtime.get(query.get("deviceId"));
                if (r == null) return result(REFUSED, "No real-time data for this device");
                JsonObject out = r.deepCopy();
                out.addProperty("responseCode", OK);
                out.addProperty("responseMessage", "Success");
                return out;
            }
            // IR remote catalogue
            case "configure-remote": return configureRemote(body);
            case "fetch-remote-info": {
                JsonArray buttons = remoteButtons.get(query.get("remoteKey"));
                if (buttons == null) return result(REFUSED, "Remote not found");
                JsonObject out = result(OK, "Success");
                out.add("buttons", buttons.deepCopy());
                out.addProperty("heatSupport", heatSupport.contains(query.get("remoteKey")));
                return out;
            }
            // the module's local RPC
            case "GPIO.Write": {
                gpio.put(body.get("pin").getAsInt(), new int[] {body.get("value").getAsInt(), 0, body.has("reg") ? body.get("reg").getAsInt() : -1});
                return new JsonObject();
            }
            case "Config.Set": {                       // merged into what the module holds; no result (JSON null)
                merge(moduleConfig, body.getAsJsonObject("config"));
                return com.google.gson.JsonNull.INSTANCE;
            }
            case "Config.Save": return new JsonObject();
            case "Sys.GetInfo": {
                JsonObject wifi = new JsonObject();
                wifi.addProperty("sta_ip", "127.0.0.1");
                JsonObject out = new JsonObject();
                out.add("wifi", wifi);
                return out;
            }
            case "wifiSettings": {
                JsonObject sta = new JsonObject();
                sta.addProperty("ssid", str(body, "ssid"));
                sta.addProperty("pass", str(body, "pass"));
                moduleConfig.add("sta", sta);
                JsonObject out = new JsonObject();
                out.addProperty("type", moduleType);
                out.addProperty("pin", modulePins);
                return out;
            }
            case "gpioWriteLocal": {
                int pin = body.get("pin").getAsInt();
                int[] s = gpio.computeIfAbsent(pin, p -> new int[] {0, 0, -1});
                s[0] = body.get("state").getAsInt();
                return pinState(pin, s, false);
            }
            case "gpioDimLocal": {
                // as the module's firmware does on the cloud side (SimulatedModule): the level changes only while
                // the pin is on, and the reply carries the pin's own state (state 0 = "turn it on first")
                int pin = body.get("pin").getAsInt();
                int[] s = gpio.computeIfAbsent(pin, p -> new int[] {0, 0, -1});
                if (s[0] != 0) s[1] = body.get("value").getAsInt();
                return pinState(pin, s, true);
            }
            case "gpioDimShadowLocal": {
                int pin = body.get("pin").getAsInt();
                return pinState(pin, gpio.computeIfAbsent(pin, p -> new int[] {0, 0, -1}), true);
            }
            case "gpioShadowLocal": {
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, int[]> e : gpio.entrySet()) {
                    JsonObject g = pinState(e.getKey(), e.getValue(), false);
                    g.addProperty("reg", e.getValue()[2]);
                    list.add(g);
                }
                JsonObject out = new JsonObject();
                out.add("gpio", list);
                return out;
            }
            default: return null;
        }
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement have = into.get(e.getKey());
            if (have != null && have.isJsonObject() && e.getValue().isJsonObject()) merge(have.getAsJsonObject(), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    private static JsonObject pinState(int pin, int[] s, boolean withValue) {
        JsonObject o = new JsonObject();
        o.addProperty("pin", pin);
        o.addProperty("state", s[0]);
        if (withValue) o.addProperty("value", s[1]);
        return o;
    }

    private JsonObject signup(JsonObject body) {
        String phone = str(body, "phone");
        if (phone.isEmpty()) return result(REFUSED, "Phone number is required");
        if (accounts.containsKey(phone)) return result(REFUSED, "An account with this number already exists");
        JsonObject a = body.deepCopy();
        a.addProperty("uniqueIdentifier", "Home" + (100000 + random.nextInt(900000)));
        a.addProperty("awsIdentifier", phone);
        a.addProperty("existingUser", false);
        a.addProperty("phoneVerified", false);
        accounts.put(phone, a);
        otps.put(phone, newOtp());
        return result(OK, "Account created");
    }

    private JsonObject sendOtp(String phone) {
        if (!accounts.containsKey(phone)) return result(REFUSED, "No account with this number");
        otps.put(phone, newOtp());
        return result(OK, "OTP sent");
    }

    private JsonObject verifyOtp(JsonObject body) {
        String phone = str(body, "phone");
        JsonObject a = accounts.get(phone);
        String otp = otps.get(phone);
        if (a == null || otp == null || !otp.equals(str(body, "OTP"))) return result(REFUSED, "Invalid OTP");
        otps.remove(phone);
        a.addProperty("phoneVerified", true);
        return session(a, "Mobile number verified");
    }

    private JsonObject login(JsonObject body) {
        JsonObject a = find(body);
        if (a == null || !str(a, "password").equals(str(body, "password"))) return result(REFUSED, "Invalid credentials");
        return session(a, "Login successful");
    }

    private JsonObject forgotPassword(JsonObject body) {
        String phone = str(body, "phone");
        JsonObject a = accounts.get(phone);
        if (a == null) return result(REFUSED, "No account with this number");
        if (!body.has("password")) {                       // first step: send the OTP
            otps.put(phone, newOtp());
            return result(OK, "OTP sent");
        }
        String otp = otps.get(phone);
        if (otp == null || !otp.equals(str(body, "otp"))) return result(REFUSED, "Invalid OTP");
        otps.remove(phone);
        a.addProperty("password", str(body, "password"));
        return result(OK, "Password updated");
    }

    private JsonObject updatePassword(JsonObject body) {
        JsonObject a = find(body);
        if (a == null) return result(REFUSED, "No account with this number");
        if (body.has("oldPassword") && !str(a, "password").equals(str(body, "oldPassword"))) {
            return result(REFUSED, "Old password is wrong");
        }
        String next = body.has("newPassword") ? str(body, "newPassword") : str(body, "password");
        if (next.isEmpty()) return result(REFUSED, "New password is required");
        a.addProperty("password", next);
        return result(OK, "Password updated");
    }

    /** 11105: the session no longer holds (the password sent is not the account's): the app logs out. */
    public static final int LOGGED_OUT = 11105;

    /**
     * The account is the one the app's home_id (the phone or id it logged in with) names; the password it holds
     * must still be the account's. A new phone number re-keys the account and must be verified again; the OTP for
     * the number is sent.
     */
    private JsonObject profileUpdate(JsonObject body) {
        JsonObject key = new JsonObject();
        key.addProperty("home_id", str(body, "home_id"));
        JsonObject a = find(key);
        if (a == null) return result(REFUSED, "No account with this number");
        if (!str(a, "password").equals(str(body, "password"))) return result(LOGGED_OUT, "Session expired. Please log in again");
        String phone = str(body, "phone");
        if (!phone.equals(str(a, "phone"))) {
            if (accounts.containsKey(phone)) return result(REFUSED, "An account with this number already exists");
            accounts.remove(str(a, "phone"));
            a.addProperty("phone", phone);
            a.addProperty("awsIdentifier", phone);
            a.addProperty("phoneVerified", false);
            accounts.put(phone, a);
        }
        for (String k : new String[] {"name", "email", "countryCode"}) if (body.has(k)) a.add(k, body.get(k));
        a.addProperty("existingUser", false);
        otps.put(phone, newOtp());
        return session(a, "Profile updated");
    }

    private JsonElement scene(String method, JsonObject body, Map<String, String> query) {
        if (method.equals("GET")) {
            JsonObject out = result(OK, "Success");
            JsonArray list = new JsonArray();
            for (JsonObject s : scenes.getOrDefault(query.get("phone"), List.of())) list.add(s.deepCopy());
            out.add("scenes", list);
            out.addProperty("requestId", Long.toHexString(random.nextLong()));
            return out;
        }
        String owner = str(body, "phone");
        List<JsonObject> list = scenes.computeIfAbsent(owner, k -> new ArrayList<>());
        if (method.equals("DELETE")) {
            String id = str(body, "scene_id");
            boolean removed = list.removeIf(s -> id.equals(str(s.getAsJsonObject("rgb"), "id")));
            return removed ? result(OK, "Scene deleted") : result(REFUSED, "Scene not found");
        }
        JsonObject scene = body.has("scene") ? body.getAsJsonObject("scene") : body;   // the app posts {phone, countryCode, scene:{rgb}}
        if (!scene.has("rgb")) return result(REFUSED, "Scene is missing");
        JsonObject s = new JsonObject();
        s.add("rgb", scene.get("rgb").deepCopy());
        list.add(s);
        return result(OK, "Scene created");
    }

    private JsonObject powerMonitor(Map<String, String> query) {
        TreeMap<String, double[]> readings = power.get(query.get("deviceId"));
        if (readings == null) return result(REFUSED, "No data for this device");
        String from = isoDate(query.getOrDefault("startDate", "")), to = isoDate(query.getOrDefault("endDate", ""));
        JsonArray usage = new JsonArray(), x = new JsonArray(), y = new JsonArray();
        double total = 0;
        long on = 0;
        for (Map.Entry<String, double[]> e : readings.subMap(from, true, to.isEmpty() ? "\uffff" : to, true).entrySet()) {
            JsonObject u = new JsonObject();
            u.addProperty("date", e.getKey());
            u.addProperty("unit", e.getValue()[0]);
            u.addProperty("onDuration", (int) e.getValue()[1]);
            u.addProperty("timestamp", (int) (java.time.LocalDate.parse(e.getKey()).toEpochDay() * 86400));
            usage.add(u);
            x.add(e.getKey());
            y.add(String.valueOf(e.getValue()[0]));
            total += e.getValue()[0];
            on += (long) e.getValue()[1];
        }
        JsonObject out = result(OK, "Success");
        out.add("usage", usage);
        out.addProperty("totalPowerConsumed", total);
        out.addProperty("totalOnDuration", on);
        out.add("xAxis", x);
        out.add("yAxis", y);
        return out;
    }

    /** The app asks for power readings with dd-MM-yyyy dates; the readings are kept by yyyy-MM-dd. */
    private static String isoDate(String date) {
        return date.matches("\\d{2}-\\d{2}-\\d{4}") ? date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) : date;
    }

    private JsonObject configureRemote(JsonObject body) {
        if ("1".equals(str(body, "step"))) {
            Map<String, List<String>> brands = remoteCatalogue.get(str(body, "type"));
            if (brands == null) return result(REFUSED, "No remotes of this type");
            JsonObject out = result(OK, "Success");
            JsonArray names = new JsonArray();
            brands.keySet().forEach(names::add);
            out.add("brandNames", names);
            return out;
        }
        Map<String, List<String>> brands = remoteCatalogue.getOrDefault(str(body, "deviceType"), Map.of());
        List<String> keys = brands.get(str(body, "name"));
        if (keys == null) return result(REFUSED, "No remotes of this brand");
        JsonObject out = result(OK, "Success");
        JsonArray remotes = new JsonArray();
        for (String k : keys) {
            JsonObject r = new JsonObject();
            r.addProperty("key", k);
            r.addProperty("remoteImageUrl", "");
            remotes.add(r);
        }
        out.add("remotes", remotes);
        return out;
    }

    private JsonObject find(JsonObject body) {
        for (String k : new String[] {"phone", "uniqueIdentifier", "username", "homeId", "home_id"}) {
            String v = str(body, k);
            if (v.isEmpty()) continue;
            if (accounts.containsKey(v)) return accounts.get(v);
            for (JsonObject a : accounts.values()) if (v.equals(str(a, "uniqueIdentifier"))) return a;
        }
        return null;
    }

    private static JsonObject session(JsonObject a, String message) {
        JsonObject out = result(OK, message);
        for (String k : new String[] {"phone", "name", "email", "uniqueIdentifier", "awsIdentifier", "existingUser", "phoneVerified"}) {
            if (a.has(k)) out.add(k, a.get(k));
        }
        return out;
    }

    private String newOtp() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", code);
        o.addProperty("responseMessage", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8).trim(),
                    URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
