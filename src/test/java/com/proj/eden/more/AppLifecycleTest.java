package com.proj.eden.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.proj.eden.RealmController;
import com.proj.eden.client.powermonitoring.PowerMonitoringActivity;
import com.proj.eden.host.HostTest;
import com.proj.eden.model.track.TrackRoom;
import com.proj.eden.service.AwsIRServiceClass;
import com.proj.eden.service.AwsServiceClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.security.Permission;

import io.realm.RealmList;
import standin.WebRtcNsStandIn;

/**
 * When the app goes to the background (or the screen goes off), the tracker the power screen
 * registers on the process lifecycle stops the cloud services, clears the usage data, closes the screens and ends
 * the process. The test plays Android's process lifecycle (ProcessLifecycleOwner's ON_STOP) and stands in the way
 * of System.exit, which would end the test JVM: the exit is asked for, not done. It runs in the camera tests'
 * sandbox, away from the other tests, whose screens leave their trackers registered in theirs.
 */
@Config(shadows = WebRtcNsStandIn.class, instrumentedPackages = "com.Engine.nsEngine")
public class AppLifecycleTest extends HostTest {

    /** What System.exit threw instead of ending the JVM. */
    static final class ExitAsked extends SecurityException {
        final int status;

        ExitAsked(int status) {
            super("System.exit(" + status + ") asked for");
            this.status = status;
        }
    }

    /** Allows everything but ending the JVM. */
    static final class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new ExitAsked(status);
        }
    }

    @Test
    public void goingToTheBackgroundStopsTheCloudServicesAndEndsTheProcess() {
        RealmController.getInstance().saveTrackRoom(new TrackRoom("Hall", new RealmList<>(), new RealmList<>()));
        PowerMonitoringActivity screen = Robolectric.buildActivity(PowerMonitoringActivity.class,
                new Intent(app, PowerMonitoringActivity.class).putExtra(PowerMonitoringActivity.DEVICE_ID, "pm-1")).setup().get();
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        if (!process.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START);

        ExitAsked exit = null;
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null && exit == null; t = t.getCause()) if (t instanceof ExitAsked) exit = (ExitAsked) t;
        } finally {
            System.setSecurityManager(before);
        }
        assertNotNull("the process is ended", exit);
        assertEquals(0, exit.status);
        assertEquals(AwsIRServiceClass.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AwsServiceClass.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue("usage data cleared", RealmController.getInstance().getAllTrackRooms().isEmpty());
        assertTrue(screen.isFinishing());
    }
}
