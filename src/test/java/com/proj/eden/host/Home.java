package com.proj.eden.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.proj.eden.RealmController;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.model.TagModel;
import com.proj.eden.model.db.Board;
import com.proj.eden.model.db.Button;
import com.proj.eden.model.db.Device;
import com.proj.eden.model.db.Room;
import com.proj.eden.service.AwsServiceClass;
import com.proj.eden.service.createcertificate.LambdaCertificateUtility;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.realm.RealmList;
import standin.CloudStandIn;
import standin.SimulatedModule;

/**
 * A signed-in home with its rooms and modules, as the login leaves it: the session flags and the home's unique
 * identifier in the preferences, the rooms in the local store and in the cloud's {@code <home>/info} (the JSON
 * form the app keeps them in), and, for the cloud jobs, each module online behind the broker stand-in, the
 * phone's IoT certificate in the keystore (made by the app's LambdaCertificateUtility with the
 * IotCertificateGenerator function) and the cloud link (AwsServiceClass) run from the intent the app started.
 *
 * <pre>
 * Home home = new Home();
 * Room hall = home.room("Hall");
 * Device d = home.module(hall, "EDEN4A0117", "EDEN_4", "4:Lamp", "5:Socket:fan");   // pin:name[:icon]
 * home.signIn(app, true);          // true: the home screen starts the cloud link (as on first entry)
 * home.online(app);                // modules online, certificate made
 * ... open MainActivity, idle 1 s, then home.runCloudLink(home.startedService(app, AwsServiceClass.class));
 * home.close();                    // in @After
 * </pre>
 */
public final class Home {
    public static final String ID = "Home482913";
    /**
     * The IoT endpoint the app's onboarding stores each module with (DeviceConfigStatusActivity); the setting
     * eden.iot, set by the broker stand-in, has the app dial the broker in its place.
     */
    public static final String STORED_ENDPOINT = "mqtt-broker.example:8883";
    private static final Set<String> TOUCH_PANELS = Set.of("EDEN_S2", "EDEN_S3", "EDEN_S4", "EDEN_S6", "EDEN_S4F1", "EDEN_S6F1");

    public final List<Room> rooms = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** A room; its id is "room-" and the name in lower case. */
    public Room room(String name) {
        Room r = new Room();
        r.setId("room-" + name.toLowerCase(Locale.ROOT).replace(' ', '-'));
        r.setRoomName(name);
        rooms.add(r);
        return r;
    }

    /** A module on a new board ("Board n") of the room; buttons as "pin:name" or "pin:name:icon". */
    public Device module(Room room, String uid, String type, String... buttons) {
        String ip = "192.168.1." + (20 + devices.size());
        String dim = type.equals("EDEN_4D") ? "true" : "false";
        RealmList<Button> list = new RealmList<>();
        for (String b : buttons) {
            String[] p = b.split(":");
            Button button = new Button(uid, Integer.parseInt(p[0]), 0, p[1], ip, STORED_ENDPOINT, dim);
            button.setIcon(p.length > 2 ? p[2] : "");
            list.add(button);
        }
        Device device = new Device(list, ip, uid, STORED_ENDPOINT, dim, type);
        RealmList<Device> one = new RealmList<>();
        one.add(device);
        room.getBoards().add(new Board(room.getBoards().size() + 1, one, "Board " + (room.getBoards().size() + 1), "board-" + uid));
        devices.add(device);
        return device;
    }

    /** A module the app itself stored (as when the user adds one), brought online and awaited like the others. */
    public void adopt(Device device) {
        devices.add(device);
    }

    /**
     * The phone signed in to this home and its rooms stored, locally and in the cloud. With firstEntry the
     * home screen starts the cloud link 1 s after it opens (as after a fresh login); otherwise it does not.
     */
    public void signIn(Application app, boolean firstEntry) {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.putCurrentLogin(true);
        prefs.puttype(!firstEntry);
        prefs.setMobileVerified(true);
        prefs.setExistingUser(false);
        prefs.setUniqueIdentifier(ID);
        String json = new Gson().toJson(rooms);
        RealmController.getInstance().saveAllRoom(json);
        FirebaseDatabase.getInstance().getReference(ID).child("info").setValue(json);
    }

    /** Each module of this home online behind the broker (its pins those of its buttons), and the phone's IoT certificate. */
    public void online(Application app) throws Exception {
        for (Device d : devices) {
            int[] pins = new int[d.getButtons().size()];
            for (int i = 0; i < pins.length; i++) pins[i] = d.getButtons().get(i).getPinId();
            SimulatedModule.add(d.getDeviceUid(), d.getType(), pins).home = ID;
        }
        LambdaCertificateUtility certificates = new LambdaCertificateUtility(app);
        certificates.createCertificate(certificates.getCognitoCachingCredentialsProvider());
    }

    /** The simulated module of this id. */
    public static SimulatedModule module(String uid) {
        return SimulatedModule.get(uid);
    }

    /** The next service the app started of this class (others started before it are passed over). */
    public static Intent startedService(Application app, Class<?> type) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("the app started no " + type.getSimpleName());
    }

    /** The shown tile of this module's pin on the screen, laid out first as on a phone. */
    public static View tile(Activity screen, String uid, int pin) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        View v = find(root, new TagModel(uid, pin));
        if (v == null) throw new AssertionError("no tile for " + uid + " pin " + pin);
        return v;
    }

    private static View find(View v, Object tag) {
        if (tag.equals(v.getTag()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the cloud link from the intent the app started, and waits until it listens to every module. */
    public void runCloudLink(Intent started) throws Exception {
        services.add(Robolectric.buildService(AwsServiceClass.class, started).create().startCommand(0, 1));
        for (Device d : devices) {
            String uid = d.getDeviceUid();
            // the last topic AwsServiceClass subscribes for a module of this kind
            String last = TOUCH_PANELS.contains(d.getType()) ? "$aws/things/" + uid + "/shadow/update/accepted"
                    : d.getType().equals("EDEN_CURTAIN") ? uid + "/response"
                    : "aws/things/" + uid + "/shadow/power/update";
            if (!listens(last)) throw new AssertionError("the cloud link never listened to " + uid);
        }
    }

    /**
     * Waits up to 20 s for a subscriber to the topic. The broker stand-in (Moquette 0.17) now and then drops a
     * connection whose SUBSCRIBE comes right after its CONNECT; the SDK then reconnects after a delay on the
     * simulated clock, so the clock is moved on while waiting.
     */
    private static boolean listens(String topic) throws Exception {
        for (int second = 0; second < 20; second++) {
            if (CloudStandIn.awaitSubscriber(topic, 1000)) return true;
            if (second >= 2) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        return false;
    }

    /** Stops the cloud link and its connections (the service itself never disconnects them). */
    public void close() {
        for (ServiceController<?> s : services) s.destroy();
        services.clear();
        for (AWSIotMqttManager m : AwsServiceClass.getMqttManagerList().values()) {
            try {
                m.disconnect();
            } catch (Exception e) {
                // never connected
            }
        }
        AwsServiceClass.getMqttManagerList().clear();
        AwsServiceClass.setClientKeyStore(null);
    }
}
