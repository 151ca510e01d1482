package com.proj.eden.control;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.proj.eden.App;
import com.proj.eden.R;
import com.proj.eden.client.ControlFragment;
import com.proj.eden.client.MainActivity;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.AwsServiceClass;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The home screen of a signed-in {@link Home} and a room's page reached through its tab. Online, the home screen
 * is opened as after a login (it starts the cloud link, which the test runs); offline, the phone has no internet
 * but reaches the module at its local address (the backend stand-in's gpio* endpoints). The home screen ends the
 * process when it stops unless one of its flags is set: tests never stop it.
 */
abstract class ControlTestBase extends HostTest {
    final Home home = new Home();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void clearFlags() {
        // as on Android: a spinner set to no position (-1) tells its listener nothing
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setScenario_check(false);
        MainActivity.Companion.setFrag_selected(false);
        ControlFragment.Companion.setTabposition(0);
    }

    @After
    public void closeHome() {
        home.close();
        System.clearProperty("eden.internet");
        System.clearProperty("robolectric.useRealSpinnerSelection");
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setScenario_check(false);
        MainActivity.Companion.setScenario_on_stop(false);
    }

    /** Signs in, brings the modules online and opens the home screen with its cloud link running. */
    MainActivity openHome() throws Exception {
        home.signIn(app, true);
        home.online(app);
        open();
        home.runCloudLink(Home.startedService(app, AwsServiceClass.class));
        return main;
    }

    /** Signs in and opens the home screen, without the cloud link. */
    MainActivity openHomeSignedIn() {
        home.signIn(app, false);
        return open();
    }

    /** Offline mode with no internet (the check's address closed); the modules answer at their local address. */
    MainActivity openHomeOffline() {
        App.Companion.setOffline_mode(true);
        System.setProperty("eden.internet", "127.0.0.1:9");
        home.signIn(app, false);
        return open();
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idleFor(1000);
        return main;
    }

    ControlFragment control() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof ControlFragment) return (ControlFragment) all.get(i);
        }
        throw new AssertionError("no control page");
    }

    /** Opens the tab of the room at this position (1 = the first room) and lays the page out. */
    void openRoom(int tab) {
        TabLayout tabs = control().requireView().findViewById(R.id.tab_layout);
        tabs.getTabAt(tab).select();
        idleFor(100);
        layout();
    }

    /** Lays the home screen out as a phone would (RecyclerViews bind their rows only then). */
    void layout() {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The tile of this module's pin on the open room page. */
    View tile(String uid, int pin) {
        return Home.tile(main, uid, pin);
    }

    /** As waitFor, with the main looper's clock running along (for work the app posts with a delay). */
    static void waitRunning(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still waiting after " + millis + " ms");
            idleFor(10);
            Thread.sleep(10);
        }
    }

    /** One touch event (a MotionEvent action) on the view. */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags a slider to this value (0..100) and lets go. */
    static void drag(IndicatorSeekBar bar, int value) {
        float thumb = 8 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + thumb, right = bar.getWidth() - bar.getPaddingRight() - thumb;
        float x = left + value / 100f * (right - left);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, 5, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
