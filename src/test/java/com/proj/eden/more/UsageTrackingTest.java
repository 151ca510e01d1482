/*
 * Each test signs in a home with one Hall module carrying a Lamp and a Socket, sets the stored
 * location to Asia/Kolkata, and opens Usage from the drawer. It then takes the CloudTrackService
 * intent that the screen started. The main test puts tracking records into cloud.tracking, runs
 * that intent, and reads the room tabs, the day list and one day's switches and actions. The other
 * two never run the intent and check the eight-second timeout: its toast appears only while the
 * usage screen is still shown.
 */
package com.proj.eden.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.proj.eden.R;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.TrackControlFragment;
import com.proj.eden.client.TrackInfoFragment;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.track.CloudTrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.ZonedDateTime;

/**
 * Per-room usage, reached from the home screen's drawer ("Usage"): the GetTrackingData function
 * (CloudTrackService) gives each room's switch history and each switch's time on; a room's page lists the days,
 * and a day shows the room's switches with their time on and that day's actions, in the home's time zone.
 */
public class UsageTrackingTest extends HostTest {
    /**
     * This id is used both for the module and as the deviceId of every tracking record.
     */
    static final String LAMP = "EDEN4A0117";
    final Home home = new Home();
    MainActivity main;

    @Before
    public void hallWithALamp() {
        // The flags are companion statics, so they are cleared both before and after each test.
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setFrag_selected(false);
        home.module(home.room("Hall"), LAMP, "EDEN_4", "4:Lamp", "5:Socket");
        home.signIn(app, false);
        // The time zone that record timestamps are converted to for display.
        new SharedPrefs(app).putLocation("Asia/Kolkata");
    }

    @After
    public void leave() {
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setFrag_selected(false);
    }

    /** A switch change as the cloud recorded it. */
    private void record(int pin, int state, String at) {
        // The common case: this home and the Hall room.
        record(Home.ID, "Hall", pin, state, at);
    }

    private void record(String homeId, String room, int pin, int state, String at) {
        JsonObject t = new JsonObject();
        t.addProperty("deviceId", LAMP);
        t.addProperty("pin", pin);
        t.addProperty("state", state);
        // The cloud stores epoch milliseconds; the ISO instant given in UTC is converted exactly,
        // with no zone guessing.
        t.addProperty("timestamp", ZonedDateTime.parse(at).toInstant().toEpochMilli());
        t.addProperty("room", room);
        t.addProperty("homeId", homeId);
        cloud.tracking.add(t);
    }

    /** Home screen, drawer, "Usage"; returns the request the usage screen sent. */
    private Intent openUsage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        // The notify button is tapped first, then the drawer's Usage item is invoked directly
        // through the menu.
        main.findViewById(R.id.notifybutton).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_track, 0);
        idleFor(100);
        // Returns the intent of the service the screen started. Nothing runs it unless the test
        // does, which lets the timeout tests leave it unanswered.
        return Home.startedService(app, CloudTrackService.class);
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 4000 pixels, as a drawn screen
     * would be, before the page's lists are read.
     */
    private void layout() {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void aRoomsSwitchesShowTheirTimeOnAndTheDaysActions() throws Exception {
        record(4, 1, "2024-03-05T18:30:00Z");          // 00:00 on 6 March in Kolkata
        // 20:00 UTC is 01:30 in Kolkata, 90 minutes after the ON record.
        record(4, 0, "2024-03-05T20:00:00Z");
        record("Home777777", "Garage", 4, 1, "2024-03-04T10:00:00Z");    // another home's module, not shown
        Intent request = openUsage();
        // The request's input JSON must carry this home's id.
        assertEquals(Home.ID, JsonParser.parseString(request.getStringExtra("input")).getAsJsonObject().get("homeId").getAsString());
        Robolectric.buildService(CloudTrackService.class, request).create().startCommand(0, 1);

        TrackControlFragment usage = (TrackControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        TabLayout tabs = usage.requireView().findViewById(R.id.tab_layout);
        // Only one tab appears, because the Garage record belongs to another home.
        waitFor(() -> tabs.getTabCount() == 1, 10000);
        assertEquals("Hall", tabs.getTabAt(0).getText().toString());
        layout();
        TrackInfoFragment hall = null;
        // The last TrackInfoFragment found is taken as the Hall page.
        for (Fragment f : usage.getChildFragmentManager().getFragments()) if (f instanceof TrackInfoFragment) hall = (TrackInfoFragment) f;
        ViewGroup page = hall.requireView().findViewById(R.id.rootLayout);
        ListView days = page.findViewById(R.id.date_list);
        // The list has two entries; item 1 is the day the Kolkata-shifted records fall on.
        assertEquals(2, days.getAdapter().getCount());
        assertEquals("06 Mar 2024", days.getAdapter().getItem(1));

        days.performItemClick(null, 1, 1);
        assertEquals("06 Mar 2024", text(page, R.id.date_text));
        assertEquals("Board 1", text(page, R.id.switchBoardTitle));
        GridLayout switches = page.findViewById(R.id.grid_layout);
        // Two tiles are shown, one per configured switch: Lamp for pin 4, then Socket for pin 5.
        assertEquals(2, switches.getChildCount());
        View lamp = switches.getChildAt(0);
        assertEquals("Lamp", text(lamp, R.id.button_name));
        // ON at 18:30 UTC and OFF at 20:00 UTC give 90 minutes, shown as hours and minutes with a
        // trailing space.
        assertEquals("1 Hr 30 Mins ", text(lamp, R.id.time_spent));
        GridLayout actions = lamp.findViewById(R.id.grid_layout2);
        assertEquals(2, actions.getChildCount());
        // 18:30 UTC plus Kolkata's five and a half hours is midnight, shown in 12-hour form.
        assertEquals("Turned ON at 12:00 AM", text(actions.getChildAt(0), R.id.action_name));
        assertEquals("Turned OFF at 01:30 AM", text(actions.getChildAt(1), R.id.action_name));
        assertEquals("the socket was never used", 0, ((GridLayout) switches.getChildAt(1).findViewById(R.id.grid_layout2)).getChildCount());
    }

    @Test
    public void leavingTheUsageScreenBeforeAReplyEndsItsWait() {
        openUsage();
        // Leaving before any reply and idling the full eight seconds must not produce the timeout
        // toast.
        main.onBackPressed();
        idleFor(8000);
        assertNotEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAReplyTheWaitEndsAfterEightSeconds() {
        openUsage();                                  // the request never gets through
        // Eight idle seconds reach the timeout: the toast shows and no room tab is added.
        idleFor(8000);
        assertEquals("Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        TrackControlFragment usage = (TrackControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(((TabLayout) usage.requireView().findViewById(R.id.tab_layout)).getTabCount() == 0);
    }
}
