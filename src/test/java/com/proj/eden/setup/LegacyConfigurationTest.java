/*
 * Runs the older setup flow end to end. The login screen checks the typed passcode against the one
 * stored in Firebase for the home, then opens the configuration screen, where home Wi-Fi
 * credentials are entered, a scan lists module access points, and joining one sends the module its
 * station settings. The test then builds rooms and a board in a tree, tries and names the module's
 * four switches, and checks what lands in Realm, Firebase and the module config the test server
 * records. The second test covers a wrong passcode and a too-short Wi-Fi password.
 */
package com.proj.eden.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.configuration.ui.activity.ConfigurationActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.login.LoginActivity;
import com.proj.eden.model.db.Board;
import com.proj.eden.model.db.Room;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The older configuration flow, from the login screen's settings icon. */
public class LegacyConfigurationTest extends PhoneTest {

    @Test
    public void configuresAModuleAndItsSwitches() throws Exception {
        new SharedPrefs(app).puttype(false);                                   // the login form shows
        // The passcode typed on the login screen must equal this value; the second test types 1357
        // and gets "Invalid Password".
        FirebaseDatabase.getInstance().getReference(HOME + "/pass/code").setValue("2468");
        // The module's settings are kept under its id, and active_pins decide the switch pins:
        // switch 1 drives 14 and the third switch 26, the first and third entries.
        FirebaseDatabase.getInstance().getReference(HOME + "/config/esp8266_abc123").setValue(Map.of(
                "iot_mqtt_endpoint", "mqtt.test", "static_ip", "192.168.1.40", "active_pins", "14,25,26,27", "dim", "false"));
        // Keeps the PhoneTest networks and adds the module's access point, whose name ends in the
        // same abc123 as the config key.
        List<ScanResult> around = new ArrayList<>(wifi.getScanResults());
        around.add(ShadowScanResult.newInstance("Mongoose_abc123", "02:00:00:00:00:09", "[WPA2-PSK]", -40, 2437));
        shadowOf(wifi).setScanResults(new ArrayList<>());                      // the scan below reports them

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.house_id, HOME);
        type(login.getWindow().getDecorView(), R.id.passcode, "2468");
        login.findViewById(R.id.settings).performClick();
        idleFor(100);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class, next).setup().get();
        View screen = config.getWindow().getDecorView();

        type(screen, R.id.ssid, "HomeNet");
        type(screen, R.id.password, "home-secret");
        config.findViewById(R.id.submit).performClick();
        idleFor(100);
        shadowOf(wifi).setScanResults(around);
        // The list is set only now and announced by broadcast, so the screen's scan receiver reads
        // it after submit.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleFor(100);
        ListView modules = config.findViewById(R.id.list);
        // Of the four names scanned, "Neighbour", "HomeNet", the empty one and "Mongoose_abc123",
        // only the module's access point is listed.
        assertEquals("only the modules' access points", 1, modules.getAdapter().getCount());
        modules.performItemClick(modules.getAdapter().getView(0, null, modules), 0, 0);
        // joinNetwork only changes what WifiManager reports; the broadcast below, carrying a
        // connected Wi-Fi NetworkInfo, is what tells the screen the connection is up.
        joinNetwork("Mongoose_abc123", 11, "192.168.4.2");                   // picked in the system's list
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        // Once the add button exists, the module must hold the home credentials in its "sta"
        // section, matched as text in the key order Gson writes them.
        waitFor(() -> config.findViewById(R.id.fab) != null, 15000);
        assertTrue(backend.moduleConfig.toString(), backend.moduleConfig.toString()
                .contains("\"sta\":{\"enable\":true,\"ssid\":\"HomeNet\",\"pass\":\"home-secret\"}"));

        config.findViewById(R.id.fab).performClick();                          // a room ...
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.getWindow().getDecorView(), R.id.edittext, "Hall");
        dialog.findViewById(R.id.dialog_add_save).performClick();
        RecyclerView tree = config.findViewById(R.id.rv);
        row(tree, 0).findViewById(R.id.add_item).performClick();               // ... a board in it ...
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.getWindow().getDecorView(), R.id.edittext, "Wall board");
        dialog.findViewById(R.id.dialog_add_save).performClick();
        config.findViewById(R.id.fab).performClick();                          // another room, looked at first
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.getWindow().getDecorView(), R.id.edittext, "Kitchen");
        dialog.findViewById(R.id.dialog_add_save).performClick();
        // These taps change which rows the tree shows; the later checks show the switches end on
        // Hall's board while Kitchen keeps no boards.
        row(tree, 0).performClick();
        row(tree, 2).performClick();
        row(tree, 1).findViewById(R.id.add_item).performClick();               // ... and its switches
        idleFor(100);
        Fragment treeScreen = config.getSupportFragmentManager().findFragmentById(R.id.container);
        // The switches form is a dialog fragment, the first child of the fragment in the
        // container.
        DialogFragment switches = (DialogFragment) treeScreen.getChildFragmentManager().getFragments().get(0);
        View form = switches.requireView();
        // Waits until the module has been asked for its system info before any switch is used.
        waitFor(() -> backend.requests.toString().contains("/rpc/Sys.GetInfo"), 15000);

        form.findViewById(R.id.switch1).performClick();                        // test the first switch
        waitFor(() -> backend.gpio.containsKey(14), 15000);
        // The server keeps each written pin as {value, 0, reg}, so index 0 is the value 1 just
        // written.
        assertEquals(1, backend.gpio.get(14)[0]);
        type(form, R.id.first_name, "Lamp");
        type(form, R.id.second_name, "Fan");
        type(form, R.id.third_name, "Heater");
        type(form, R.id.fourth_name, "Socket");
        form.findViewById(R.id.save).performClick();

        waitFor(() -> backend.requests.toString().contains("/rpc/Config.Save"), 15000);
        // Saving also merges an "ap" section that turns the module's own access point off.
        assertTrue(backend.moduleConfig.toString(), backend.moduleConfig.toString().contains("\"ap\":{\"enable\":false}"));
        Room hall = RealmController.getInstance().getAllRooms().get(0);
        assertEquals("Hall", hall.getRoomName());
        assertEquals(1, hall.getBoards().size());
        assertTrue(RealmController.getInstance().getAllRooms().get(1).getBoards().isEmpty());
        Board board = hall.getBoards().get(0);
        assertEquals("Wall board", board.getBoardName());
        // The module id is the abc123 shared by the config key and the access point name.
        assertEquals("abc123", board.getDevices().get(0).getDeviceUid());
        assertEquals("Heater", board.getDevices().get(0).getButtons().get(2).getApplianceName());
        assertEquals(26, board.getDevices().get(0).getButtons().get(2).getPinId());
        // peekForTests reads back the string written under the home's info node, which must
        // include the last switch name.
        assertTrue(((String) FirebaseDatabase.peekForTests(HOME + "/info")).contains("\"applianceName\":\"Socket\""));

        // The saved dialog is an androidx.appcompat one, not a framework AlertDialog, so it is
        // fetched through ShadowDialog instead of ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog saved = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();        // "All Devices Done"
        idleFor(100);
        assertEquals(LoginActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        assertTrue(config.isFinishing());
    }

    @Test
    public void aWrongPasscodeOrAShortWifiPasswordGoesNoFurther() {
        new SharedPrefs(app).puttype(false);
        FirebaseDatabase.getInstance().getReference(HOME + "/pass/code").setValue("2468");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.house_id, HOME);
        // 1357 differs from the stored 2468.
        type(login.getWindow().getDecorView(), R.id.passcode, "1357");
        login.findViewById(R.id.settings).performClick();
        idleFor(100);
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Built on its own, without the login's intent, since only the form's password check is
        // tested here.
        ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        type(config.getWindow().getDecorView(), R.id.ssid, "HomeNet");
        type(config.getWindow().getDecorView(), R.id.password, "short");
        config.findViewById(R.id.submit).performClick();
        idleFor(100);
        // The list is missing because the five-character password stopped the flow before the
        // module list.
        assertNull("no module list", config.findViewById(R.id.list));
    }
}
