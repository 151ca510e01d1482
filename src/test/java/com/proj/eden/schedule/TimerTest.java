/*
 * Sets a timer on the Lamp (sw1, pin 4) by picking a time 45 minutes ahead on the schedule screen,
 * lets CloudTimerService run, and checks the cloud's timer entry, the Firebase node
 * HOME/timer/sw14 and the Lamp tile's timer mark. It then opens the tile's timer dialog, confirms
 * deletion and checks that CloudTimerDeleteService cleared both stores.
 */
package com.proj.eden.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.SettingsActivity;
import com.proj.eden.client.MainActivity;
import com.proj.eden.service.timer.CloudTimerDeleteService;
import com.proj.eden.service.timer.CloudTimerService;

import org.junit.Test;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/** A timer set from a switch's schedule screen, then seen and deleted in the schedule list. */
public class TimerTest extends HomeTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void timerIsSetOnTheScheduleScreenThenShownAndDeletedInTheList() throws Exception {
        openHomeOnline();
        openSchedules();
        waitFor(() -> tile("Lamp").findViewById(R.id.schedule_image_cover).getVisibility() == View.GONE, 5000);
        tile("Lamp").findViewById(R.id.schedule_timer).performClick();
        assertTrue(MainActivity.Companion.getNotify_check());
        SettingsActivity s = follow(main, SettingsActivity.class);
        // The time is truncated to the minute, so the gap to now is between 44 and 45 minutes when
        // the app computes the timer length.
        ZonedDateTime at = ZonedDateTime.now().plusMinutes(45).truncatedTo(ChronoUnit.MINUTES);
        s.findViewById(R.id.start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(at.getHour(), at.getMinute());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.findViewById(R.id.turn_on).performClick();
        // The timer button saves at once, without the day selection a schedule needs, and queues
        // CloudTimerService.
        s.findViewById(R.id.timer).performClick();
        awaitAndRun(CloudTimerService.class);
        waitFor(() -> "Timer Created".equals(latestToast()), 10000);

        assertTrue(s.isFinishing());
        // The cloud keys timers by device and pin joined with '#', so the Lamp's timer is "sw1#4".
        JsonObject timer = cloud.timers.get("sw1#4");
        int minutes = Integer.parseInt(timer.get("timerInMinutes").getAsString());
        // Either count is accepted, because the seconds already past in the current minute can
        // drop the result to 44.
        assertTrue("minutes until the picked time: " + minutes, minutes == 44 || minutes == 45);
        assertEquals("turns the lamp on", "1", timer.get("triggeringState").getAsString());
        Map<String, Object> kept = (Map<String, Object>) FirebaseDatabase.peekForTests(HOME + "/timer/sw14");
        // Firebase may hand back the number as a different Number type, so both sides are compared
        // as long.
        assertEquals((long) minutes, ((Number) kept.get("time")).longValue());
        assertEquals("ON", kept.get("state"));

        backHome();
        waitFor(() -> selected(tile("Lamp"), R.id.schedule_timer), 5000);
        tile("Lamp").findViewById(R.id.schedule_timer).performClick();
        Dialog shown = latestDialog();
        // The dialog repeats the stored minutes and state, so it must show the same count as the
        // cloud entry.
        assertEquals("Time is set for " + minutes + " minutes with state ON", text(shown, R.id.dialog_text));
        shown.findViewById(R.id.dialog_sure).performClick();
        awaitAndRun(CloudTimerDeleteService.class);
        waitFor(() -> "Timer Deleted".equals(latestToast()), 10000);
        assertFalse(selected(tile("Lamp"), R.id.schedule_timer));
        assertTrue(cloud.timers.isEmpty());
        assertNull(FirebaseDatabase.peekForTests(HOME + "/timer/sw14"));
    }
}
