package com.proj.eden.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.proj.eden.R;
import com.proj.eden.SettingsActivity;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.ScheduleDetailFragment;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.AwsServiceClass;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;


/**
 * A signed-in phone with its home (host.Home): the room "Hall" with a four-switch module "sw1" (Lamp on pin 4, Fan
 * on 5, Heater on 12, Pump on 13) and the room "SECURITY ROOM" with a two-switch module "sec1" (Door on 4, Window
 * on 5), the phone's id (IMEI) and push token. The phone's clock and the home's time zone are one zone in which it
 * is midday now, so times picked "later today" stay today.
 */
abstract class HomeTestBase extends HostTest {
    static final String HOME = Home.ID, IMEI = "02:00:00:aa:bb:cc", TOKEN = "fcm-token-7f3a";

    final Home home = new Home();
    ActivityController<MainActivity> mainController;
    MainActivity main;
    private TimeZone zone;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUpHome() {
        zone = TimeZone.getDefault();
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        home.module(home.room("Hall"), "sw1", "EDEN_4", "4:Lamp:lamp", "5:Fan:fan", "12:Heater:geyser", "13:Pump:water motor");
        home.module(home.room("SECURITY ROOM"), "sec1", "EDEN_2", "4:Door:lamp", "5:Window:lamp");
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.putimei(IMEI);
        prefs.putLocation(TimeZone.getDefault().getID());
        app.getSharedPreferences("sharedobject", 0).edit().putString("regId", TOKEN).commit();
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setFrag_selected(false);
        ScheduleDetailFragment.Companion.setSchedule_execute(false);
        SettingsActivity.Companion.setSchedule_count(0);
    }

    @After
    public void tearDownHome() {
        for (ServiceController<?> s : services) s.destroy();
        home.close();
        TimeZone.setDefault(zone);
    }

    /** The home screen, as after login. */
    MainActivity openHome() {
        home.signIn(app, false);
        return startHome();
    }

    private MainActivity startHome() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idleFor(100);
        return main;
    }

    /**
     * The home screen on the first entry after login, with the modules online: it starts the app's cloud link,
     * which connects and listens to every module.
     */
    void openHomeOnline() throws Exception {
        home.signIn(app, true);
        home.online(app);
        startHome();
        idleFor(1000);
        home.runCloudLink(Home.startedService(app, AwsServiceClass.class));
    }

    /** Back on the home screen after another screen closed. */
    void backHome() {
        mainController.pause().resume();
        idleFor(100);
    }

    /** The bottom bar's schedule tab. */
    void openSchedules() {
        main.findViewById(R.id.action_schedule).performClick();
        idleFor(3000);
    }

    /** An entry of the side drawer. */
    void openDrawer(int item) {
        main.findViewById(R.id.notifybutton).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idleFor(3000);
    }

    /** The switch's tile on the current screen (its name as shown, e.g. "Lamp"). */
    View tile(String name) {
        View tile = tileOrNull(name);
        if (tile == null) throw new AssertionError("no tile " + name);
        return tile;
    }

    View tileOrNull(String name) {
        return find(main.findViewById(R.id.container), name);
    }

    private static View find(View v, String name) {
        if (v.getId() == R.id.schedule_button_name && name.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return (View) v.getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean selected(View tile, int id) {
        return tile.findViewById(id).isSelected();
    }

    /** Runs an IntentService the app started (its worker thread does the work). */
    <T extends android.app.Service> void runService(Class<T> type) {
        services.add(Robolectric.buildService(type, Home.startedService(app, type)).create().startCommand(0, 1));
    }


    /** Waits for the app to start a service of this class, then runs it. */
    <T extends android.app.Service> void awaitAndRun(Class<T> type) throws InterruptedException {
        waitFor(() -> startedNow(type), 5000);
        runService(type);
    }

    private boolean startedNow(Class<?> type) {
        Intent i = shadowOf(app).peekNextStartedService();
        while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName()))) {
            shadowOf(app).getNextStartedService();
            i = shadowOf(app).peekNextStartedService();
        }
        return i != null;
    }

    /** The screen the app opened from this one, started as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String latestToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
