package com.proj.eden.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.App;
import com.proj.eden.RealmController;
import com.proj.eden.SettingsActivity;
import com.proj.eden.client.MainActivity;
import com.karumi.dexter.Dexter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import io.realm.Realm;
import standin.Backend;
import standin.CloudFunctions;
import standin.SimulatedModule;

/**
 * What every test starts from: the phone (Play services installed, the app's permissions allowed), the stand-in backend running and empty,
 * the cloud functions installed and empty, no simulated modules, an empty cloud database and an empty local
 * store, the app online. (The MQTT broker stand-in is started once per test JVM by standin.CloudStandInListener.)
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected Backend backend;
    protected CloudFunctions cloud;

    static {
        // As on a phone: Retrofit (and OkHttp) take the Android platform only under "Dalvik", which then delivers
        // Call.enqueue callbacks on the main looper; under the JVM's own name they would run on OkHttp's thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void setUpHost() throws Exception {
        backend = Backend.start();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        PlayServices.install(app);
        // the user allowed the permissions the login screen asks for on an earlier start
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        FirebaseDatabase.resetForTests();
        cloud = CloudFunctions.install();
        cloud.reset();
        App.Companion.setOffline_mode(false);
        freshProcess();
    }

    /**
     * What a new process starts with (Robolectric keeps one JVM for all tests): the home screen's static
     * navigation flags false, no settings screen's return signal pending, and no permission request left
     * pending in Dexter, which keeps one for the process.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        for (Field f : MainActivity.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class) {
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        }
        SettingsActivity.Companion.setSchedule_count(0);
        SettingsActivity.Companion.setSettings_count(0);
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
    }

    @After
    public void tearDownHost() {
        SimulatedModule.removeAll();
        Realm.deleteRealm(RealmController.getInstance().getRealmConfiguration());
        PlayServices.resetFirebase();
    }

    /** Runs the main looper's due work (and what it posts) for the given time. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, in real time, until a background reply has been posted and run on the main thread. */
    protected static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still waiting after " + millis + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
