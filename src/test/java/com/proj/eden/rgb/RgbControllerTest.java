/*
 * Drives RgbControllerActivity using the helpers of RgbTestBase: cloudLink() gives a simulated
 * strip that answers through the cloud, openController() opens the screen, and lastRequest() reads
 * the last command the strip got. The shimmer view acts as a spinner while a command waits for
 * confirmation. The tests pick a colour on the wheel and the brightness bar and check the request,
 * the stored RGBStateModel and the shown colour. They also check that an unconfirmed colour is
 * rolled back after about six seconds, and that a stored scene can be applied and then stopped.
 */
package com.proj.eden.rgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.rgbcontroller.RgbControllerActivity;
import com.proj.eden.model.db.RGBStateModel;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Test;

import standin.SimulatedModule;

/** Pick a colour for an RGB strip; apply and stop a scene, both through the cloud. */
public class RgbControllerTest extends RgbTestBase {

    /** The user touches this view at this share of its width, half way down, and lets go. */
    private static void touch(View v, float across) {
        // x is a share of the view's width and y its middle; both events use the same point, with
        // the up coming 50 ms after the down, and the idle runs the work they posted.
        float x = v.getWidth() * across, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(50);
    }

    /** The user touches the colour wheel right of its centre (towards red). */
    private static void touchWheel(RgbControllerActivity a) {
        // At 0.85 of the width, the touch lands right of the wheel's centre.
        touch(a.findViewById(R.id.colorPickerView), 0.85f);
    }

    private static View spinner(RgbControllerActivity a) {
        return a.findViewById(R.id.shimmer_view_container);
    }

    @Test
    public void pickedColourGoesThroughTheCloudAndIsStoredAndShown() throws Exception {
        SimulatedModule strip = cloudLink();
        // The strip reports its state with c1 set to 00FF00, which the screen must show once it
        // has fetched the state.
        strip.setRgb("{\"id\":\"c-0\",\"i\":\"1\",\"no\":\"1\",\"t1\":\"0\",\"t2\":\"0\",\"c1\":\"00FF00\","
                + "\"c2\":\"\",\"c3\":\"\",\"c4\":\"\",\"c5\":\"\",\"n\":\"\"}");
        RgbControllerActivity a = openController();
        waitFor(() -> a.isShadowFetched(), 20000);
        assertEquals("the strip's colour is shown", "00FF00", a.getPreviousColor());

        touchWheel(a);
        // The spinner appears as soon as the touch sends the colour, before any answer.
        assertEquals(View.VISIBLE, spinner(a).getVisibility());
        waitFor(() -> spinner(a).getVisibility() == View.GONE, 20000);
        JsonObject sent = lastRequest(strip);
        assertEquals("1", sent.get("i").getAsString());
        String colour = sent.get("c1").getAsString();
        // The touch changed the colour, and the strip's confirmation makes it the screen's
        // previous colour.
        assertNotEquals("00FF00", colour);
        assertEquals("confirmed by the strip", colour, a.getPreviousColor());
        RGBStateModel stored = RealmController.getInstance().getRGBStateModel(RGB_UID);
        assertEquals(colour, stored.getC1());
        assertEquals("1", stored.getI());

        // dimmed to half with the brightness bar: the same hue, less bright
        touch(a.findViewById(R.id.brightnessSlide), 0.5f);
        waitFor(() -> spinner(a).getVisibility() == View.GONE && !colour.equals(a.getPreviousColor()), 20000);
        String dimmed = lastRequest(strip).get("c1").getAsString();
        float[] full = new float[3], half = new float[3];
        // Both hex strings are read as RGB; the hue may move by at most 2 degrees, and the HSV
        // value must be within 0.1 of one half.
        Color.colorToHSV(Integer.parseInt(colour, 16), full);
        Color.colorToHSV(Integer.parseInt(dimmed, 16), half);
        assertEquals(full[0], half[0], 2f);
        assertEquals(0.5f, half[2], 0.1f);
        assertEquals(dimmed, RealmController.getInstance().getRGBStateModel(RGB_UID).getC1());

        // Reopening the screen shows the colour stored in Realm before any fetch.
        RgbControllerActivity again = openController();
        assertEquals("the stored colour is shown when the screen opens", dimmed, again.getPreviousColor());
    }

    @Test
    public void aColourTheStripNeverConfirmsIsRolledBack() throws Exception {
        RgbControllerActivity a = openController();   // no cloud link: nothing answers
        ColorPickerView wheel = a.findViewById(R.id.colorPickerView);
        String before = a.getPreviousColor();
        touchWheel(a);
        assertEquals(View.VISIBLE, spinner(a).getVisibility());
        // The spinner is still visible at 5.9 s and gone by 6.1 s, so the rollback fires between
        // the two.
        idleFor(5900);
        assertEquals(View.VISIBLE, spinner(a).getVisibility());
        idleFor(200);
        assertEquals(View.GONE, spinner(a).getVisibility());
        // Masking drops the alpha, so for example 0xFF00FF00 formats as 00FF00, matching the
        // format of getPreviousColor.
        assertEquals(before, String.format("%06X", 0xFFFFFF & wheel.getColor()));
        // A colour that is never confirmed is never stored.
        assertNull(RealmController.getInstance().getRGBStateModel(RGB_UID));
    }

    @Test
    public void sceneIsAppliedThenStopped() throws Exception {
        SimulatedModule strip = cloudLink();
        storedScene("s-1", "party", 2, "FF0000", "0000FF");
        RgbControllerActivity a = openController();
        RecyclerView scenes = a.findViewById(R.id.rvCustomScene);
        waitFor(() -> scenes.getAdapter().getItemCount() == 6, 5000);   // add slot, the phone's scene, 4 presets
        idleFor(100);
        // The colour that marks the active scene's first letter.
        int selected = a.getResources().getColor(R.color.selected);

        // Row 1 is the phone's scene; tapping it sends the scene and shows the spinner until the
        // strip confirms.
        row(scenes, 1).performClick();
        assertEquals(View.VISIBLE, spinner(a).getVisibility());
        waitFor(() -> ((TextView) row(scenes, 1).findViewById(R.id.tvFirstLetter)).getCurrentTextColor() == selected, 20000);
        JsonObject sent = lastRequest(strip);
        // The request carries the scene's id, its colour count of 2 and both of its colours.
        assertEquals("s-1", sent.get("id").getAsString());
        assertEquals("14", sent.get("i").getAsString());
        assertEquals("2", sent.get("no").getAsString());
        assertEquals("FF0000", sent.get("c1").getAsString());
        assertEquals("0000FF", sent.get("c2").getAsString());
        assertEquals(View.GONE, spinner(a).getVisibility());

        // Tapping the active scene again sends a stop, with a colour count of 0, and clears the
        // highlight.
        row(scenes, 1).performClick();
        waitFor(() -> ((TextView) row(scenes, 1).findViewById(R.id.tvFirstLetter)).getCurrentTextColor() != selected, 20000);
        assertEquals("stopped", "0", lastRequest(strip).get("no").getAsString());
    }
}
