/*
 * Exercises the Scenario tab: building a scenario in ScenarioActivity from the home's switches,
 * running a stored one through the cloud with a spoken and toasted confirmation, refusing to run
 * without internet, and deleting one after its name is confirmed. threeRooms seeds three modules,
 * one of them in the room named SECURITY ROOM. storeEvening writes a scenario straight to Realm.
 * scenarioTab switches the bottom navigation and lays out the grid, which must happen before card
 * can fetch view holders. openCreate relies on the create tile being the last grid item.
 */
package com.proj.eden.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.ScenarioActivity;
import com.proj.eden.host.Home;
import com.proj.eden.model.db.Button;
import com.proj.eden.model.db.Scenario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmList;

/**
 * Scenarios on the Scenario tab: create one from the home's switches (ScenarioActivity), run it
 * (each of its switches set through the cloud, announced aloud), delete it.
 */
public class ScenarioTest extends ControlTestBase {
    private static final String HALL = "EDEN4A0117";
    private static final String KITCHEN = "EDEN2K0009";

    /**
     * The SECURITY ROOM siren is seeded so that the create test can show it is left off the list
     * of switches.
     */
    private void threeRooms() {
        home.module(home.room("Hall"), HALL, "EDEN_4", "4:Lamp", "5:Socket");
        home.module(home.room("Kitchen"), KITCHEN, "EDEN_2", "1:Light");
        home.module(home.room("SECURITY ROOM"), "EDEN4S0005", "EDEN_4", "4:Siren");
    }

    /** "Evening": the lamp on, the socket off, the kitchen light on, as the create screen stores it. */
    private static void storeEvening() {
        RealmList<Button> buttons = new RealmList<>();
        // The third argument is the state each switch is set to, read back as getState in the
        // create test. The lamp on pin 4 goes to 1 and the socket on pin 5 to 0.
        buttons.add(new Button(HALL, 4, 1, "Lamp", "192.168.1.20", Home.STORED_ENDPOINT, "false"));
        buttons.add(new Button(HALL, 5, 0, "Socket", "192.168.1.20", Home.STORED_ENDPOINT, "false"));
        buttons.add(new Button(KITCHEN, 1, 1, "Light", "192.168.1.21", Home.STORED_ENDPOINT, "false"));
        RealmController.getInstance().saveScenario(new Scenario("Evening", buttons));
    }

    /** The Scenario tab's grid, laid out: the scenarios, then the "create" tile. */
    private RecyclerView scenarioTab() {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_scenario);
        idleFor(100);
        // Layout is needed because findViewHolderForAdapterPosition returns null for items not yet
        // bound to views, and card would then fail on itemView.
        layout();
        return main.findViewById(R.id.rv);
    }

    private static View card(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private ScenarioActivity openCreate(RecyclerView grid) {
        // The create tile sits at the last adapter position, after every scenario; with no
        // scenarios it is position 0.
        card(grid, grid.getAdapter().getItemCount() - 1).findViewById(R.id.create).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ScenarioActivity.class, next).setup().get();
    }

    /**
     * A depth-first walk that gathers every view with the id in layout order, so the names and
     * images lists line up index for index.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    @Test
    public void aScenarioIsMadeFromTheSwitchesOfTheHomeOutsideTheSecurityRoom() throws Exception {
        threeRooms();
        openHomeSignedIn();
        ScenarioActivity create = openCreate(scenarioTab());
        List<View> names = new ArrayList<>(), images = new ArrayList<>();
        collect(create.getWindow().getDecorView(), R.id.button_name, names);
        collect(create.getWindow().getDecorView(), R.id.image, images);
        List<String> shown = new ArrayList<>();
        for (View n : names) shown.add(((TextView) n).getText().toString());
        // The siren in SECURITY ROOM is absent; only the Hall and Kitchen switches are offered.
        assertEquals(List.of("Lamp", "Socket", "Light"), shown);

        // One tap on the lamp marks it on. Two taps on the socket mark it and then flip it to off.
        // The untouched kitchen light is not stored, so two buttons are saved and only pin 4
        // carries state 1.
        images.get(0).performClick();
        images.get(1).performClick();
        images.get(1).performClick();
        ((EditText) create.findViewById(R.id.scenario_id)).setText("Evening");
        create.findViewById(R.id.save).performClick();
        assertTrue(create.isFinishing());

        Scenario saved = RealmController.getInstance().getScenario("Evening");
        assertEquals(2, saved.getButton().size());
        for (Button b : saved.getButton()) assertEquals(b.getApplianceName(), b.getPinId() == 4 ? 1 : 0, b.getState());
        controller.pause().resume();
        idleFor(100);
        RecyclerView grid = main.findViewById(R.id.rv);
        layout();
        // After the resume the grid has two items: the new scenario and the create tile.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Evening", ((TextView) card(grid, 0).findViewById(R.id.scenario)).getText().toString());
    }

    @Test
    public void runningAScenarioSetsEachOfItsSwitchesThroughTheCloudAndSaysSo() throws Exception {
        threeRooms();
        storeEvening();
        openHome();
        // The socket starts on, so the run has to switch it off, which shows that entries with
        // state 0 are sent as well.
        Home.module(HALL).press(5, 1);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completing the speech engine's initialization with SUCCESS by hand lets the announcement
        // be spoken and read back.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        card(scenarioTab(), 0).performClick();
        waitRunning(() -> Home.module(HALL).state(4) == 1 && Home.module(HALL).state(5) == 0
                && Home.module(KITCHEN).state(1) == 1, 5000);
        assertEquals("Scenario Evening Executed", shadowOf(speech).getLastSpokenText());
        assertEquals("Scenario Evening Executed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutInternetAScenarioDoesNotRun() throws Exception {
        threeRooms();
        storeEvening();
        openHome();
        // Pointing the internet check at an unreachable address makes the app treat itself as
        // having no internet.
        System.setProperty("eden.internet", "127.0.0.1:9");

        card(scenarioTab(), 0).performClick();
        waitRunning(() -> "Check Your Internet Connection".equals(ShadowToast.getTextOfLatestToast()), 5000);
        idleFor(500);
        // No request topic for HALL shows that the scenario sent nothing.
        assertTrue(Home.module(HALL).requests.stream().noneMatch(r -> r.startsWith(HALL + "/request")));
    }

    @Test
    public void aScenarioIsDeletedAfterItsNameIsConfirmed() throws Exception {
        threeRooms();
        storeEvening();
        openHomeSignedIn();
        RecyclerView grid = scenarioTab();
        // The delete button switches the grid into delete mode, which the edit instruction text
        // makes visible.
        main.findViewById(R.id.delete).performClick();
        idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEditInstruction).getVisibility());

        // In delete mode, a card tap opens a confirmation naming the scenario instead of running
        // it.
        card(grid, 0).performClick();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Evening", ((TextView) asked.findViewById(R.id.dialog_scene_name)).getText().toString());
        asked.findViewById(R.id.dialog_scene_delete).performClick();
        idleFor(100);
        layout();

        assertEquals(0, RealmController.getInstance().getAllScenarios().size());
        // Once the last scenario is gone, the grid holds only the create tile and delete mode
        // ends.
        assertEquals("only the create tile", 1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.tvEditInstruction).getVisibility());
    }

    @Test
    public void aScenarioNeedsANameAndASwitchAndDeletingNeedsAScenario() throws Exception {
        threeRooms();
        openHomeSignedIn();
        ScenarioActivity create = openCreate(scenarioTab());
        // Save checks the name before the switches, so an empty screen gets the name message
        // first.
        create.findViewById(R.id.save).performClick();
        assertEquals("Please enter scenario name", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.scenario_id)).setText("Evening");
        create.findViewById(R.id.save).performClick();
        assertEquals("Please select atleast one button to save scenario", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RealmController.getInstance().getAllScenarios().size());
        main.findViewById(R.id.delete).performClick();
        idleFor(100);
        assertEquals("You don't have any scenario to delete", ShadowToast.getTextOfLatestToast());
    }
}
