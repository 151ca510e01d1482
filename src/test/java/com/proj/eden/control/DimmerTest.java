/*
 * Opens a dimmer's settings with a long press on its room tile, then checks the level slider
 * against the simulated module, both online and offline, and checks renaming and re-iconing the
 * appliance. openSettings starts SettingsActivity from the intent the home screen fired and keeps
 * its controller in settings, which closeSettings tears down after each test. slide replays a user
 * drag through the bar's own change listener so the screen reacts as it would to a finger. Toast
 * texts are the main signal for success, refusal and a missing reply.
 */
package com.proj.eden.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.SettingsActivity;
import com.proj.eden.host.Home;
import com.proj.eden.model.db.Button;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SimulatedModule;

/**
 * A dimmer's settings, opened by a long press on its tile: the slider shows and sets its level;
 * the appliance is renamed and given another icon there.
 */
public class DimmerTest extends ControlTestBase {
    private static final String DIMMER = "EDEN4D0031";
    /**
     * Null until openSettings runs, so tests that never open settings skip the teardown.
     */
    private ActivityController<SettingsActivity> settings;

    @After
    public void closeSettings() {
        if (settings != null) settings.pause().stop().destroy();   // ends its listeners
    }

    private void dimmerHome() {
        home.module(home.room("Hall"), DIMMER, "EDEN_4D", "6:Dimmer", "4:Fan light");
    }

    private SettingsActivity openSettings() {
        // performLongClick returns true only when a handler consumed the long click, so this also
        // checks that the tile has one.
        assertTrue(tile(DIMMER, 6).performLongClick());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        // The dim layout being visible confirms that pin 6 was opened as a dimmer.
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.layout_dim).getVisibility());
        return settings.get();
    }

    /** The user slides the dim bar to this level and lets go. */
    private static void slide(SeekBar bar, int level) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Wrapping setProgress in the start and stop hooks mirrors a whole drag, from touch to
        // release.
        l.onStartTrackingTouch(bar);
        bar.setProgress(level);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void theDimmersSettingsShowItsLevelAndItsSliderSetsIt() throws Exception {
        dimmerHome();
        openHome();
        SimulatedModule dimmer = Home.module(DIMMER);
        // The dimmer is switched on at level 70 before the room opens, so the settings read a lit
        // dimmer. aDimmerThatIsOffAsksToBeTurnedOnFirst covers the off case.
        dimmer.press(6, 1);
        dimmer.setValue(6, 70);
        openRoom(1);
        SeekBar bar = openSettings().findViewById(R.id.dim_bar);
        waitFor(() -> bar.getProgress() == 70, 5000);

        slide(bar, 40);
        // Both the module's value and the confirmation toast must show 40, proving the slider's
        // level reached the module and a reply came back.
        waitFor(() -> dimmer.value(6) == 40 && "Dimming 40%".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(40, bar.getProgress());

        dimmer.close();                                                         // the next change gets no reply
        slide(bar, 20);
        idleFor(3000);
        assertEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        // The bar keeps the last confirmed 40 instead of the unanswered 20.
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void aDimmerThatIsOffAsksToBeTurnedOnFirst() throws Exception {
        dimmerHome();
        openHome();
        openRoom(1);
        SeekBar bar = openSettings().findViewById(R.id.dim_bar);
        waitFor(() -> "Turn on the Dimmer First".equals(ShadowToast.getTextOfLatestToast()), 5000);
        ShadowToast.reset();

        slide(bar, 40);
        waitFor(() -> "Turn on the Dimmer First".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // With the dimmer off, no level is sent: the module keeps 0 and the bar snaps back to 0.
        assertEquals(0, Home.module(DIMMER).value(6));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void withoutAReplyTheSliderGoesBackAndSaysSo() throws Exception {
        dimmerHome();
        openHome();
        openRoom(1);
        Home.module(DIMMER).close();
        SeekBar bar = openSettings().findViewById(R.id.dim_bar);

        slide(bar, 40);
        idleFor(3000);
        assertEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        // With no reply, the bar returns to its starting 0 within the 3000 ms idle.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void offlineTheLevelIsReadAndSetAtTheModuleItself() throws Exception {
        dimmerHome();
        synchronized (backend) {
            // Index 0 of a pin's entry is its state and index 1 its level, as the later check on
            // gpio.get(6)[1] reads it. Every access to backend in these tests holds its lock.
            backend.gpio.put(6, new int[] {1, 70, -1});
        }
        openHomeOffline();
        openRoom(1);
        SeekBar bar = openSettings().findViewById(R.id.dim_bar);
        waitFor(() -> bar.getProgress() == 70, 5000);

        slide(bar, 40);
        waitFor(() -> "Dimming 40%".equals(ShadowToast.getTextOfLatestToast()), 5000);
        synchronized (backend) {
            assertEquals(40, backend.gpio.get(6)[1]);
        }

        // After 15000 ms idle, anything still pending from the first slide has had time to fire.
        // The reset then counts only toasts from the second slide, and exactly one is expected.
        idleFor(15000);
        ShadowToast.reset();
        slide(bar, 20);
        waitFor(() -> "Dimming 20%".equals(ShadowToast.getTextOfLatestToast()), 5000);
        idleFor(1000);
        assertEquals("the reply is handled once", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void anApplianceIsRenamedAndGivenAnotherIconInItsSettings() throws Exception {
        dimmerHome();
        openHome();
        openRoom(1);
        SettingsActivity screen = openSettings();
        EditText name = screen.findViewById(R.id.appliance_name);
        assertEquals("DIMMER", name.getText().toString());

        name.setText("Reading lamp");
        ((Spinner) screen.findViewById(R.id.spinner_devices)).setSelection(4);
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the decor view at 1080x1920 gives the screen's views real sizes
        // before save is clicked.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idleFor(100);
        screen.findViewById(R.id.schedule_save).performClick();
        assertTrue(screen.isFinishing());

        Button saved = RealmController.getInstance().getAllRooms().get(0).getBoards().get(0).getDevices().get(0).getButtons().get(0);
        // The name is stored lower-cased, so "Reading lamp" is saved as "reading lamp". The tile,
        // checked after the resume, shows the text as typed.
        assertEquals("reading lamp", saved.getApplianceName());
        assertEquals("lamp", saved.getIcon());
        // peekForTests returns the JSON text written under the home's info path, which must hold
        // the new name and icon.
        String cloud = (String) FirebaseDatabase.peekForTests(Home.ID + "/info");
        assertTrue(cloud, cloud.contains("\"applianceName\":\"reading lamp\"") && cloud.contains("\"icon\":\"lamp\""));

        controller.pause().resume();
        idleFor(100);
        assertEquals("Reading lamp", ((TextView) tile(DIMMER, 6).findViewById(R.id.logcate)).getText().toString());
    }
}
