package com.proj.eden.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.service.alert.CloudAwsDeleteService;
import com.proj.eden.service.alert.CloudAwsService;
import com.proj.eden.service.reminder.CloudReminderAwsDeleteService;
import com.proj.eden.service.reminder.CloudReminderAwsService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** An on-time limit reminder, an appliance alert and a security alert, each set and removed from the drawer. */
public class AlertTest extends HomeTestBase {

    @Test
    public void reminderIsSetAndRemoved() throws Exception {
        openHomeOnline();
        openDrawer(R.id.nav_reminder);
        tile("Lamp").findViewById(R.id.schedule_image).performClick();
        Dialog set = latestDialog();
        set.findViewById(R.id.dialog_ok).performClick();
        // An OK with the time field empty is refused with a toast and leaves the dialog open for
        // the second try.
        waitFor(() -> "Please enter time".equals(latestToast()), 5000);
        ((EditText) set.findViewById(R.id.dialog_time)).setText("30");
        set.findViewById(R.id.dialog_ok).performClick();
        awaitAndRun(CloudReminderAwsService.class);
        waitFor(() -> "Reminder Created".equals(latestToast()), 10000);
        assertTrue(selected(tile("Lamp"), R.id.schedule_image));
        JsonObject kept = cloud.reminders.get("sw1#4");
        assertEquals("30", kept.get("time").getAsString());
        assertEquals("manual_limit", kept.get("eventType").getAsString());
        assertEquals(TOKEN, kept.get("firebaseInstanceId").getAsString());
        assertEquals(TOKEN, FirebaseDatabase.peekForTests(HOME + "/reminder/sw1/sw14/" + IMEI));

        // On a tile whose reminder is set, the same icon offers deletion instead of creation.
        tile("Lamp").findViewById(R.id.schedule_image).performClick();
        Dialog confirm = latestDialog();
        assertEquals("Delete Reminder", text(confirm, R.id.dialog_con));
        confirm.findViewById(R.id.dialog_delete).performClick();
        awaitAndRun(CloudReminderAwsDeleteService.class);
        waitFor(() -> "Reminder Deleted".equals(latestToast()), 10000);
        assertFalse(selected(tile("Lamp"), R.id.schedule_image));
        assertTrue(cloud.reminders.isEmpty());
        assertNull(FirebaseDatabase.peekForTests(HOME + "/reminder/sw1/sw14/" + IMEI));
    }

    @Test
    public void applianceAlertTurnsOnAndOff() throws Exception {
        openHomeOnline();
        openDrawer(R.id.nav_alert);
        // The alert screen lists only Hall's switches, and Door belongs to SECURITY ROOM.
        assertTrue("the security room has its own screen", tileOrNull("Door") == null);
        tile("Fan").findViewById(R.id.schedule_image).performClick();
        latestDialog().findViewById(R.id.dialog_sure).performClick();
        awaitAndRun(CloudAwsService.class);
        waitFor(() -> "Alert is ON".equals(latestToast()), 10000);
        assertEquals("Fan", cloud.alerts.get("sw1#5").get("deviceName").getAsString());
        assertEquals(TOKEN, FirebaseDatabase.peekForTests(HOME + "/alerts/sw1/sw15/" + IMEI));

        // Reopening the entry rebuilds the tiles from the stored alerts, so only Fan shows as
        // selected.
        openDrawer(R.id.nav_alert);
        waitFor(() -> selected(tile("Fan"), R.id.schedule_image), 5000);
        assertFalse(selected(tile("Lamp"), R.id.schedule_image));
        tile("Fan").findViewById(R.id.schedule_image).performClick();
        latestDialog().findViewById(R.id.dialog_delete).performClick();
        awaitAndRun(CloudAwsDeleteService.class);
        waitFor(() -> "Alert is OFF".equals(latestToast()), 10000);
        assertFalse(selected(tile("Fan"), R.id.schedule_image));
        assertTrue(cloud.alerts.isEmpty());
        assertNull(FirebaseDatabase.peekForTests(HOME + "/alerts/sw1/sw15/" + IMEI));

        tile("Fan").findViewById(R.id.schedule_image).performClick();
        latestDialog().findViewById(R.id.dialog_sure).performClick();
        awaitAndRun(CloudAwsService.class);
        waitFor(() -> "Alert is ON".equals(latestToast()), 10000);
        tile("Fan").findViewById(R.id.schedule_image).performClick();
        // Here CloudAwsDeleteService is never run, so no answer comes. Each poll idles a second so
        // the screen's delayed work can run until the failure toast appears.
        latestDialog().findViewById(R.id.dialog_delete).performClick();      // this time the cloud does not answer
        waitFor(() -> { idleFor(1000); return "Alert Not Deleted. Try Again.".equals(latestToast()); }, 20000);
    }

    @Test
    public void securityAlertTurnsOnAndOff() throws Exception {
        openHomeOnline();
        openDrawer(R.id.nav_security);
        assertTrue("only the security room", tileOrNull("Lamp") == null);
        tile("Door").findViewById(R.id.schedule_image).performClick();
        latestDialog().findViewById(R.id.dialog_sure).performClick();
        awaitAndRun(CloudAwsService.class);
        waitFor(() -> "Security Alert is ON".equals(latestToast()), 10000);
        assertTrue(selected(tile("Door"), R.id.schedule_image));
        assertEquals(TOKEN, FirebaseDatabase.peekForTests(HOME + "/security/sec1/sec14/" + IMEI));

        tile("Door").findViewById(R.id.schedule_image).performClick();
        latestDialog().findViewById(R.id.dialog_delete).performClick();
        awaitAndRun(CloudAwsDeleteService.class);
        waitFor(() -> "Security Alert is OFF".equals(latestToast()), 10000);
        assertFalse(selected(tile("Door"), R.id.schedule_image));
        assertNull(FirebaseDatabase.peekForTests(HOME + "/security/sec1/sec14/" + IMEI));
        // The create answer arrived, so no late failure toast from that request may show.
        assertFalse("the answered create no longer listens", ShadowToast.showedToast("Security Alert Not Created. Try Again."));
    }

    /**
     * Renaming every room leaves the home with no security room, or, in the next test, with only
     * one. In both cases the screen opened must not be left behind a showing dialog.
     */
    @Test
    public void withoutASecurityRoomTheSecurityScreenIsNotBlocked() throws Exception {
        home.rooms.forEach(r -> r.setRoomName("Porch"));
        openHomeOnline();
        openDrawer(R.id.nav_security);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void withOnlyASecurityRoomTheReminderScreenIsNotBlocked() throws Exception {
        home.rooms.forEach(r -> r.setRoomName("SECURITY ROOM"));
        openHomeOnline();
        openDrawer(R.id.nav_reminder);
        assertFalse(latestDialog().isShowing());
    }
}
