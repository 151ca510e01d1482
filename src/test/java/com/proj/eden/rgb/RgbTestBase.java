package com.proj.eden.rgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.proj.eden.RealmController;
import com.proj.eden.client.rgbcontroller.RgbControllerActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.model.db.RgbDevice;
import com.proj.eden.model.db.Room;
import com.proj.eden.service.AwsServiceClass;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.CloudStandIn;
import standin.SimulatedModule;

/**
 * A signed-in phone (its AWS identifier is the owner of its scenes) with an RGB strip in the Hall, and the strip's
 * controller screen opened as the room page opens it.
 */
abstract class RgbTestBase extends HostTest {
    static final String PHONE = "9876543210";
    static final String RGB_UID = "EDENRGB0042";

    final Home home = new Home();

    @Before
    public void signedIn() {
        Room hall = home.room("Hall");
        hall.getRGBDevices().add(new RgbDevice("rgb-1", "192.168.1.30", "Smart rgb string  1", RGB_UID,
                Home.STORED_ENDPOINT, "EDEN_RGB"));
        home.signIn(app, false);
        new SharedPrefs(app).setAwsIdentifier(PHONE);
    }

    @After
    public void signOut() {
        home.close();
    }

    static RgbDevice strip() {
        return RealmController.getInstance().getAllRGBDevices().get(0);
    }

    /** The controller screen, opened with the intent the room page's RGB row sends. */
    RgbControllerActivity openController() {
        Activity room = Robolectric.buildActivity(Activity.class).setup().get();
        RgbControllerActivity.start(room, strip());
        Intent intent = shadowOf(room).getNextStartedActivity();
        RgbControllerActivity a = Robolectric.buildActivity(RgbControllerActivity.class, intent).setup().get();
        idleFor(100);
        return a;
    }

    /** A scene the backend keeps for this phone, as the create screen posts it. */
    JsonObject storedScene(String id, String name, int count, String... colours) {
        JsonObject rgb = new JsonObject();
        for (int i = 0; i < 5; i++) rgb.addProperty("c" + (i + 1), i < colours.length ? colours[i] : "");
        rgb.addProperty("t1", "2000");
        rgb.addProperty("t2", "4000");
        rgb.addProperty("n", name);
        rgb.addProperty("i", 14);
        rgb.addProperty("id", id);
        rgb.addProperty("no", String.valueOf(count));
        JsonObject scene = new JsonObject();
        scene.add("rgb", rgb);
        synchronized (backend) {
            backend.scenes.computeIfAbsent(PHONE, k -> new ArrayList<>()).add(scene);
        }
        return rgb;
    }

    /** Whether the backend has seen a request starting with this ("METHOD /path"). */
    boolean requested(String prefix) {
        synchronized (backend) {
            return backend.requests.stream().anyMatch(r -> r.startsWith(prefix));
        }
    }

    List<JsonObject> backendScenes() {
        synchronized (backend) {
            return new ArrayList<>(backend.scenes.getOrDefault(PHONE, List.of()));
        }
    }

    /** The list's row at this adapter position, after the list has been laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " shown", holder != null);
        return holder.itemView;
    }

    /**
     * The phone's cloud link as the login leaves it (its IoT certificate in the keystore), the strip online at the
     * broker, and the cloud service running and subscribed to the strip's topics.
     */
    SimulatedModule cloudLink() throws Exception {
        home.online(app);
        SimulatedModule strip = SimulatedModule.add(RGB_UID, "EDEN_RGB");
        home.runCloudLink(new Intent(app, AwsServiceClass.class));
        assertTrue("listening to the strip's replies", CloudStandIn.awaitSubscriber(RGB_UID + "/response", 20000));
        assertTrue(CloudStandIn.awaitSubscriber("$aws/things/" + RGB_UID + "/shadow/get/accepted", 20000));
        return strip;
    }

    /** The last rgb request the strip received. */
    static JsonObject lastRequest(SimulatedModule module) {
        List<String> seen = module.requests;
        for (int i = seen.size() - 1; i >= 0; i--) {
            String r = seen.get(i);
            if (r.startsWith(RGB_UID + "/request ")) {
                return JsonParser.parseString(r.substring(r.indexOf(' ') + 1)).getAsJsonObject().getAsJsonObject("rgb");
            }
        }
        return null;
    }

    static void assertShown(View v) {
        assertEquals(View.VISIBLE, v.getVisibility());
    }
}
