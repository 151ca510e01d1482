/*
 * Drives the screen that moves an already configured module onto another home network, on a
 * simulated phone. A network is chosen in the selector, a password is typed, and the phone joins
 * the module's access point before the app talks to the module. The shared sendVia step covers the
 * password, intro and Wi-Fi-settings part, so each test only sets up what comes before it and
 * checks what follows. Outcomes are read from the module configuration and request log the test
 * server records, from toasts, and from the activities the screen starts.
 */
package com.proj.eden.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.devicesettings.DeviceSettingsActivity;
import com.proj.eden.client.wifiactivity.WifiSelectorActivity;
import com.proj.eden.usersettings.ChangeWifiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Move a configured module to a new home network. */
public class ChangeWifiTest extends PhoneTest {

    /**
     * setup() takes the activity through create, start and resume, so the form is on screen when
     * the controller is returned; the deviceId extra names the module whose network is changed.
     */
    private ActivityController<ChangeWifiActivity> open(String deviceId) {
        return Robolectric.buildActivity(ChangeWifiActivity.class,
                new Intent(app, ChangeWifiActivity.class).putExtra("deviceId", deviceId)).setup();
    }

    /** Password typed, intro passed, Wi-Fi settings opened; the user comes back joined to the given network. */
    private void sendVia(ActivityController<ChangeWifiActivity> change, String joined) throws Exception {
        type(change.get().getWindow().getDecorView(), R.id.passwordd, "new-secret");
        change.get().findViewById(R.id.submitt).performClick();
        idleFor(100);
        change.get().findViewById(R.id.intro_next).performClick();
        idleFor(100);
        change.get().findViewById(R.id.btnOpenWifi).performClick();
        // The screen is paused and stopped while the phone's connection changes, as when the user
        // is in the system Wi-Fi settings. Restart and resume then bring it back the way returning
        // from there would, so the joined network has to be set between the two.
        change.pause().stop();
        joinNetwork(joined, 9, "192.168.4.2");
        change.restart().resume();
    }

    @Test
    public void movesTheModuleToTheNewNetwork() throws Exception {
        String roomId = addRoomWithModules("Hall");
        ActivityController<DeviceSettingsActivity> settings = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra(DeviceSettingsActivity.ROOM_ID, roomId)).setup();
        // Two nested lists: the first row of rvRooms is the board, and the first row of its
        // rvDevices list is the 4-switch module a1b2c3 that addRoomWithModules seeds.
        row((RecyclerView) row(settings.get().findViewById(R.id.rvRooms), 0).findViewById(R.id.rvDevices), 0).performClick();
        idleFor(100);
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ChangeWifiActivity.class.getName(), next.getComponent().getClassName());
        settings.destroy();

        ActivityController<ChangeWifiActivity> change = Robolectric.buildActivity(ChangeWifiActivity.class, next).setup();
        ChangeWifiActivity host = change.get();
        assertEquals("the joined network is offered", "HomeNet", text(host.getWindow().getDecorView(), R.id.ssidd));
        host.findViewById(R.id.containerSSid).performClick();
        // Robolectric records this start instead of opening the selector, so the test builds the
        // selector from the recorded intent and later hands its result back.
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        WifiSelectorActivity selector = Robolectric.buildActivity(WifiSelectorActivity.class, pick.intent).setup().get();
        idleFor(1000);
        RecyclerView networks = selector.findViewById(R.id.rvWifiList);
        // PhoneTest scans three networks, "Neighbour", "HomeNet" and one with an empty name; the
        // empty one is left out, giving 2.
        assertEquals("named networks only", 2, networks.getAdapter().getItemCount());
        row(networks, 0).performClick();                                       // "Neighbour" is the new home network
        // A result does not travel between separately built activities by itself, so the
        // selector's code and data are delivered to the host here.
        shadowOf(host).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("Neighbour", text(host.getWindow().getDecorView(), R.id.ssidd));

        sendVia(change, "EDEN_4_a1b2c3");
        waitFor(() -> { idleFor(100); return "Configuration saved".equals(ShadowToast.getTextOfLatestToast()); }, 15000);
        // The "sta" object is what the server stored when the app sent the module the new network
        // and password.
        JsonObject sta = backend.moduleConfig.getAsJsonObject("sta");
        assertEquals("Neighbour", sta.get("ssid").getAsString());
        assertEquals("new-secret", sta.get("pass").getAsString());
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The phone must be back on HomeNet's saved id; the cast unboxes the pair's first value so
        // both arguments compare as numbers.
        assertEquals("the phone is back on the home network", homeNet, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void aMissingPasswordOrAnotherNetworkStopsTheChange() throws Exception {
        ActivityController<ChangeWifiActivity> change = open("a1b2c3");
        change.get().findViewById(R.id.submitt).performClick();
        assertEquals("Please enter the wifi password", ShadowToast.getTextOfLatestToast());
        assertNull("still on the form", change.get().findViewById(R.id.intro_next));

        sendVia(change, "EDEN_4_ffffff");                                      // another module's access point
        // The expected text ends with a space and must match exactly.
        assertEquals("Device connected with EDEN_4_ffffff ", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        // Joining the wrong access point must send nothing; the request list doubles as the
        // failure message.
        assertTrue(backend.requests.toString(), backend.requests.isEmpty());
    }

    @Test
    public void anUnreachableModuleFailsTheChange() throws Exception {
        // The server address is a JVM-wide property, so it is saved here and put back in finally
        // for the tests that run later.
        String host = System.getProperty("eden.host");
        System.setProperty("eden.host", "127.0.0.1:9");                        // nothing answers there
        try {
            ActivityController<ChangeWifiActivity> change = open("a1b2c3");
            sendVia(change, "EDEN_4_a1b2c3");
            waitFor(() -> "Configuration Failed. Please Try Again".equals(ShadowToast.getTextOfLatestToast()), 15000);
            // The next recorded start is the Wi-Fi settings action from sendVia, not the home
            // screen a successful change opens.
            assertEquals("no home screen after the Wi-Fi settings", android.provider.Settings.ACTION_WIFI_SETTINGS,
                    shadowOf(change.get()).getNextStartedActivity().getAction());
        } finally {
            System.setProperty("eden.host", host);
        }
    }
}
