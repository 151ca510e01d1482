/*
 * Checks the drawer's link action from end to end: a passcode is stored in SharedPrefs, the drawer
 * item fires, and the service it started is run by hand with Robolectric. With a signed-in, online
 * home and a running cloud link, a long enough passcode is recorded against the home's id and one
 * success toast appears. A five-character passcode is refused with a toast, and no cloud call is
 * made.
 */
package com.proj.eden.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.proj.eden.R;
import com.proj.eden.client.MainActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.AwsServiceClass;
import com.proj.eden.service.alexa.CloudAlexaService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Linking the home to Alexa from the home screen's drawer ("Link Alexa"), which starts
 * CloudAlexaService for the home with the passcode the login keeps; the cloud's answer shows in a toast.
 */
public class AlexaTest extends HostTest {
    /**
     * Each test's home fixture is closed after it by closeHome.
     */
    final Home home = new Home();
    MainActivity main;

    @After
    public void closeHome() {
        home.close();
    }

    /**
     * The passcode is stored before the drawer action fires, so it is in place when the started
     * service runs.
     */
    private void link(String passcode) {
        new SharedPrefs(app).putpasscode(passcode);
        // Opens the drawer before its menu action is performed.
        main.findViewById(R.id.notifybutton).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_alexa, 0);
        // Robolectric only records the start, so the recorded intent is used to create the service
        // and run one start command.
        Robolectric.buildService(CloudAlexaService.class, Home.startedService(app, CloudAlexaService.class)).create().startCommand(0, 1);
    }

    @Test
    public void theHomeIsLinkedWithItsPasscodeAndTheCloudConfirms() throws Exception {
        home.module(home.room("Hall"), "EDEN4A0117", "EDEN_4", "4:Lamp");
        home.signIn(app, true);
        home.online(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        // Runs the cloud link from the AwsServiceClass intent started during setup.
        home.runCloudLink(Home.startedService(app, AwsServiceClass.class));

        link("secret12");
        waitFor(() -> "Alexa linked".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The cloud keeps the passcode under the home's id.
        assertEquals("secret12", cloud.alexaUsers.get(Home.ID));
        // Only one toast has been shown in the whole test.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aPasscodeShorterThanSixIsRefused() throws Exception {
        home.signIn(app, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five characters, one short of the six needed.
        link("12345");
        waitFor(() -> "Password length is too short".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The refusal comes before any cloud call.
        assertTrue(cloud.invocations.isEmpty());
        assertTrue(cloud.alexaUsers.isEmpty());
    }
}
