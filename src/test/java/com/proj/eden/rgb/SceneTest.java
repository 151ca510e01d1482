package com.proj.eden.rgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.client.rgbcontroller.RgbControllerActivity;
import com.proj.eden.client.rgbcontroller.customscene.CreateCustomSceneActivity;
import com.proj.eden.client.rgbcontroller.customscene.fragment.FragmentSceneName;
import com.proj.eden.client.rgbcontroller.scenedetails.ActivitySceneDetails;
import com.proj.eden.client.rgbcontroller.scenelist.SceneListActivity;
import com.shawnlin.numberpicker.NumberPicker;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create a custom scene; list the scenes, see one, delete one. */
public class SceneTest extends RgbTestBase {

    /** The create screen's first step, opened from the controller's "add scene" slot. */
    private FragmentSceneName openCreate() throws Exception {
        RgbControllerActivity controller = openController();
        // Row 0 of the custom-scene list holds the add slot only once the scene list has been
        // fetched, so the test waits for that GET before laying out the row.
        waitFor(() -> requested("GET /prod/rgb-scene"), 5000);
        idleFor(100);
        row(controller.findViewById(R.id.rvCustomScene), 0).findViewById(R.id.addScene).performClick();
        Intent next = shadowOf(controller).getNextStartedActivity();
        assertEquals(CreateCustomSceneActivity.class.getName(), next.getComponent().getClassName());
        CreateCustomSceneActivity create = Robolectric.buildActivity(CreateCustomSceneActivity.class, next).setup().get();
        idleFor(100);
        // The first step is not in the activity's own fragment manager. It is the primary
        // navigation fragment of the nav host's child manager, and the cast fails if the start
        // destination is anything but FragmentSceneName.
        Fragment host = create.getSupportFragmentManager().findFragmentById(R.id.nav_host_custom_scene);
        return (FragmentSceneName) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Adds a colour in this slot through the colour dialog: the user points at the wheel (at this share of its
     * width, half way down) and confirms. Returns the colour picked, as the scene keeps colours.
     */
    private static String addColour(FragmentSceneName step, int slot, float across) throws Exception {
        row(step.requireView().findViewById(R.id.rvChooseColor), slot).findViewById(R.id.ivAdd).performClick();
        idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ColorPickerView wheel = dialog.findViewById(R.id.colorPickerView);
        // The touch point comes from the wheel's laid-out size. For example, across 0.9 on a
        // 1000-pixel-wide wheel touches x = 900, half way down.
        float x = wheel.getWidth() * across, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap that moves the wheel's
        // selector there.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(100);
        // The mask drops the alpha byte and %06X pads to six upper-case digits. Opaque red
        // 0xFFFF0000 becomes "FF0000", the same form storedScene uses.
        String picked = String.format("%06X", 0xFFFFFF & wheel.getColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        return picked;
    }

    private static void pick(FragmentSceneName step, int picker, int value) {
        ((NumberPicker) step.requireView().findViewById(picker)).setValue(value);
    }

    /**
     * Colours go into slots 0 and 2, leaving slot 1 empty. The stored scene must still hold them
     * in c1 and c2, with c3 empty and "no" = 2.
     */
    @Test
    public void createdSceneIsStoredForThisPhone() throws Exception {
        FragmentSceneName step = openCreate();
        ((EditText) step.requireView().findViewById(R.id.etSceneName)).setText("Party");
        String red = addColour(step, 0, 0.9f);
        String cyan = addColour(step, 2, 0.1f);
        // The two touches must give different colours, otherwise the packing order checked below
        // would prove nothing.
        assertNotEquals(red, cyan);
        // Picker values are whole seconds and are posted as milliseconds: transition 3 becomes t1
        // "3000" and display 7 becomes t2 "7000".
        pick(step, R.id.number_picker_transition, 3);
        pick(step, R.id.number_picker_display_duration, 7);
        step.requireView().findViewById(R.id.btnNext).performClick();

        // The create screen finishes only after it has posted, so waiting on isFinishing keeps the
        // backend from being read too early.
        waitFor(() -> step.requireActivity().isFinishing(), 5000);
        assertEquals("Scene created", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backendScenes().size());
        JsonObject rgb = backendScenes().get(0).getAsJsonObject("rgb");
        assertEquals("Party", rgb.get("n").getAsString());
        assertEquals("colours packed to the front", red, rgb.get("c1").getAsString());
        assertEquals(cyan, rgb.get("c2").getAsString());
        assertEquals("", rgb.get("c3").getAsString());
        assertEquals("2", rgb.get("no").getAsString());
        assertEquals("3000", rgb.get("t1").getAsString());
        assertEquals("7000", rgb.get("t2").getAsString());
        assertEquals(14, rgb.get("i").getAsInt());
    }

    /**
     * The checks run in order. A colour without a name gives the name toast. A name with the only
     * colour cleared gives the colour toast. Neither posts anything. Then a colour in the last
     * slot, slot 4, is stored as c1 with "no" = 1, and display time 0 is posted as "500".
     */
    @Test
    public void aNameAndAColourAreNeededAndNoDisplayTimeIsSentAsHalfASecond() throws Exception {
        FragmentSceneName step = openCreate();
        View save = step.requireView().findViewById(R.id.btnNext);
        addColour(step, 1, 0.5f);
        save.performClick();
        assertEquals("Please enter mood name", ShadowToast.getTextOfLatestToast());

        ((EditText) step.requireView().findViewById(R.id.etSceneName)).setText("Calm");
        row(step.requireView().findViewById(R.id.rvChooseColor), 1).findViewById(R.id.ivClear).performClick();
        idleFor(100);
        save.performClick();
        assertEquals("Please select atleast one color", ShadowToast.getTextOfLatestToast());
        // This gives a refused save time to post anyway, so that the check below can show nothing
        // went out.
        idleFor(500);
        assertFalse("nothing posted", requested("POST"));

        String picked = addColour(step, 4, 0.3f);
        pick(step, R.id.number_picker_display_duration, 0);
        save.performClick();
        waitFor(() -> step.requireActivity().isFinishing(), 5000);
        JsonObject rgb = backendScenes().get(0).getAsJsonObject("rgb");
        assertEquals(picked, rgb.get("c1").getAsString());
        assertEquals("1", rgb.get("no").getAsString());
        assertEquals("500", rgb.get("t2").getAsString());
    }

    @Test
    public void scenesAreListedShownAndDeleted() throws Exception {
        // Names are shown with only the first letter in upper case: "PARTY TIME" becomes "Party
        // time" and "calm" becomes "Calm".
        storedScene("s-1", "PARTY TIME", 2, "FF0000", "0000FF");
        storedScene("s-2", "calm", 1, "00FF00");
        RgbControllerActivity controller = openController();
        controller.findViewById(R.id.ivMoodSetting).performClick();
        Intent next = shadowOf(controller).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), next.getComponent().getClassName());
        SceneListActivity list = Robolectric.buildActivity(SceneListActivity.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvSceneList);
        // The list sets its adapter only after the fetch returns, so an adapter present means the
        // rows are loaded.
        waitFor(() -> rows.getAdapter() != null, 5000);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Party time", ((TextView) row(rows, 0).findViewById(R.id.tvSceneName)).getText().toString());
        assertEquals("Calm", ((TextView) row(rows, 1).findViewById(R.id.tvSceneName)).getText().toString());

        // see one
        row(rows, 0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivitySceneDetails.class.getName(), details.getComponent().getClassName());
        ActivitySceneDetails scene = Robolectric.buildActivity(ActivitySceneDetails.class, details).setup().get();
        // The details screen shows the stored t1 (2000) in the display-duration picker and t2
        // (4000) in the transition picker, with the raw values.
        assertEquals(2000, ((NumberPicker) scene.findViewById(R.id.number_display_duration)).getValue());
        assertEquals(4000, ((NumberPicker) scene.findViewById(R.id.number_transition_time)).getValue());
        RecyclerView colours = scene.findViewById(R.id.rvCustomScene);
        View first = row(colours, 0).findViewById(R.id.viewSelectedColor);
        assertEquals(View.VISIBLE, first.getVisibility());
        // The first stored colour, "FF0000", is drawn as Color.RED. The scene has two colours, so
        // slot 2 shows no colour and no add button.
        assertEquals(Color.RED, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals("the third slot is empty", View.GONE, row(colours, 2).findViewById(R.id.viewSelectedColor).getVisibility());
        assertEquals("read only", View.GONE, row(colours, 2).findViewById(R.id.ivAdd).getVisibility());

        // delete one
        row(rows, 0).findViewById(R.id.ivDelete).performClick();
        idleFor(100);
        // The confirmation fragment is found by its tag, which ends with a space.
        DialogFragment confirm = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("Delete mood ");
        assertNotNull(confirm);
        confirm.requireView().findViewById(R.id.btnDelete).performClick();
        // The row leaves the adapter only after the backend has answered, so once the count drops
        // to 1 the backend holds only s-2.
        waitFor(() -> rows.getAdapter().getItemCount() == 1, 5000);
        assertEquals("Calm", ((TextView) row(rows, 0).findViewById(R.id.tvSceneName)).getText().toString());
        assertEquals(1, backendScenes().size());
        assertEquals("s-2", backendScenes().get(0).getAsJsonObject("rgb").get("id").getAsString());
    }

    /**
     * The list has loaded s-1 before the backend is emptied. The delete request then finds
     * nothing, the toast reports it, the row stays, and the confirmation is dismissed.
     */
    @Test
    public void aSceneAlreadyGoneIsReportedAndStaysListed() throws Exception {
        storedScene("s-1", "party", 1, "FF0000");
        SceneListActivity list = Robolectric.buildActivity(SceneListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvSceneList);
        waitFor(() -> rows.getAdapter() != null, 5000);
        synchronized (backend) {
            backend.scenes.clear();   // deleted from another phone meanwhile
        }
        row(rows, 0).findViewById(R.id.ivDelete).performClick();
        idleFor(100);
        DialogFragment confirm = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("Delete mood ");
        confirm.requireView().findViewById(R.id.btnDelete).performClick();
        waitFor(() -> "Scene not found".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse(confirm.isAdded());
    }
}
