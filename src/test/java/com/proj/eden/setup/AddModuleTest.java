/*
 * Walks the add-module wizard on a simulated phone, using PhoneTest's wifi and backend fixtures,
 * and checks what ends up stored. The main test follows each started intent screen by screen:
 * module type, home network and password, and the instruction screen that the user leaves to join
 * the module's access point. The status screen then sends the home credentials to the module,
 * stores room, board, device and buttons, writes HOME/info and rejoins the home network. The test
 * then proves the new module switches from the home screen, while the other tests start mid-wizard
 * with hand-built intents to cover other cases.
 */
package com.proj.eden.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.view.View;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.configurationinstruction.ConfigurationInstructionActivity;
import com.proj.eden.client.deviceconfigstatus.DeviceConfigStatusActivity;
import com.proj.eden.client.selectdevice.SelectDeviceActivity;
import com.proj.eden.client.selectwifi.SelectHomeWifiActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.model.db.Board;
import com.proj.eden.model.db.Device;
import com.proj.eden.model.db.Room;
import com.proj.eden.service.AwsServiceClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Add a module to a room, from the home screen's menu to the stored module and its first switch. */
public class AddModuleTest extends PhoneTest {

    /**
     * Each call consumes the next started intent of the given activity and builds the target
     * through its full setup lifecycle with that intent, so extras pass on as the app sent them.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void addsAFourSwitchModuleToTheRoom() throws Exception {
        String roomId = addRoom("Hall");
        MainActivity main = homeMenu(R.id.add_module);

        SelectDeviceActivity select = follow(main, SelectDeviceActivity.class);
        select.findViewById(R.id.card_four_switch).performClick();

        SelectHomeWifiActivity home = follow(select, SelectHomeWifiActivity.class);
        // The screen reads the wifi scan shortly after it opens, so the test idles before reading
        // the spinner.
        idleFor(500);
        Spinner networks = home.findViewById(R.id.spinner_wifi);
        assertEquals("named networks only", 2, networks.getCount());
        assertEquals("the joined network is preselected", 1, networks.getSelectedItemPosition());
        type(home.getWindow().getDecorView(), R.id.wifipassword, "home-secret");
        home.findViewById(R.id.btnSubmit).performClick();

        // A controller is kept, instead of the follow helper's finished activity, so the screen
        // can be paused, stopped and resumed around the network change.
        ActivityController<ConfigurationInstructionActivity> instruction = Robolectric.buildActivity(
                ConfigurationInstructionActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        instruction.get().findViewById(R.id.btnOpenWifi).performClick();
        instruction.pause().stop();
        joinNetwork("EDEN_4_a1b2c3", 9, "192.168.4.2");      // the module's access point, joined in settings
        // Restarting and resuming after joining is what makes the screen check the joined network
        // and move on.
        instruction.restart().resume();

        // The module's reported pins decide how many buttons are stored and their pin ids, in this
        // order.
        backend.modulePins = "4,5,12,13";
        DeviceConfigStatusActivity status = follow(instruction.get(), DeviceConfigStatusActivity.class);
        waitFor(() -> status.findViewById(R.id.containerData).getVisibility() == View.VISIBLE, 15000);

        // The status screen has sent the home network's name and password to the module in its sta
        // block.
        JsonObject sta = backend.moduleConfig.getAsJsonObject("sta");
        assertEquals("HomeNet", sta.get("ssid").getAsString());
        assertEquals("home-secret", sta.get("pass").getAsString());
        Room room = RealmController.getInstance().getRoom(roomId);
        assertEquals(1, room.getBoards().size());
        Board board = room.getBoards().get(0);
        assertEquals("Board 1", board.getBoardName());
        Device device = board.getDevices().get(0);
        assertEquals("a1b2c3", device.getDeviceUid());
        assertEquals("EDEN_4", device.getType());
        assertEquals(4, device.getButtons().size());
        // Buttons keep the reported pin order, so index 2 holds pin 12 from "4,5,12,13".
        assertEquals(12, device.getButtons().get(2).getPinId());
        String info = (String) FirebaseDatabase.peekForTests(HOME + "/info");
        assertTrue(info, info.contains("\"deviceUid\":\"a1b2c3\""));

        // The status screen must rejoin the home network it started from before finishing.
        assertEquals("the phone is back on the home network", homeNet, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        idleFor(3000);
        // The finish container appears some time after the data, and the return to MainActivity
        // follows after a further delay.
        assertEquals(View.VISIBLE, status.findViewById(R.id.containerFinish).getVisibility());
        idleFor(1000);
        Intent back = shadowOf(status).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(status.isFinishing());

        // the home screen, as a login opens it, starts the cloud link, which now reaches the new module too
        Home cloud = new Home();
        // The fixture is given the stored device so it can simulate that module when the cloud
        // link reaches it.
        cloud.adopt(device);
        try {
            cloud.online(app);
            // The type flag is cleared before the home screen is built from the intent the status
            // screen started.
            new SharedPrefs(app).puttype(false);
            MainActivity after = Robolectric.buildActivity(MainActivity.class, back).setup().get();
            idleFor(1000);
            // The cloud link runs on the AwsServiceClass intent that the new home screen started,
            // which is how the home screen reaches modules.
            cloud.runCloudLink(Home.startedService(app, AwsServiceClass.class));
            ((TabLayout) after.findViewById(R.id.tab_layout)).getTabAt(1).select();
            idleFor(100);
            // Tapping the tile for pin 12 must switch that pin of the simulated module to 1 within
            // five seconds.
            Home.tile(after, "a1b2c3", 12).performClick();
            waitFor(() -> Home.module("a1b2c3").state(12) == 1, 5000);
        } finally {
            // The fixture is closed even if an assertion fails, so it does not outlive the test.
            cloud.close();
        }
    }

    private DeviceConfigStatusActivity configure(String roomId, String type, String deviceId) {
        // The intent carries the extras the instruction screen passes on: home network and
        // password, room, module type, module id and the module's address.
        return Robolectric.buildActivity(DeviceConfigStatusActivity.class, new Intent(app, DeviceConfigStatusActivity.class)
                .putExtra("WIFI_SSID", "HomeNet").putExtra("WIFI_PWD", "home-secret").putExtra("ROOM_ID", roomId)
                .putExtra("DEVICE_TYPE", type).putExtra("DEVICE_ID", deviceId).putExtra("WIFI_IP", "192.168.4.2")).setup().get();
    }

    private SelectHomeWifiActivity openHomeWifi(String roomId) {
        SelectHomeWifiActivity home = Robolectric.buildActivity(SelectHomeWifiActivity.class, new Intent(app, SelectHomeWifiActivity.class)
                .putExtra("ROOM_ID", roomId).putExtra("DEVICE_TYPE", "EDEN_4")).setup().get();
        // The short idle lets the screen load the wifi list before the test uses it.
        idleFor(500);
        return home;
    }

    @Test
    public void dimmerIrAndRgbModulesAreEachStoredInTheirList() throws Exception {
        String roomId = addRoom("Hall");
        String[][] modules = {{"EDEN_4D", "d1"}, {"EDEN_IR", "i1"}, {"EDEN_RGB", "r1"}};
        for (String[] module : modules) {
            // The backend fields are set before each screen is built, so each one configures a
            // module of its own type.
            backend.moduleType = module[0];
            backend.modulePins = "4,5";
            DeviceConfigStatusActivity status = configure(roomId, module[0], module[1]);
            waitFor(() -> status.findViewById(R.id.containerData).getVisibility() == View.VISIBLE, 15000);
        }
        Room room = RealmController.getInstance().getRoom(roomId);
        Device dimmer = room.getBoards().get(0).getDevices().get(0);
        assertEquals("EDEN_4D", dimmer.getType());
        assertEquals(2, dimmer.getButtons().size());
        // The IR device's room name is expected with a trailing space.
        assertEquals("IR Blaster ", room.getIRDevice().get(0).getRoomIRName());
        assertEquals("i1", room.getIRDevice().get(0).getDeviceUid());
        assertEquals("Smart RGB 1", room.getRGBDevices().get(0).getName());
        String info = (String) FirebaseDatabase.peekForTests(HOME + "/info");
        // HOME/info is read as a raw JSON string, so each module id is looked for in quotes.
        assertTrue(info, info.contains("\"d1\"") && info.contains("\"i1\"") && info.contains("\"r1\""));
    }

    @Test
    public void anUnreachableModuleEndsTheSpinnerWithAFailure() throws Exception {
        String roomId = addRoom("Hall");
        String host = System.getProperty("eden.host");
        System.setProperty("eden.host", "127.0.0.1:9");                        // nothing answers there
        try {
            DeviceConfigStatusActivity status = configure(roomId, "EDEN_4", "a1b2c3");
            waitFor(() -> status.findViewById(R.id.spin_kit).getVisibility() == View.GONE, 15000);
            assertEquals("Configuration Failed. Please Try Again", ShadowToast.getTextOfLatestToast());
            assertEquals(0, RealmController.getInstance().getRoom(roomId).getBoards().size());
        } finally {
            System.setProperty("eden.host", host);
        }
    }

    @Test
    public void aModuleOfAnUnknownTypeEndsTheSpinnerWithAFailure() throws Exception {
        String roomId = addRoom("Hall");
        backend.moduleType = "EDEN_X";
        // The screen asks for EDEN_4 while the backend reports EDEN_X. The failure must leave the
        // room without boards.
        DeviceConfigStatusActivity status = configure(roomId, "EDEN_4", "a1b2c3");
        waitFor(() -> status.findViewById(R.id.spin_kit).getVisibility() == View.GONE, 15000);
        assertEquals("Configuration Failed. Please Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RealmController.getInstance().getRoom(roomId).getBoards().size());
    }

    @Test
    public void theModuleListAsksForMobileDataOffAndWifiAndGpsOn() {
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class,
                new Intent(app, SelectDeviceActivity.class).putExtra(SelectDeviceActivity.ROOMID, addRoom("Hall"))).setup().get();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The checks fire one at a time: mobile data first, then wifi, then GPS. Each is fixed
        // before the next click.
        shadowOf(phone).setDataEnabled(true);
        select.findViewById(R.id.card_two_switch).performClick();
        assertEquals("Please turn off mobile data", ShadowToast.getTextOfLatestToast());
        shadowOf(phone).setDataEnabled(false);
        wifi.setWifiEnabled(false);
        select.findViewById(R.id.card_two_switch).performClick();
        assertEquals("Please turn on mobile wifi", ShadowToast.getTextOfLatestToast());
        wifi.setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        select.findViewById(R.id.card_two_switch).performClick();
        assertEquals("Please turn on mobile gps", ShadowToast.getTextOfLatestToast());
        // None of the refused clicks started an activity.
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void aMissingPasswordOrAnotherModulesNetworkKeepsTheUserOnTheStep() throws Exception {
        String roomId = addRoom("Hall");
        SelectHomeWifiActivity home = openHomeWifi(roomId);
        // Submitting without a password shows a toast and stays on the step.
        home.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter wifi password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        ActivityController<ConfigurationInstructionActivity> instruction = Robolectric.buildActivity(ConfigurationInstructionActivity.class,
                new Intent(app, ConfigurationInstructionActivity.class).putExtra("SSID", "HomeNet").putExtra("PWD", "home-secret")
                        .putExtra("ROOM_ID", roomId).putExtra("DEVICE_TYPE", "EDEN_4")).setup();
        instruction.pause().stop();
        joinNetwork("EDEN_4F_a1b2c3", 9, "192.168.4.2");                       // a fan module's access point
        instruction.restart().resume();
        // The toast names both the network that was joined and the prefix the screen expects.
        assertEquals("Device connected with EDEN_4F_a1b2c3 Please connect with device started with name EDEN_4",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(instruction.get()).getNextStartedActivity());
    }

    @Test
    public void savedCredentialsFillTheFormNextTime() {
        String roomId = addRoom("Hall");
        SelectHomeWifiActivity first = openHomeWifi(roomId);
        CheckBox autofill = first.findViewById(R.id.cb_autofill);
        // With nothing saved, ticking autofill shows a toast and leaves the box unticked.
        autofill.performClick();
        assertEquals("No saved credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(autofill.isChecked());
        type(first.getWindow().getDecorView(), R.id.wifipassword, "home-secret");
        // Ticking save before submitting stores the selected network and password for the next
        // visit.
        first.findViewById(R.id.cb_save).performClick();
        first.findViewById(R.id.btnSubmit).performClick();

        SelectHomeWifiActivity second = openHomeWifi(roomId);
        second.findViewById(R.id.cb_autofill).performClick();
        // The saved name is the joined home network, and autofill fills it together with the
        // password.
        assertEquals("HomeNet", text(second.getWindow().getDecorView(), R.id.tvSelectedWifi));
        assertEquals("home-secret", text(second.getWindow().getDecorView(), R.id.wifipassword));
    }
}
