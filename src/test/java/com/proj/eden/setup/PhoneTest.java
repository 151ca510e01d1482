package com.proj.eden.setup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.PopupMenu;

import com.google.android.material.tabs.TabLayout;
import com.proj.eden.R;

import com.proj.eden.RealmController;
import com.proj.eden.client.ControlFragment;
import com.proj.eden.client.MainActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.HostTest;
import com.proj.eden.model.db.Board;
import com.proj.eden.model.db.Button;
import com.proj.eden.model.db.Device;
import com.proj.eden.model.db.RgbDevice;
import com.proj.eden.model.db.Room;
import com.proj.eden.model.ir.DeviceIR;
import com.proj.eden.model.ir.RoomIR;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.realm.RealmList;

/**
 * The phone these jobs need: Wi-Fi and GPS on, mobile data off, joined
 * to the home network "HomeNet", with the networks around it in the scan list; a signed-in user of home
 * {@link #HOME}.
 */
abstract class PhoneTest extends HostTest {
    static final String HOME = "Home100001";
    WifiManager wifi;
    /** The id of "HomeNet" among the phone's saved networks. */
    int homeNet;

    @Before
    public void setUpPhone() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> around = new ArrayList<>();
        for (String ssid : new String[] {"Neighbour", "HomeNet", ""}) {
            around.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + around.size(), "[WPA2-PSK]", -50, 2412));
        }
        shadowOf(wifi).setScanResults(around);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"HomeNet\"";
        homeNet = wifi.addNetwork(saved);
        joinNetwork("HomeNet", homeNet, "192.168.1.20");

        SharedPrefs prefs = new SharedPrefs(app);
        prefs.putCurrentLogin(true);
        prefs.puttype(true);
        prefs.setMobileVerified(true);
        prefs.setExistingUser(false);
        prefs.setUniqueIdentifier(HOME);
    }

    /** The phone joins the given network (as the user would in the system's Wi-Fi settings). */
    void joinNetwork(String ssid, int networkId, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Opens the home screen on the first room's tab and picks this item of its menu; returns the home screen. */
    static MainActivity homeMenu(int item) {
        ControlFragment.Companion.setTabposition(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        main.findViewById(R.id.edit).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return main;
    }

    /** Adds an empty room to the local store; returns its id. */
    static String addRoom(String name) {
        Room room = new Room();
        room.setId(UUID.randomUUID().toString());
        room.setRoomName(name);
        RealmController.getInstance().saveRoom(room);
        return room.getId();
    }

    /** Adds a room holding a 4-switch module (id a1b2c3), an IR blaster (d4e5f6) and an RGB strip (f7a8b9). */
    static String addRoomWithModules(String name) {
        RealmList<Button> buttons = new RealmList<>();
        buttons.add(new Button("a1b2c3", 4, 0, "Lamp", "192.168.1.30", "mqtt.test", "false"));
        RealmList<Device> devices = new RealmList<>();
        devices.add(new Device(buttons, "192.168.1.30", "a1b2c3", "mqtt.test", "false", "EDEN_4"));
        Room room = new Room();
        room.setId(UUID.randomUUID().toString());
        room.setRoomName(name);
        room.getBoards().add(new Board(0, devices, "Board 1", UUID.randomUUID().toString()));
        room.getIRDevice().add(new RoomIR(new RealmList<DeviceIR>(), "IR Blaster ", "192.168.1.31", "d4e5f6",
                "mqtt.test", UUID.randomUUID().toString(), "EDEN_IR"));
        room.getRGBDevices().add(new RgbDevice(UUID.randomUUID().toString(), "192.168.1.32", "Smart RGB 1", "f7a8b9",
                "mqtt.test", "EDEN_RGB"));
        RealmController.getInstance().saveRoom(room);
        return room.getId();
    }

    /** Lays out a list so its rows exist, and returns the row at the position. */
    static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    static void type(android.view.View root, int id, String text) {
        ((android.widget.EditText) root.findViewById(id)).setText(text);
    }
}
