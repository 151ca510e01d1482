/*
 * Stand-in for the app's smart-home modules on the cloud side (their firmware's MQTT link to AWS IoT) and for
 * their AWS IoT device shadows: one paho MQTT client per module, connected to the broker stand-in, answering the
 * requests the app publishes and keeping each module's state.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A module, as the app's AwsServiceClass / AwsIRServiceClass and their callbacks expect it to answer (the module id
 * is the app's Device.deviceUid / RgbDevice.deviceId / RoomIR.deviceUid):
 * <pre>
 * in  {id}/request                     {"gpio":{"pin","state","reg"[,"time"]}}  -> {id}/response {"pin","state","reg"}
 *                                      {"rgb":{"id","i","no","t1","t2","c1".."c5","n"}} -> {id}/response {"rgb":{...}}
 * in  {id}/request/dim/slider          {"pin","state","value","fade"} -> {id}/response/dim/slider {"pin","state","value"}
 *                                      (the level changes only while the pin is on; state 0 = "turn it on first")
 * in  {id}/request/dim/slider/shadow   {"pin"}                        -> {id}/response/dim/slider/shadow {"pin","state","value"}
 * in  {id}/request/ir                  {"cmd","type"[,"name"]}        -> {id}/response/ir {"reply": name | "success" | "failure"}
 *                                      ("failure" when cmd/type is no IR code of the catalogue the REST backend
 *                                      stand-in serves, e.g. the app's "text"/"text2" placeholders)
 * in  $aws/things/{id}/shadow/get      ""  -> $aws/things/{id}/shadow/get/accepted, the shadow document:
 *        switch modules {"state":{"reported":{"gpio":[{"pin":"4","state":"1","reg":"0"},...]}},"version","timestamp"}
 *        touch panels (EDEN_S2/S3/S4/S6/S4F1/S6F1) {"state":{"reported":{"pin_1":{"state":1,"reg":0},...}}, ...}
 *        curtains (EDEN_CURTAIN) gpio entries {"pin","state","time"}, under "state"."reported" and also under a
 *          top-level "reported", which is where the app's curtain parser (CurtainBase) reads them
 *        RGB (EDEN_RGB) {"state":{"reported":{"rgb":{...}}}, ...}
 * in  aws/things/{id}/shadow/power/get ""  -> aws/things/{id}/shadow/power/update {"state":{"reported":{"gpio":[...]}}}
 * out $aws/things/{id}/shadow/update/accepted after every change (the module reporting to its shadow; touch
 *     panels' only reply), with the changed pin (or rgb) in the same layout as the get document.
 * </pre>
 * Requests naming a pin the module does not have are ignored (no reply), as is a payload that is not JSON.
 * Everything received is kept in {@link #requests}. Replies go out from the module's own thread (a blocking
 * publish inside paho's messageArrived can deadlock paho).
 *
 * Lives in the class loader of its caller (a Robolectric test: the sandbox's); it reaches the broker over TLS
 * with the trust store {@link CloudStandIn#start()} made, without a client certificate.
 */
public final class SimulatedModule implements AutoCloseable {

    /** Told of every pin change (from a request, by hand, or by a cloud function's command). */
    public interface Listener {
        void changed(SimulatedModule module, int pin, int before, int after);
    }

    /** The touch-panel types the app reads in the pin_N shadow layout (AwsServiceClass). */
    static final Set<String> TOUCH_PANELS = Set.of("EDEN_S2", "EDEN_S3", "EDEN_S4", "EDEN_S6", "EDEN_S4F1", "EDEN_S6F1");

    private static final Map<String, SimulatedModule> MODULES = new LinkedHashMap<>();
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public final String id;
    public final String type;
    /** the room this module is in, as the tracking records (GetTrackingData) name it */
    public volatile String room = "HOME";
    /** the home this module belongs to, as the tracking records name it */
    public volatile String home = "";
    /** "topic payload" of everything the module received, oldest first */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** the IR commands an IR blaster was asked to send (payloads) */
    public final List<String> irCommands = new CopyOnWriteArrayList<>();

    /** pin -> {state, reg, value (dim level), time (curtain run time, ms)} */
    private final Map<Integer, int[]> pins = new TreeMap<>();
    private JsonObject rgb = defaultRgb();
    private int version;
    private final ExecutorService worker;
    private final MqttClient client;

    private SimulatedModule(String id, String type, int[] pinNumbers) throws Exception {
        this.id = id;
        this.type = type;
        for (int p : pinNumbers) pins.put(p, new int[] {0, 0, 0, 5000});
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "module-" + id);
            t.setDaemon(true);
            return t;
        });
        client = connect(id, new MqttCallback() {
            @Override public void connectionLost(Throwable cause) { }
            @Override public void deliveryComplete(IMqttDeliveryToken token) { }
            @Override public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                worker.execute(() -> handle(topic, payload));
            }
        });
        client.subscribe(new String[] {
                id + "/request", id + "/request/dim/slider", id + "/request/dim/slider/shadow", id + "/request/ir",
                "$aws/things/" + id + "/shadow/get", "aws/things/" + id + "/shadow/power/get"},
                new int[] {1, 1, 1, 1, 1, 1});
    }

    // ---------------------------------------------------------------- registry (what a test uses)

    /**
     * Brings a module online (replacing one with the same id): type as the module reports it (EDEN_4, EDEN_S4,
     * EDEN_CURTAIN, EDEN_RGB, EDEN_IR, ...), pins as its "pin" list (e.g. 4, 5, 12, 13); all pins start off.
     */
    public static SimulatedModule add(String id, String type, int... pins) throws Exception {
        SimulatedModule old;
        synchronized (MODULES) {
            old = MODULES.remove(id);
        }
        if (old != null) old.close();
        SimulatedModule m;
        try {
            m = new SimulatedModule(id, type, pins);
        } catch (MqttException dropped) {
            // Moquette 0.17 now and then drops a connection whose SUBSCRIBE comes right after its CONNECT
            m = new SimulatedModule(id, type, pins);
        }
        synchronized (MODULES) {
            MODULES.put(id, m);
        }
        return m;
    }

    /** The module with this id, or null. */
    public static SimulatedModule get(String id) {
        synchronized (MODULES) {
            return MODULES.get(id);
        }
    }

    public static List<SimulatedModule> all() {
        synchronized (MODULES) {
            return new ArrayList<>(MODULES.values());
        }
    }

    /** Takes every module offline and forgets it. */
    public static void removeAll() {
        for (SimulatedModule m : all()) m.close();
        synchronized (MODULES) {
            MODULES.clear();
        }
    }

    public static void addListener(Listener l) {
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    // ---------------------------------------------------------------- state

    public synchronized List<Integer> pins() {
        return new ArrayList<>(pins.keySet());
    }

    /** The pin's state (0 off; a fan's level 1..4); -1 for a pin the module does not have. */
    public synchronized int state(int pin) {
        int[] p = pins.get(pin);
        return p == null ? -1 : p[0];
    }

    public synchronized int reg(int pin) {
        int[] p = pins.get(pin);
        return p == null ? -1 : p[1];
    }

    /** The dim level (0..100) of the pin. */
    public synchronized int value(int pin) {
        int[] p = pins.get(pin);
        return p == null ? -1 : p[2];
    }

    /** A curtain pin's run time in ms. */
    public synchronized int time(int pin) {
        int[] p = pins.get(pin);
        return p == null ? -1 : p[3];
    }

    /** The RGB controller's state, {"id","i","no","t1","t2","c1".."c5","n"}. */
    public synchronized String rgb() {
        return rgb.toString();
    }

    /** Sets the dim level without reporting (the level the module starts with). */
    public synchronized void setValue(int pin, int value) {
        int[] p = pins.get(pin);
        if (p != null) p[2] = value;
    }

    /** Sets the RGB state without reporting (the state the controller starts with). */
    public synchronized void setRgb(String json) {
        rgb = JsonParser.parseString(json).getAsJsonObject();
    }

    /** The switch on the wall pressed by hand: the pin changes and the module reports it as it does for a request. */
    public void press(int pin, int state) throws Exception {
        press(pin, state, -1);
    }

    /** As {@link #press(int, int)}, also setting the register (a fan's last level); -1 keeps it. */
    public void press(int pin, int state, int reg) throws Exception {
        worker.submit(() -> {
            if (apply(pin, state, reg, -1)) reportGpio(pin);
            return null;
        }).get(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        worker.shutdownNow();
        try {
            if (client.isConnected()) client.disconnect(2000);
            client.close();
        } catch (Exception e) {
            // already gone
        }
    }

    @Override
    public String toString() {
        synchronized (this) {
            StringBuilder sb = new StringBuilder(id + " " + type + " {");
            pins.forEach((p, s) -> sb.append(" ").append(p).append("=").append(s[0]));
            return sb.append(" }").toString();
        }
    }

    // ---------------------------------------------------------------- the firmware

    private void handle(String topic, String payload) {
        requests.add(topic + " " + payload);
        try {
            String request = id + "/request";
            if (topic.equals(request)) {
                onRequest(JsonParser.parseString(payload).getAsJsonObject());
            } else if (topic.equals(request + "/dim/slider")) {
                onDimSlider(JsonParser.parseString(payload).getAsJsonObject());
            } else if (topic.equals(request + "/dim/slider/shadow")) {
                onDimSliderShadow(JsonParser.parseString(payload).getAsJsonObject());
            } else if (topic.equals(request + "/ir")) {
                onIr(JsonParser.parseString(payload).getAsJsonObject());
            } else if (topic.equals("$aws/things/" + id + "/shadow/get")) {
                publish("$aws/things/" + id + "/shadow/get/accepted", shadowDocument(null));
            } else if (topic.equals("aws/things/" + id + "/shadow/power/get")) {
                JsonObject doc = new JsonObject();
                doc.add("state", reported("gpio", gpioList(null, false)));
                publish("aws/things/" + id + "/shadow/power/update", doc);
            }
        } catch (RuntimeException e) {
            // not JSON, or not the fields the firmware reads: ignored, as the firmware does
        }
    }

    private void onRequest(JsonObject o) {
        if (o.has("gpio")) {
            JsonObject g = o.getAsJsonObject("gpio");
            int pin = g.get("pin").getAsInt();
            int reg = g.has("reg") ? g.get("reg").getAsInt() : -1;
            int time = g.has("time") ? g.get("time").getAsInt() : -1;
            if (apply(pin, g.get("state").getAsInt(), reg, time)) reportGpio(pin);
        } else if (o.has("rgb")) {
            JsonObject next;
            synchronized (this) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rgb").entrySet()) rgb.add(e.getKey(), e.getValue());
                next = rgb.deepCopy();
            }
            JsonObject reply = new JsonObject();
            reply.add("rgb", next);
            publish(id + "/response", reply);
            publish("$aws/things/" + id + "/shadow/update/accepted", document(reported("rgb", next.deepCopy())));
        }
    }

    private void onDimSlider(JsonObject o) {
        int pin = o.get("pin").getAsInt();
        JsonObject reply;
        synchronized (this) {
            int[] p = pins.get(pin);
            if (p == null) return;
            if (p[0] != 0) p[2] = o.get("value").getAsInt();
            reply = dimState(pin, p);
        }
        publish(id + "/response/dim/slider", reply);
    }

    private void onDimSliderShadow(JsonObject o) {
        int pin = o.get("pin").getAsInt();
        JsonObject reply;
        synchronized (this) {
            int[] p = pins.get(pin);
            if (p == null) return;
            reply = dimState(pin, p);
        }
        publish(id + "/response/dim/slider/shadow", reply);
    }

    private void onIr(JsonObject o) {
        irCommands.add(o.toString());
        String cmd = o.has("cmd") ? o.get("cmd").getAsString() : "";
        String type = o.has("type") ? o.get("type").getAsString() : "";
        JsonObject reply = new JsonObject();
        if (!isIrCode(cmd, type)) {
            reply.addProperty("reply", "failure");
        } else {
            reply.addProperty("reply", o.has("name") ? o.get("name").getAsString() : "success");
        }
        publish(id + "/response/ir", reply);
    }

    /** An IR code the blaster can send: one of the catalogue the REST backend stand-in serves. */
    static boolean isIrCode(String cmd, String type) {
        if (cmd.isEmpty()) return false;
        Backend backend;
        try {
            backend = Backend.start();
        } catch (Exception e) {
            return false;
        }
        synchronized (backend) {
            for (JsonArray buttons : backend.remoteButtons.values()) {
                for (JsonElement b : buttons) {
                    JsonObject button = b.getAsJsonObject();
                    if (button.has("code") && cmd.equals(button.get("code").getAsString())
                            && (!button.has("type") || type.equals(button.get("type").getAsString()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Sets a pin; tells the listeners; false if the module has no such pin. */
    private boolean apply(int pin, int state, int reg, int time) {
        int before;
        synchronized (this) {
            int[] p = pins.get(pin);
            if (p == null) return false;
            before = p[0];
            p[0] = state;
            if (reg != -1) p[1] = reg;
            if (time != -1) p[3] = time;
        }
        if (before != state) {
            for (Listener l : LISTENERS) {
                try {
                    l.changed(this, pin, before, state);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /** The firmware's report of a pin: its response topic, then its shadow. */
    private void reportGpio(int pin) {
        JsonObject response = new JsonObject();
        JsonObject shadow;
        synchronized (this) {
            int[] p = pins.get(pin);
            response.addProperty("pin", pin);
            response.addProperty("state", p[0]);
            response.addProperty("reg", p[1]);
            shadow = shadowDocument(pin);
        }
        publish(id + "/response", response);
        publish("$aws/things/" + id + "/shadow/update/accepted", shadow);
    }

    // ---------------------------------------------------------------- documents

    private String kind() {
        if (TOUCH_PANELS.contains(type)) return "touch";
        if (type.equals("EDEN_CURTAIN")) return "curtain";
        if (type.equals("EDEN_RGB")) return "rgb";
        return "gpio";
    }

    /** The shadow document with every pin (only) or one pin. */
    private synchronized JsonObject shadowDocument(Integer only) {
        switch (kind()) {
            case "touch": {
                JsonObject r = new JsonObject();
                pins.forEach((pin, s) -> {
                    if (only != null && !only.equals(pin)) return;
                    JsonObject t = new JsonObject();
                    t.addProperty("state", s[0]);
                    t.addProperty("reg", s[1]);
                    r.add("pin_" + pin, t);
                });
                return document(reported(null, r));
            }
            case "curtain": {
                JsonObject doc = document(reported("gpio", gpioList(only, true)));
                JsonObject top = new JsonObject();
                top.add("gpio", gpioList(only, true));
                doc.add("reported", top);
                return doc;
            }
            case "rgb":
                return document(reported("rgb", rgb.deepCopy()));
            default:
                return document(reported("gpio", gpioList(only, false)));
        }
    }

    /** [{"pin":"4","state":"1","reg":"0"}] (strings, as the app's Gpio reads them); curtains {"pin","state","time"} */
    private synchronized JsonArray gpioList(Integer only, boolean curtain) {
        JsonArray list = new JsonArray();
        pins.forEach((pin, s) -> {
            if (only != null && !only.equals(pin)) return;
            JsonObject g = new JsonObject();
            if (curtain) {
                g.addProperty("pin", pin);
                g.addProperty("state", s[0]);
                g.addProperty("time", s[3]);
            } else {
                g.addProperty("pin", String.valueOf(pin));
                g.addProperty("state", String.valueOf(s[0]));
                g.addProperty("reg", String.valueOf(s[1]));
            }
            list.add(g);
        });
        return list;
    }

    private static JsonObject dimState(int pin, int[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("pin", pin);
        o.addProperty("state", p[0]);
        o.addProperty("value", p[2]);
        return o;
    }

    /** {"reported": {key: value}} (or {"reported": value} with a null key) */
    private static JsonObject reported(String key, JsonElement value) {
        JsonObject r;
        if (key == null) {
            r = value.getAsJsonObject();
        } else {
            r = new JsonObject();
            r.add(key, value);
        }
        JsonObject state = new JsonObject();
        state.add("reported", r);
        return state;
    }

    /** An AWS IoT shadow document around {"reported": ...}. */
    private synchronized JsonObject document(JsonObject state) {
        JsonObject doc = new JsonObject();
        doc.add("state", state);
        doc.add("metadata", new JsonObject());
        doc.addProperty("version", ++version);
        doc.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return doc;
    }

    private static JsonObject defaultRgb() {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"id", "i", "no", "t1", "t2", "c1", "c2", "c3", "c4", "c5", "n"}) o.addProperty(k, "");
        o.addProperty("i", "100");
        o.addProperty("no", "1");
        o.addProperty("t1", "0");
        o.addProperty("t2", "0");
        o.addProperty("c1", "#FFFFFF");
        return o;
    }

    private void publish(String topic, JsonObject payload) {
        try {
            client.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- MQTT link

    /** A paho client connected to the broker stand-in over TLS (trusting its certificate, no client certificate). */
    static MqttClient connect(String clientId, MqttCallback callback) throws Exception {
        Map<String, String> cloud = CloudStandIn.start();
        KeyStore ts = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(cloud.get("trustStore"))) {
            ts.load(in, cloud.get("trustStorePassword").toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, tmf.getTrustManagers(), null);
        MqttClient c = new MqttClient("ssl://" + cloud.get("host") + ":" + cloud.get("port"), clientId, new MemoryPersistence());
        c.setCallback(callback);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setKeepAliveInterval(30);
        o.setConnectionTimeout(10);
        o.setSocketFactory(ssl.getSocketFactory());
        c.connect(o);
        return c;
    }
}
