/*
 * Drives each remote screen through Robolectric against one seeded room of four remotes on a
 * single blaster, pressing keys and checking both the toast shown and the code the simulated
 * blaster last received. home() seeds the room, registers a key list for each remote id with
 * catalogue and brings the blaster online. Tests then open a remote with tapRemote at its position
 * in the room list. lastIrCode reads only the newest recorded command, so each check must come
 * right after the press it belongs to. The two AC tests also seed temperature and mode under the
 * AC's cloud node before the screen opens, and one reads them back after leaving.
 */
package com.proj.eden.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MiRemoteActivity;
import com.proj.eden.client.MusicSystemRemoteActivity;
import com.proj.eden.client.RemoteAcActivity;
import com.proj.eden.client.RemoteTvActivity;
import com.proj.eden.client.ir.NumberSelectionBottomSheetDialog;
import com.proj.eden.service.irconfig.ir.CloudIRService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.SimulatedModule;

/** Pressing the keys of a TV / set-top box, AC, music system and MI TV remote. */
public class RemoteKeysTest extends IrTestBase {

    /**
     * Five keys, so a TV screen that has stored them all reports a key count of 5 in the first
     * test's wait; the number pad's "2" must find the entry named 2 here.
     */
    private static final String TV_KEYS = "[{\"name\":\"On/Off\",\"code\":\"20DF10EF\",\"type\":\"NEC\"},"
            + "{\"name\":\"Vol+\",\"code\":\"20DF40BF\",\"type\":\"NEC\"},{\"name\":\"Vol-\",\"code\":\"20DFC03F\",\"type\":\"NEC\"},"
            + "{\"name\":\"1\",\"code\":\"20DF8877\",\"type\":\"NEC\"},{\"name\":\"2\",\"code\":\"20DF48B7\",\"type\":\"NEC\"}]";
    /**
     * Keys are named by temperature plus mode, such as 25cool and 25heat, and the AC tests expect
     * the key for the new temperature and mode to be sent; 17cool is the lowest temperature
     * listed.
     */
    private static final String AC_KEYS = "[{\"name\":\"on\",\"code\":\"8800347\",\"type\":\"LG_AC\"},{\"name\":\"off\",\"code\":\"88C0051\",\"type\":\"LG_AC\"},"
            + "{\"name\":\"17cool\",\"code\":\"8808F0A\",\"type\":\"LG_AC\"},{\"name\":\"18cool\",\"code\":\"880830B\",\"type\":\"LG_AC\"},"
            + "{\"name\":\"24cool\",\"code\":\"8808940\",\"type\":\"LG_AC\"},{\"name\":\"25cool\",\"code\":\"8808A41\",\"type\":\"LG_AC\"},"
            + "{\"name\":\"25heat\",\"code\":\"880C4A5\",\"type\":\"LG_AC\"},{\"name\":\"speed\",\"code\":\"8809959\",\"type\":\"LG_AC\"}]";

    private void home() throws Exception {
        // Order matters: tapRemote picks by position, so 0 is the first TV, 1 the AC, 2 the music
        // system and 3 the second TV; d2 is used below as the AC's cloud node.
        seedRoom(remote("LIVING TV", "tv", "LG", "tv-lg-1", "d1"), remote("BEDROOM AC", "ac", "LG", "ac-lg-1", "d2"),
                remote("HALL MUSIC", "musicsystem", "SONY", "ms-sony-1", "d3"), remote("MI TV", "tv", "MI", "tv-mi-1", "d4"));
        catalogue("tv-lg-1", TV_KEYS);
        catalogue("ac-lg-1", AC_KEYS);
        // The last two remotes get short lists of two keys and one key, matching the count waited
        // for and the single power key pressed in their tests.
        catalogue("ms-sony-1", "[{\"name\":\"Power\",\"code\":\"A90\",\"type\":\"SONY\"},{\"name\":\"Vol+\",\"code\":\"490\",\"type\":\"SONY\"}]");
        catalogue("tv-mi-1", "[{\"name\":\"Power\",\"code\":\"0x8C73D22D\",\"type\":\"NEC\"}]");
        blasterOnline();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String lastIrCode() {
        // Takes the newest entry; with no command recorded, get(-1) throws
        // IndexOutOfBoundsException and the test fails here instead of comparing codes.
        String last = blaster.irCommands.get(blaster.irCommands.size() - 1);
        // Each recorded command is a JSON object, and only its cmd field, the key code, is
        // compared.
        return com.google.gson.JsonParser.parseString(last).getAsJsonObject().get("cmd").getAsString();
    }

    @Test
    public void aTvKeyAndANumberPadKeyReachTheBlasterAndItsReplyIsShown() throws Exception {
        home();
        // The returned Intent is the one the list started, passed on so the activity gets the same
        // extras.
        Intent opened = tapRemote(0);
        ActivityController<RemoteTvActivity> screen = Robolectric.buildActivity(RemoteTvActivity.class, opened).setup();
        RemoteTvActivity tv = screen.get();
        assertEquals("Tv Remote", text(tv, R.id.tvTitle));
        // Waits until all five TV_KEYS are stored for this remote id, so the power press finds its
        // code instead of a missing key.
        waitFor(() -> RealmController.getInstance().getRemote("tv-lg-1").getRemotes().size() == 5, 10000);
        // The presses below check that the screen still sends keys after this full stop and
        // restart.
        screen.pause().stop().start().resume();                           // e.g. the phone locked and unlocked

        tv.findViewById(R.id.ivPower).performClick();
        waitFor(() -> " Power Pressed".equals(latestToast()), 10000);
        // The code of the On/Off entry, the first in TV_KEYS.
        assertEquals("20DF10EF", lastIrCode());

        tv.findViewById(R.id.btnNumber).performClick();
        // Gives the bottom sheet time to attach before the fragment list is searched.
        idleFor(100);
        NumberSelectionBottomSheetDialog pad = null;
        // The last matching fragment wins; if none is found pad stays null and the click below
        // throws NullPointerException.
        for (Fragment f : tv.getSupportFragmentManager().getFragments()) {
            if (f instanceof NumberSelectionBottomSheetDialog) pad = (NumberSelectionBottomSheetDialog) f;
        }
        pad.requireView().findViewById(R.id.ivTwo).performClick();
        waitFor(() -> " Pressed".equals(latestToast()), 10000);
        // Key "2" of the pad sends the entry named 2, not the second entry in the list.
        assertEquals("20DF48B7", lastIrCode());
    }

    @Test
    public void aKeyTheRemoteLacksAndAnOfflineBlasterAreReported() throws Exception {
        home();
        // cacheKeys runs before the screen opens, so this test does not wait for the key count.
        cacheKeys("tv-lg-1");
        RemoteTvActivity tv = Robolectric.buildActivity(RemoteTvActivity.class, tapRemote(0)).setup().get();
        // TV_KEYS has no home key, so the press reports the feature as unsupported instead of
        // sending a code.
        tv.findViewById(R.id.ivHome).performClick();
        waitFor(() -> "Remote Doesn't support this feature".equals(latestToast()), 10000);

        // With the simulated modules removed the blaster no longer answers; Vol- does exist in
        // TV_KEYS, so this press gets past the key lookup.
        SimulatedModule.removeAll();
        tv.findViewById(R.id.ivVolDown).performClick();
        // Five seconds of idling lets the unanswered press play out before the latest toast is
        // read.
        idleFor(5000);
        assertEquals("Check your internet Connection", latestToast());

        tv.findViewById(R.id.ivBack).performClick();
        assertTrue(tv.isFinishing());
        // getProgd is the screen's progress dialog, which must not be showing after the back
        // arrow.
        assertFalse("the back arrow sends no key", tv.getProgd().isShowing());
    }

    @Test
    public void anAcsTemperatureAndModeAreSentAndKeptInTheCloud() throws Exception {
        home();
        cacheKeys("ac-lg-1");
        // d2 is the AC's device id from home(), so this is the node the screen's temperature and
        // mode are checked against.
        String node = HOME + "/remotes/" + BLASTER_UID + "/d2";
        FirebaseDatabase.getInstance().getReference(node + "/temperature").setValue("24");
        FirebaseDatabase.getInstance().getReference(node + "/mode").setValue("cool");
        ActivityController<RemoteAcActivity> screen = Robolectric.buildActivity(RemoteAcActivity.class, tapRemote(1)).setup();
        RemoteAcActivity ac = screen.get();
        // The screen shows the 24 seeded in the cloud before any key is pressed.
        waitFor(() -> text(ac, R.id.tvCurrentTemp).equals("24"), 10000);

        ac.findViewById(R.id.ivTempPlus).performClick();
        waitFor(() -> "Temperature Changed to 25 °C".equals(latestToast()), 10000);
        assertEquals("25", text(ac, R.id.tvCurrentTemp));
        // 24 plus one in cool mode gives the key named 25cool; codeOf looks up its code in the
        // registered list.
        assertEquals(codeOf("ac-lg-1", "25cool"), lastIrCode());

        ac.findViewById(R.id.ivMode).performClick();
        waitFor(() -> "Mode Heat Pressed".equals(latestToast()), 10000);
        assertEquals("heat", text(ac, R.id.tvMode));
        // Changing mode keeps 25 and picks 25heat.
        assertEquals(codeOf("ac-lg-1", "25heat"), lastIrCode());
        ac.findViewById(R.id.ivSpeed).performClick();
        waitFor(() -> "Speed Pressed".equals(latestToast()), 10000);
        assertEquals(codeOf("ac-lg-1", "speed"), lastIrCode());

        // Only after leaving the screen is the cloud node read directly with peekForTests.
        backToList(screen);
        // The cloud holds what the presses set: 25 and heat.
        assertEquals("25", FirebaseDatabase.peekForTests(node + "/temperature"));
        assertEquals("heat", FirebaseDatabase.peekForTests(node + "/mode"));
    }

    @Test
    public void anAcGoesDownToItsLowestCoolingKeyAndAnUnansweredChangeIsUndone() throws Exception {
        home();
        cacheKeys("ac-lg-1");
        // Starts one step above 17cool, the lowest temperature in AC_KEYS.
        FirebaseDatabase.getInstance().getReference(HOME + "/remotes/" + BLASTER_UID + "/d2/temperature").setValue("18");
        FirebaseDatabase.getInstance().getReference(HOME + "/remotes/" + BLASTER_UID + "/d2/mode").setValue("cool");
        RemoteAcActivity ac = Robolectric.buildActivity(RemoteAcActivity.class, tapRemote(1)).setup().get();
        waitFor(() -> text(ac, R.id.tvCurrentTemp).equals("18"), 10000);
        ac.findViewById(R.id.ivTempMinus).performClick();
        // 18 minus one gives 17, which exists as 17cool.
        waitFor(() -> "Temperature Changed to 17 °C".equals(latestToast()), 10000);
        assertEquals("17", text(ac, R.id.tvCurrentTemp));

        SimulatedModule.removeAll();
        ac.findViewById(R.id.ivTempPlus).performClick();
        // After 4.5 seconds without a reply the shown temperature must still be 17, not the 18
        // that was asked for.
        idleFor(4500);
        assertEquals("no reply: still 17", "17", text(ac, R.id.tvCurrentTemp));
        // A fresh blaster is added under the same uid and stored back in the field, so lastIrCode
        // reads its commands.
        blaster = SimulatedModule.add(BLASTER_UID, "EDEN_IR");
        ac.findViewById(R.id.ivTempPlus).performClick();
        waitFor(() -> "Temperature Changed to 18 °C".equals(latestToast()), 10000);
        // The next press counts from the shown 17 and gives 18cool.
        assertEquals("from 17 again, not from the unanswered 18", codeOf("ac-lg-1", "18cool"), lastIrCode());
    }

    @Test
    public void aMusicSystemRemoteOpensAndItsKeysAreSent() throws Exception {
        home();
        Intent opened = tapRemote(2);
        // Position 2 is the remote of type musicsystem, which opens its own screen.
        assertEquals(MusicSystemRemoteActivity.class.getName(), opened.getComponent().getClassName());
        MusicSystemRemoteActivity music = Robolectric.buildActivity(MusicSystemRemoteActivity.class, opened).setup().get();
        // Two keys were registered for this remote in home().
        waitFor(() -> RealmController.getInstance().getRemote("ms-sony-1").getRemotes().size() == 2, 10000);
        music.findViewById(R.id.ivVolumePlus).performClick();
        waitFor(() -> "Volume Up Pressed".equals(latestToast()), 10000);
        // The code of the Vol+ entry.
        assertEquals("490", lastIrCode());
    }

    @Test
    public void anMiTvKeyGoesThroughTheRemoteFunction() throws Exception {
        home();
        Intent opened = tapRemote(3);
        assertEquals(MiRemoteActivity.class.getName(), opened.getComponent().getClassName());
        MiRemoteActivity mi = Robolectric.buildActivity(MiRemoteActivity.class, opened).setup().get();
        assertEquals("MI TV", text(mi, R.id.remote_name));
        mi.findViewById(R.id.power).performClick();
        // The power press starts CloudIRService; Robolectric only records the start, so the test
        // runs that service itself.
        runService(CloudIRService.class, nextService(CloudIRService.class));
        waitFor(() -> "Power Pressed".equals(latestToast()), 10000);
        assertEquals("0x8C73D22D", lastIrCode());
        // functions records calls to the cloud functions; one must be GetRemoteInfo for this
        // remote's key.
        assertTrue(functions.invocations.stream().anyMatch(i -> i.startsWith("GetRemoteInfo {\"key\":\"tv-mi-1\"")));
    }
}
