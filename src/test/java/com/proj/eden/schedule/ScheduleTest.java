/*
 * Exercises the schedule list and a switch's schedule screen on HomeTestBase's home, cloud and
 * Firebase fixtures. Tests either seed Firebase directly with the map the app stores, or build a
 * schedule through the UI with pick and saveAndRun. They then check the rule names the cloud
 * reports as due at given instants, the node under HOME/schedule/sw14, and the tile marks in the
 * list. Creation and deletion finish only after awaitAndRun runs the matching cloud service and a
 * toast appears, so later assertions depend on that order.
 */
package com.proj.eden.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.SettingsActivity;
import com.proj.eden.client.MainActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.service.schedule.CloudWatchEventCreationService;
import com.proj.eden.service.schedule.CloudWatchEventDeletionService;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The schedule list, making a schedule (weekly or one day, with an end action), its details and deleting it. */
public class ScheduleTest extends HomeTestBase {

    /** The schedule screen of a switch, opened from its tile in the schedule list. */
    private SettingsActivity scheduleScreen(String tile) throws InterruptedException {
        openHome();
        openSchedules();
        // The tile's cover is hidden once the list knows the home is online. Until then the
        // schedule button is covered and not clickable, as the offline test shows.
        waitFor(() -> tile(tile).findViewById(R.id.schedule_image_cover).getVisibility() == View.GONE, 5000);
        tile(tile).findViewById(R.id.schedule_image).performClick();
        // The flag is read just after the click, before the new screen is built, so it reflects
        // MainActivity's state while it hands over.
        assertTrue("the home screen stays alive while the schedule screen is open", MainActivity.Companion.getNotify_check());
        return follow(main, SettingsActivity.class);
    }

    /** A time later today, on the minute. */
    private static ZonedDateTime inMinutes(int minutes) {
        // Truncating to the minute matches the picker's resolution, so the picked time and the
        // time stored later compare equal.
        return ZonedDateTime.now().plusMinutes(minutes).truncatedTo(ChronoUnit.MINUTES);
    }

    private static void pick(Activity a, int field, ZonedDateTime at) {
        a.findViewById(field).performClick();
        // Each click on a time field opens a TimePickerDialog. Its OK button writes the hour and
        // minute back into the field.
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(at.getHour(), at.getMinute());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String shown(ZonedDateTime t) {
        // For example 07:30 in the morning formats as "07:30 AM", with a space, which is how the
        // app stores start and end times.
        return t.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(String path) {
        // The cast assumes the node holds a map, as a stored schedule or timer does. A missing
        // node yields null.
        return (Map<String, Object>) FirebaseDatabase.peekForTests(path);
    }

    private List<String> dueAt(ZonedDateTime t) {
        // Rules are looked up by the instant in ISO-8601 UTC, so a zoned time is compared by its
        // absolute moment, whatever the default time zone.
        return cloud.rulesDueAt(t.toInstant().toString());
    }

    private void saveAndRun(SettingsActivity s) throws InterruptedException {
        s.findViewById(R.id.schedule_save).performClick();
        // Saving only queues CloudWatchEventCreationService. Running it is what produces the rules
        // and the "Schedule Created" toast.
        awaitAndRun(CloudWatchEventCreationService.class);
        waitFor(() -> "Schedule Created".equals(latestToast()), 10000);
    }

    /** A weekly schedule on the Lamp (sw14) at 07:30 AM, on; with an end action, off at 08:00 AM; as the app stores it. */
    private static void storeLampSchedule(boolean endAction, String... days) {
        Map<String, Object> schedule = new HashMap<>();
        // Day names are stored as a list in the order given, so "Mon", "Fri" must be read back in
        // that order.
        schedule.put("dow", Arrays.asList(days));
        schedule.put("date_schedule", false);
        schedule.put("start_time", "07:30 AM");
        schedule.put("start_state", "1");
        schedule.put("end_check", endAction);
        // end_state and end_time are written only with an end action, matching what the app keeps
        // when end_check is false.
        if (endAction) {
            schedule.put("end_state", "0");
            schedule.put("end_time", "08:00 AM");
        }
        FirebaseDatabase.getInstance().getReference(HOME + "/schedule/sw14").setValue(schedule);
    }

    /** A weekly schedule on the Lamp (sw14) and a timer on the Fan (sw15), as the app stores them. */
    private static void storeScheduleOnLampAndTimerOnFan() {
        storeLampSchedule(false, "Mon");
        Map<String, Object> timer = new HashMap<>();
        timer.put("time", 20);
        timer.put("state", "ON");
        FirebaseDatabase.getInstance().getReference(HOME + "/timer/sw15").setValue(timer);
    }

    @Test
    public void listMarksTheSwitchesWithAScheduleOrATimer() throws Exception {
        storeScheduleOnLampAndTimerOnFan();
        openHome();
        openSchedules();
        // Each tile has separate schedule and timer marks, and this waits until both seeded
        // entries have been read from Firebase.
        waitFor(() -> selected(tile("Lamp"), R.id.schedule_image) && selected(tile("Fan"), R.id.schedule_timer), 5000);
        assertFalse(selected(tile("Lamp"), R.id.schedule_timer));
        assertFalse(selected(tile("Fan"), R.id.schedule_image));
        assertFalse(selected(tile("Heater"), R.id.schedule_image) || selected(tile("Heater"), R.id.schedule_timer));
        assertEquals("online: the tiles are uncovered", View.GONE, tile("Heater").findViewById(R.id.schedule_image_cover).getVisibility());
        assertEquals("no timers in the security room", View.GONE, tile("Door").findViewById(R.id.schedule_timer_card).getVisibility());
    }

    @Test
    public void weeklyScheduleIsMadeFromTheSwitchTile() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Whitehorse"));       // UTC-7 now, UTC-8 before 2020
        // The stored location is set to the same zone as the JVM default, so the app and the test
        // agree on local times.
        new SharedPrefs(app).putLocation("America/Whitehorse");
        SettingsActivity s = scheduleScreen("Lamp");
        ZonedDateTime at = inMinutes(30);
        pick(s, R.id.start_time, at);
        s.findViewById(R.id.button_monday).performClick();
        s.findViewById(R.id.button_friday).performClick();
        s.findViewById(R.id.schedule_save).performClick();
        // Saving without an action is refused with a warning, and the screen stays open for the
        // turn_on click that follows.
        assertEquals("forgot the action", "Please select start state", text(latestDialog(), R.id.dialog_warn));
        s.findViewById(R.id.turn_on).performClick();
        saveAndRun(s);

        assertTrue(s.isFinishing());
        // TemporalAdjusters.next gives the Monday strictly after the picked time, so even on a
        // Monday this lands one week ahead.
        ZonedDateTime monday = at.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // A rule name joins the schedule key sw14 with the target state, so "sw141" turns the Lamp
        // on and "sw140" turns it off.
        assertEquals("the lamp turns on at that time on Mondays", List.of("sw141"), dueAt(monday));
        // Four days after that Monday is the Friday, the other chosen day.
        assertEquals(List.of("sw141"), dueAt(monday.plusDays(4)));
        assertTrue("not on Tuesdays", dueAt(monday.plusDays(1)).isEmpty());
        Map<String, Object> kept = node(HOME + "/schedule/sw14");
        assertEquals(Arrays.asList("Mon", "Fri"), kept.get("dow"));
        assertEquals(shown(at), kept.get("start_time"));
        assertEquals("1", kept.get("start_state"));
        assertEquals(false, kept.get("date_schedule"));
        assertEquals(false, kept.get("end_check"));

        backHome();
        waitFor(() -> selected(tile("Lamp"), R.id.schedule_image), 5000);
    }

    @Test
    public void oneDayScheduleWithAnEndActionMakesTwoRules() throws Exception {
        SettingsActivity s = scheduleScreen("Lamp");
        // The end comes 60 minutes after the start on the same day, so both actions fall on today.
        ZonedDateTime on = inMinutes(30), off = inMinutes(90);
        pick(s, R.id.start_time, on);
        s.findViewById(R.id.turn_on).performClick();
        s.findViewById(R.id.then_selected).performClick();
        s.findViewById(R.id.rbSameDay).performClick();
        pick(s, R.id.end_time, off);
        s.findViewById(R.id.today_check).performClick();
        saveAndRun(s);

        assertEquals(List.of("sw141"), dueAt(on));
        assertEquals("then off", List.of("sw140"), dueAt(off));
        assertTrue("today only", dueAt(on.plusDays(1)).isEmpty() && dueAt(on.plusDays(7)).isEmpty());
        Map<String, Object> kept = node(HOME + "/schedule/sw14");
        assertEquals(true, kept.get("date_schedule"));
        // A same-day end action is stored with two_days false.
        assertEquals(false, kept.get("two_days"));
        // The date uses the default locale's short month name, for example 05-Mar-2024, and must
        // match the app's formatting.
        assertEquals(on.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.getDefault())), kept.get("one_date"));
        assertEquals(true, kept.get("end_check"));
        assertEquals("0", kept.get("end_state"));
        assertEquals(shown(off), kept.get("end_time"));
    }

    @Test
    public void endTimesAfterAStartJustPastMidnightAreMeasuredFromIt() throws Exception {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // This picks a fixed offset that makes local time read 00:05. For example, at 10:00 UTC, 5
        // - 600 = -595 and floorMod(-595, 1440) = 845.
        int offset = Math.floorMod(5 - utc.getHour() * 60 - utc.getMinute(), 1440);    // the phone's clock reads 00:05
        // Offsets above 840 minutes, that is 14 hours, are taken as negative, so 845 becomes -595,
        // which is UTC-09:55. The minutes are multiplied by 60 because ZoneOffset counts seconds.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((offset > 840 ? offset - 1440 : offset) * 60)));
        SettingsActivity s = scheduleScreen("Lamp");
        ZonedDateTime midnight = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
        android.widget.TextView end = s.findViewById(R.id.end_time);
        // The start is 00:35, just after midnight, so every same-day end picked below lies after
        // it.
        pick(s, R.id.start_time, midnight.plusMinutes(35));
        s.findViewById(R.id.turn_on).performClick();
        s.findViewById(R.id.then_selected).performClick();
        s.findViewById(R.id.rbSameDay).performClick();
        pick(s, R.id.end_time, midnight.plusHours(5));
        // The end field shows times without a space before AM or PM, unlike the stored "hh:mm a"
        // form.
        assertEquals("05:00AM", end.getText().toString());
        pick(s, R.id.end_time, midnight.plusHours(12).plusMinutes(30));
        assertEquals("12:30PM", end.getText().toString());

        s.findViewById(R.id.rbSameDay).performClick();
        s.findViewById(R.id.rbNextDay).performClick();
        // On the next day, 05:00 is 28 hours 25 minutes after a 00:35 start. That is over 24
        // hours, so the pick is refused.
        pick(s, R.id.end_time, midnight.plusHours(5));
        assertEquals("Duration can't be more than 24 hours", latestToast());
        // A refused pick leaves the previous end time in the field.
        assertEquals("12:30PM", end.getText().toString());
    }

    @Test
    public void aScheduleTheCloudCannotDeleteStaysMarked() throws Exception {
        storeLampSchedule(true, "Mon");                                        // no rule in the cloud

        openHome();
        openSchedules();
        waitFor(() -> selected(tile("Lamp"), R.id.schedule_image), 5000);
        tile("Lamp").findViewById(R.id.schedule_image).performClick();
        // Clicking a scheduled tile opens the info dialog, and its delete button starts
        // CloudWatchEventDeletionService.
        latestDialog().findViewById(R.id.dialog_info_delete).performClick();
        awaitAndRun(CloudWatchEventDeletionService.class);
        waitFor(() -> "Schedule Not Deleted".equals(latestToast()), 10000);
        // A failed deletion leaves the Firebase schedule and the tile mark in place.
        assertTrue(selected(tile("Lamp"), R.id.schedule_image));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnythingIsSent() throws Exception {
        SettingsActivity s = scheduleScreen("Lamp");
        s.findViewById(R.id.schedule_save).performClick();
        // The checks run in order: start state, then start time (for the timer), then day.
        assertEquals("Please select start state", text(latestDialog(), R.id.dialog_warn));
        s.findViewById(R.id.turn_on).performClick();
        s.findViewById(R.id.timer).performClick();
        assertEquals("a timer needs a time", "Please select start time", text(latestDialog(), R.id.dialog_warn));
        pick(s, R.id.start_time, inMinutes(30));
        s.findViewById(R.id.schedule_save).performClick();
        assertEquals("a weekly schedule needs a day", "Please select day", text(latestDialog(), R.id.dialog_warn));

        // Sleeping and then idling for 16 seconds of simulated time lets any delayed work surface
        // before the started services are drained.
        Thread.sleep(500);
        idleFor(16000);
        // Every started intent is consumed, so a refused save must start no service from the app's
        // service package.
        for (android.content.Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse("nothing started: " + i, String.valueOf(i.getComponent()).contains("com.proj.eden.service"));
        }
        assertTrue(cloud.invocations.isEmpty());
        assertFalse(s.isFinishing());
    }

    @Test
    public void scheduleDetailsAreShownAndDeleteRemovesIt() throws Exception {
        // This is the payload of a two-rule creation, with rule names sw141 and sw140 under
        // schedule sw14, so the cloud holds real rules for the delete to remove.
        String create = "{\"first\":{\"device_id\":\"sw1\",\"pin\":\"4\",\"state\":\"1\",\"rulename\":\"sw141\",\"cron\":\"cron(0 2 ? * MON,FRI *)\"},"
                + "\"second\":{\"device_id\":\"sw1\",\"pin\":\"4\",\"state\":\"0\",\"rulename\":\"sw140\",\"cron\":\"cron(30 2 ? * MON,FRI *)\"},"
                + "\"HomeId\":\"" + HOME + "\",\"ScheduleName\":\"sw14\",\"DateSchedule\":\"false\"}";
        cloud.invoke("LambdaForDoubleCreation", ByteBuffer.wrap(create.getBytes(StandardCharsets.UTF_8)));
        // Firebase is seeded separately, because the list reads its marks and the info dialog from
        // Firebase, not from the cloud.
        storeLampSchedule(true, "Mon", "Fri");

        openHome();
        openSchedules();
        waitFor(() -> selected(tile("Lamp"), R.id.schedule_image), 5000);
        tile("Lamp").findViewById(R.id.schedule_image).performClick();
        Dialog info = latestDialog();
        assertEquals("Schedule : Lamp", text(info, R.id.dialog_tittle));
        // The info fields start with a space, so the expected texts do too.
        assertEquals(" 07:30 AM", text(info, R.id.info_start));
        assertEquals(" ON", text(info, R.id.info_start_state));
        assertEquals(" 08:00 AM", text(info, R.id.info_end));
        assertEquals(" OFF", text(info, R.id.info_end_state));
        assertEquals(" Mon, Fri", text(info, R.id.info_dow));

        info.findViewById(R.id.dialog_info_delete).performClick();
        awaitAndRun(CloudWatchEventDeletionService.class);
        waitFor(() -> "Schedule Deleted".equals(latestToast()), 10000);
        assertFalse(selected(tile("Lamp"), R.id.schedule_image));
        assertTrue(cloud.rules.isEmpty() && cloud.schedules.isEmpty());
        // After deletion the node is gone entirely, so peekForTests returns null rather than an
        // empty map.
        assertNull(FirebaseDatabase.peekForTests(HOME + "/schedule/sw14"));
        // Idling for another five seconds checks that no later callback replaces the success toast
        // with a failure.
        idleFor(5000);
        assertEquals("no late failure", "Schedule Deleted", latestToast());
    }

    @Test
    public void aSwitchTakesEitherAScheduleOrATimer() throws Exception {
        storeScheduleOnLampAndTimerOnFan();
        openHome();
        openSchedules();
        waitFor(() -> selected(tile("Lamp"), R.id.schedule_image) && selected(tile("Fan"), R.id.schedule_timer), 5000);

        // Each switch holds either a schedule or a timer. Tapping the other mark only warns.
        tile("Lamp").findViewById(R.id.schedule_timer).performClick();
        assertEquals("Delete schedule to create timer", text(latestDialog(), R.id.dialog_warn));
        tile("Fan").findViewById(R.id.schedule_image).performClick();
        assertEquals("Delete Timer to create Schedule", text(latestDialog(), R.id.dialog_warn));
        // The warning dialogs start no activity, so the schedule screen is never opened here.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offlineTheListOffersTheWifiSettings() throws Exception {
        String host = System.getProperty("eden.host");
        // The host property is pointed at a local port that does not answer, so the list goes
        // offline. The finally block restores it for later tests.
        System.setProperty("eden.host", "127.0.0.1:9");
        try {
            openHome();
            openSchedules();
            waitFor(() -> "Check Your Internet Connection and Hit Refresh".equals(latestToast())
                    && latestDialog() != null && latestDialog().findViewById(R.id.ok_alertdialogue) != null, 5000);
            // While offline the tiles are covered and their schedule buttons do not respond.
            assertFalse(tile("Lamp").findViewById(R.id.schedule_image).isClickable());
            assertEquals(View.VISIBLE, tile("Lamp").findViewById(R.id.schedule_image_cover).getVisibility());
            latestDialog().findViewById(R.id.ok_alertdialogue).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
            assertTrue("the home screen stays alive meanwhile", MainActivity.Companion.getNotify_check());
        } finally {
            System.setProperty("eden.host", host);
        }
    }
}
