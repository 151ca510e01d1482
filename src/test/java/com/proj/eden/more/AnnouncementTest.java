/*
 * Seeds a home with one lamp module and a scenario named Night that turns its first button on,
 * then runs the scenario from the scenarios tab and checks what the speech shadow recorded. The
 * speech engine is the last TextToSpeech instance created, taken in setup. Each test first calls
 * its init listener with a success or error result, and that result decides whether anything is
 * spoken.
 */
package com.proj.eden.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.model.db.Button;
import com.proj.eden.model.db.Device;
import com.proj.eden.model.db.Scenario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import io.realm.RealmList;

/**
 * Spoken announcements (TTSManager, started by the app): running a scenario from the
 * scenarios tab is announced through the phone's speech engine (Robolectric's TextToSpeech).
 */
public class AnnouncementTest extends HostTest {
    final Home home = new Home();
    ShadowTextToSpeech speech;

    @Before
    public void homeWithAScenario() {
        // Both MainActivity flags start false so earlier tests leave no trace; scenario_check is
        // reset again after each test.
        MainActivity.Companion.setNotify_check(false);
        MainActivity.Companion.setScenario_check(false);
        Device lamp = home.module(home.room("Hall"), "EDEN4A0117", "EDEN_4", "4:Lamp");
        home.signIn(app, false);
        Button on = lamp.getButtons().get(0);
        // State 1 is what the scenario sets the button to.
        on.setState(1);
        RealmList<Button> buttons = new RealmList<>();
        buttons.add(on);
        RealmController.getInstance().saveScenario(new Scenario("Night", buttons));
        // Taken after sign-in, once the app has created its TextToSpeech instance.
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @After
    public void leave() {
        MainActivity.Companion.setScenario_check(false);
    }

    private void runNightFromTheScenariosTab() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_scenario);
        idleFor(100);
        View root = main.getWindow().getDecorView();
        // A 1080 by 1920 layout pass makes the RecyclerView bind its first row; without it the
        // holder at position 0 would be null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView scenarios = main.findViewById(R.id.rv);
        scenarios.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        // The toast confirms the scenario ran before the speech is checked.
        waitFor(() -> "Scenario Night Executed".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void runningAScenarioIsAnnounced() throws Exception {
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);     // the phone's speech engine is ready
        runNightFromTheScenariosTab();
        assertEquals("Scenario Night Executed", speech.getLastSpokenText());
        // With QUEUE_ADD the announcement is queued after any speech already playing instead of
        // cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, speech.getQueueMode());
    }

    @Test
    public void nothingIsSpokenBeforeTheSpeechEngineIsReady() throws Exception {
        // An ERROR result means the engine never became ready.
        speech.getOnInitListener().onInit(TextToSpeech.ERROR);
        runNightFromTheScenariosTab();
        // The scenario still runs and shows its toast, yet nothing is spoken.
        assertNull(speech.getLastSpokenText());
    }
}
