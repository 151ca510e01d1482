/*
 * Exercises the power-monitoring screen against the test backend. seed() stores per-day readings
 * in backend.power, and open() starts the activity for PM. The tests read the bar chart's data and
 * the summary labels, count the GETs the backend logged, and drive the range segments and date
 * pickers as a user would. They cover opening from a room tile's long press, the 7-day, 30-day and
 * custom ranges, a refused end date, a module without readings, an unreachable host, and the
 * real-time dialog with its refusal.
 */
package com.proj.eden.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.client.powermonitoring.PowerMonitoringActivity;
import com.proj.eden.client.roominfoadapter.SwitchesAdapter;
import com.proj.eden.host.HostTest;
import com.proj.eden.model.db.Button;
import com.proj.eden.model.db.Device;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.TreeMap;

import io.realm.RealmList;

/** A power module's usage chart over a chosen range, and its real-time readings. */
public class PowerMonitoringTest extends HostTest {
    /**
     * The device id used as the key in backend.power and backend.realtime and as the activity's
     * DEVICE_ID extra.
     */
    private static final String PM = "pm-1";

    /** Readings of the module: kWh and seconds on, per day, counted back from today. */
    private void seed(int daysAgo, double kWh, int secondsOn) {
        // Each module gets a TreeMap keyed by ISO day strings, so days sort in date order. The
        // value is {kWh, seconds on}, and seeding the same day twice keeps only the second
        // reading.
        backend.power.computeIfAbsent(PM, k -> new TreeMap<>())
                .put(LocalDate.now().minusDays(daysAgo).toString(), new double[] {kWh, secondsOn});
    }

    private PowerMonitoringActivity open() {
        Intent intent = new Intent(app, PowerMonitoringActivity.class).putExtra(PowerMonitoringActivity.DEVICE_ID, PM);
        return Robolectric.buildActivity(PowerMonitoringActivity.class, intent).setup().get();
    }

    /**
     * getData stays null until the chart has been given data, which is why the tests wait for a
     * non-null result first.
     */
    private static BarData chartData(PowerMonitoringActivity a) {
        return ((BarChart) a.findViewById(R.id.chart)).getData();
    }

    /** A segment of the range switch: 0 = last 7 days, 1 = last 30 days, 2 = custom. */
    private static View segment(PowerMonitoringActivity a, int position) {
        // The segments are found by their child position in the group.
        return ((android.view.ViewGroup) a.findViewById(R.id.segmentedButtonGroup)).getChildAt(position);
    }

    private static String text(PowerMonitoringActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts the logged GETs for this path, with or without a query after a space. The trailing
     * space stops one operation name from matching a longer name that begins with it. The lock on
     * backend guards the list the server thread appends to.
     */
    private int requests(String op) {
        synchronized (backend) {
            return (int) backend.requests.stream().filter(r -> r.startsWith("GET /prod/" + op + " ")
                    || r.equals("GET /prod/" + op)).count();
        }
    }

    /** Picks a day in the date picker the activity shows under this tag and confirms it, as the user does. */
    private static void pickDate(PowerMonitoringActivity a, String tag, LocalDate day) {
        // Idling first lets the picker fragment be added; without it, findFragmentByTag returns
        // null.
        idleFor(100);
        DatePickerDialog picker = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("the " + tag + " picker is shown", picker);
        // The picker takes a zero-based month, hence getMonthValue() - 1.
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        idleFor(100);
    }

    @Test
    public void longPressOnPowerTileShowsLastWeekThenAChosenRange() throws Exception {
        // Readings from 2, 5, 12 and 20 days ago. The last-7-days preset covers the first two: 1.5
        // + 2.0 = 3.5 units and 3600 + 7200 s = 3 hrs 0 min.
        seed(2, 1.5, 3600);
        seed(5, 2.0, 7200);
        seed(12, 4.0, 1800);
        seed(20, 8.0, 60);

        // the room page's tile of a power module (the switches adapter the room page uses)
        RealmList<Button> buttons = new RealmList<>();
        buttons.add(new Button(PM, 1, 0, "Heater", "192.168.4.1", "endpoint", "false"));
        Device device = new Device(buttons, "192.168.4.1", PM, "endpoint", "false", "EDEN_PM");
        AppCompatActivity room = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // measure(0, 0) measures with UNSPECIFIED specs, and layout at 1000 by 1000 creates the
        // view holder for position 0, so the long press has a tile to land on.
        RecyclerView tiles = new RecyclerView(room);
        tiles.setLayoutManager(new LinearLayoutManager(room));
        tiles.setAdapter(new SwitchesAdapter(buttons, device));
        room.setContentView(tiles);
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1000, 1000);
        // performLongClick returns true only if a listener handled the press.
        assertTrue(tiles.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        Intent started = shadowOf(room).getNextStartedActivity();
        assertEquals(PowerMonitoringActivity.class.getName(), started.getComponent().getClassName());

        PowerMonitoringActivity a = Robolectric.buildActivity(PowerMonitoringActivity.class, started).setup().get();
        waitFor(() -> chartData(a) != null, 5000);
        assertEquals("last 7 days: two readings", 2, chartData(a).getEntryCount());
        assertEquals("3.5 Unit", text(a, R.id.tvConsumptionValue));
        assertEquals("3 hrs 0 min", text(a, R.id.tvOnValue));

        // a custom range: 14 to 10 days ago
        segment(a, 2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.containerDate).getVisibility());
        a.findViewById(R.id.tvStartDate).performClick();
        // Days 14 to 10 ago hold only the 12-day reading: one bar of 4.0, and 1800 s = 0 hrs 30
        // min.
        pickDate(a, "START", LocalDate.now().minusDays(14));
        a.findViewById(R.id.tvEndDate).performClick();
        pickDate(a, "END", LocalDate.now().minusDays(10));
        waitFor(() -> chartData(a) != null && chartData(a).getEntryCount() == 1, 5000);
        assertEquals(4.0f, chartData(a).getDataSets().get(0).getEntryForIndex(0).getY(), 0.001f);
        assertEquals("4.0 Unit", text(a, R.id.tvConsumptionValue));
        assertEquals("0 hrs 30 min", text(a, R.id.tvOnValue));
    }

    @Test
    public void anEndBeforeTheStartIsRefusedAndAPresetClearsTheCustomRange() throws Exception {
        seed(5, 2.0, 7200);
        // 90000 s is more than a day on, used to check the day format below.
        seed(20, 8.0, 90000);
        PowerMonitoringActivity a = open();
        waitFor(() -> chartData(a) != null, 5000);

        segment(a, 2).performClick();
        // The end date stays disabled until a start date has been picked.
        assertFalse("no end date before a start date", a.findViewById(R.id.tvEndDate).isEnabled());
        a.findViewById(R.id.tvStartDate).performClick();
        pickDate(a, "START", LocalDate.now().minusDays(3));
        // The count is taken before the end date is picked, so any fetch it triggers would raise
        // it.
        int fetched = requests("power-monitor");
        a.findViewById(R.id.tvEndDate).performClick();
        // An end 6 days ago falls before a start 3 days ago, so it is refused with a toast; the
        // 500 ms idle shows that no request followed.
        pickDate(a, "END", LocalDate.now().minusDays(6));
        assertEquals("End date can't be before start date", ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertEquals("nothing fetched", fetched, requests("power-monitor"));

        // the 30-day preset: both readings, and the custom range is forgotten
        segment(a, 1).performClick();
        // Thirty days cover the 5- and 20-day readings: 2.0 + 8.0 = 10.0 units, and 7200 + 90000 =
        // 97200 s = 27 hours, shown as 1 day 3 hrs.
        waitFor(() -> chartData(a).getEntryCount() == 2, 5000);
        assertEquals("10.0 Unit", text(a, R.id.tvConsumptionValue));
        assertEquals("1 day 3 hrs", text(a, R.id.tvOnValue));
        segment(a, 2).performClick();
        // Coming back to the custom segment, the earlier start date is gone, so the end date is
        // disabled again.
        assertFalse("a new start date comes first", a.findViewById(R.id.tvEndDate).isEnabled());
    }

    @Test
    public void aModuleWithoutReadingsGetsTheBackendsMessage() throws Exception {
        PowerMonitoringActivity a = open();
        // With nothing seeded, the backend's message is shown as a toast and the chart never gets
        // data.
        waitFor(() -> "No data for this device".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(chartData(a));
    }

    @Test
    public void withoutInternetAPresetIsNotFetched() throws Exception {
        seed(2, 1.0, 60);
        PowerMonitoringActivity a = open();
        waitFor(() -> chartData(a) != null, 5000);
        // The preset's request goes to local port 9, and the previous host is restored in finally
        // so that later tests reach the backend again.
        String host = System.getProperty("eden.host");
        System.setProperty("eden.host", "127.0.0.1:9");
        try {
            segment(a, 1).performClick();
            waitFor(() -> "Please check your internet connection".equals(ShadowToast.getTextOfLatestToast()), 5000);
        } finally {
            System.setProperty("eden.host", host);
        }
    }

    @Test
    public void realTimeReadingsOpenInADialog() throws Exception {
        // 59.96 W is expected as 60.0 W and 1.25 kWh as 1.3 Unit, both at one decimal; the voltage
        // 230 is expected without decimals.
        JsonObject now = new JsonObject();
        now.addProperty("current_mA", 261.3);
        now.addProperty("voltage_V", 230);
        now.addProperty("power_W", 59.96);
        now.addProperty("today_KWh", 1.25);
        now.addProperty("prev_KWh", 2.5);
        now.addProperty("today_sec", 3600);
        now.addProperty("prev_sec", 7200);
        backend.realtime.put(PM, now);
        PowerMonitoringActivity a = open();

        a.findViewById(R.id.btnShowRealTimeData).performClick();
        // The dialog fragment is added only after the reply arrives, so the test waits for it and
        // then idles so its view exists.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ShowRealtimeDialog") != null, 5000);
        idleFor(100);
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShowRealtimeDialog")).requireView();
        assertEquals("230 V", ((TextView) dialog.findViewById(R.id.tvVoltageValue)).getText().toString());
        assertEquals("60.0 W", ((TextView) dialog.findViewById(R.id.tvPowerValue)).getText().toString());
        assertEquals("261.3 mA", ((TextView) dialog.findViewById(R.id.tvCurrentValue)).getText().toString());
        assertEquals("1.3 Unit", ((TextView) dialog.findViewById(R.id.tvtodayValue)).getText().toString());
    }

    @Test
    public void realTimeReadingsRefusedShowTheBackendsMessage() throws Exception {
        // With no real-time entry for PM, only the backend's message appears and no dialog is
        // added.
        PowerMonitoringActivity a = open();
        a.findViewById(R.id.btnShowRealTimeData).performClick();
        waitFor(() -> "No real-time data for this device".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ShowRealtimeDialog"));
    }
}
