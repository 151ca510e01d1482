package com.proj.eden.home;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.ControlFragment;
import com.proj.eden.client.MainActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.HostTest;
import com.proj.eden.model.TagModel;
import com.proj.eden.model.db.Room;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A signed-in home (as the login leaves it: the session flags, the home's unique identifier, the rooms in the
 * local store and in the cloud's {@code <uniqueIdentifier>/info}), and the home screen opened on it.
 * The home screen ends the process when it stops unless one of its flags is set: tests never stop it.
 */
abstract class HomeTestBase extends HostTest {
    static final String HOME = "Home482913";
    static final String SWITCH_UID = "EDEN4A0117";
    static final String RGB_UID = "EDENRGB0042";
    static final String BLASTER_UID = "EDENIR7781";

    /** Hall: one board with a switch and fan module (Lamp on pin 4, Socket on pin 5, Fan on pin 16), an RGB strip and an IR blaster
     *  with a TV remote; Kitchen: empty. In the JSON form the app keeps rooms in (Gson of model.db.Room). */
    static final String ROOMS = "[{\"id\":\"room-hall\",\"roomName\":\"Hall\","
            + "\"boards\":[{\"id\":1,\"boardName\":\"Board 1\",\"board_id\":\"board-1\",\"devices\":[{\"id\":1,\"type\":\"EDEN_4F\","
            + "\"deviceUid\":\"" + SWITCH_UID + "\",\"ipAddress\":\"192.168.1.20\",\"dim\":\"false\",\"mqttEndPoint\":\"mqtt-broker.example:8883\","
            + "\"buttons\":["
            + "{\"deviceId\":\"" + SWITCH_UID + "\",\"pinId\":4,\"state\":0,\"applianceName\":\"Lamp\",\"ipAddress\":\"192.168.1.20\",\"mqttEndpoint\":\"mqtt-broker.example:8883\",\"dim\":\"false\",\"icon\":\"lamp\"},"
            + "{\"deviceId\":\"" + SWITCH_UID + "\",\"pinId\":5,\"state\":0,\"applianceName\":\"Socket\",\"ipAddress\":\"192.168.1.20\",\"mqttEndpoint\":\"mqtt-broker.example:8883\",\"dim\":\"false\",\"icon\":\"\"},"
            + "{\"deviceId\":\"" + SWITCH_UID + "\",\"pinId\":16,\"state\":0,\"applianceName\":\"Fan\",\"ipAddress\":\"192.168.1.20\",\"mqttEndpoint\":\"mqtt-broker.example:8883\",\"dim\":\"false\",\"icon\":\"fan\"}]}]}],"
            + "\"RGBDevices\":[{\"id\":\"rgb-1\",\"ip\":\"192.168.1.30\",\"name\":\"Smart rgb string  1\",\"deviceId\":\"" + RGB_UID + "\","
            + "\"mqttEndPoint\":\"mqtt-broker.example:8883\",\"type\":\"EDEN_RGB\"}],"
            + "\"IRDevice\":[{\"id\":\"roomir-1\",\"roomIRName\":\"Blaster1\",\"ipAddress\":\"192.168.1.40\",\"deviceUid\":\"" + BLASTER_UID + "\","
            + "\"mqttEndPoint\":\"mqtt-broker.example:8883\",\"type\":\"EDEN_IR\",\"remotes\":[{\"id\":\"remote-1\",\"appliance_name\":\"Bedroom tv\","
            + "\"type\":\"tv\",\"brand\":\"Sony\",\"deviceUid\":\"" + BLASTER_UID + "\",\"code\":\"SONY_TV_1\"}]}]},"
            + "{\"id\":\"room-kitchen\",\"roomName\":\"Kitchen\",\"boards\":[],\"RGBDevices\":[],\"IRDevice\":[]}]";

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void signedIn() {
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setLogout_check(false);
        MainActivity.Companion.setScenario_check(false);
        MainActivity.Companion.setFrag_selected(false);
        ControlFragment.Companion.setTabposition(0);
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.putCurrentLogin(true);
        prefs.puttype(true);
        prefs.setMobileVerified(true);
        prefs.setExistingUser(false);
        prefs.setUniqueIdentifier(HOME);
    }

    @After
    public void leaveHome() {
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setLogout_check(false);
        MainActivity.Companion.setScenario_check(false);
        MainActivity.Companion.setRemote_check(false);
        MainActivity.Companion.setFrag_selected(false);
    }

    /** The home's rooms, stored as the login stores them: locally and in the cloud. */
    static void seedRooms(String json) {
        RealmController.getInstance().saveAllRoom(json);
        FirebaseDatabase.getInstance().getReference(HOME).child("info").setValue(json);
    }

    MainActivity openHome() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idleFor(100);
        return main;
    }

    /** The control page on top of the home screen's container (room changes add a new one over the old). */
    ControlFragment control() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof ControlFragment) return (ControlFragment) all.get(i);
        }
        return null;
    }

    TabLayout tabs() {
        return control().requireView().findViewById(R.id.tab_layout);
    }

    ViewPager pager() {
        return control().requireView().findViewById(R.id.viewPager);
    }

    static Room room(String name) {
        for (Room r : RealmController.getInstance().getAllRooms()) if (r.getRoomName().equals(name)) return r;
        return null;
    }

    static String cloudRooms() {
        return (String) FirebaseDatabase.peekForTests(HOME + "/info");
    }

    /** The rooms the cloud's info holds, in the form the app reads them back. */
    static List<Room> cloudRoomList() {
        return java.util.Arrays.asList(new com.google.gson.Gson().fromJson(cloudRooms(), Room[].class));
    }

    /** Taps the top bar's edit button and picks an item of the menu it opens. */
    void menu(int itemId) {
        main.findViewById(R.id.edit).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idleFor(100);
    }

    /** The content of the dialog shown under this tag. */
    View dialog(String tag) {
        idleFor(100);
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        if (d == null || d.getDialog() == null || !d.getDialog().isShowing()) throw new AssertionError("no dialog " + tag);
        return d.requireView();
    }

    boolean dialogShown(String tag) {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    /** Selects a tab of the control page as the user taps it (0 = overview, n = n-th room). */
    void openTab(int tab) {
        tabs().getTabAt(tab).view.performClick();
        idleFor(100);
    }

    /** The page of the control pager at this position. */
    Fragment page(int position) {
        return control().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** A switch tile of a room page. */
    static View tile(Fragment page, String deviceUid, int pin) {
        View v = find(page.requireView(), new TagModel(deviceUid, pin));
        if (v == null) throw new AssertionError("no tile for " + deviceUid + " pin " + pin);
        return v;
    }

    /** The first shown view under root holding this text (or, with a tag, that tag). */
    static View find(View root, Object tagOrText) {
        if (tagOrText.equals(root.getTag())) return root;
        if (root instanceof TextView && tagOrText.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), tagOrText);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The row of a list (RecyclerView item) showing this text. */
    static View row(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof GridLayout)) v = (View) v.getParent();
        return v;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
