/*
 * Checks the home screen's navigation and gatekeeping: the room tabs, the back-button order,
 * redirects for an unverified number or a signed-out phone, a forced update when the cloud's
 * AppVersion is newer, logout, and the limits of offline mode. next reads the activity the screen
 * last started, and shown reads the fragment in R.id.container. Tests act on the screen and then
 * inspect these. One test calls openHome twice with different SharedPrefs flags and gets a
 * different redirect each time.
 */
package com.proj.eden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.App;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.Splash;
import com.proj.eden.client.ControlFragment;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.ScenarioFragment;
import com.proj.eden.client.updateprofile.UpdateProfileActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.login.LoginActivity;
import com.proj.eden.service.AwsIRServiceClass;
import com.proj.eden.service.AwsServiceClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen. */
public class HomeScreenTest extends HomeTestBase {

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void homeOpensOnTheRoomsAndBackReturnsToThem() {
        seedRooms(ROOMS);
        openHome();
        // Tab 0 is not a room; Hall and Kitchen sit at indexes 1 and 2.
        assertEquals(3, tabs().getTabCount());
        assertEquals("Hall", tabs().getTabAt(1).getText().toString());
        assertEquals("Kitchen", tabs().getTabAt(2).getText().toString());
        // No started activity means no profile, login or update screen got in the way of the open.
        assertNull("no gate in the way", next());

        BottomNavigationView nav = main.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.action_scenario);
        idleFor(100);
        assertTrue(shown() instanceof ScenarioFragment);
        // Back from another tab first returns to the control tab; a second back finishes the
        // activity.
        main.onBackPressed();
        idleFor(100);
        assertEquals(R.id.action_control, nav.getSelectedItemId());
        assertTrue(shown() instanceof ControlFragment);
        main.onBackPressed();
        assertTrue("Back on the control tab leaves", main.isFinishing());
    }

    @Test
    public void unverifiedNumberOpensTheProfileAndASignedOutPhoneTheLogin() {
        seedRooms(ROOMS);
        new SharedPrefs(app).setMobileVerified(false);
        openHome();
        Intent profile = next();
        assertEquals(UpdateProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Unlike the login redirect below, sending the user to the profile leaves the home
        // unfinished.
        assertFalse(main.isFinishing());

        new SharedPrefs(app).setMobileVerified(true);
        new SharedPrefs(app).putCurrentLogin(false);
        openHome();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Being signed out wipes every room from Realm before the login screen opens.
        assertTrue("local data wiped", RealmController.getInstance().getAllRooms().isEmpty());
        // The 1500 ms idle checks that nothing running later sets the signed-in flag again.
        idleFor(1500);
        assertFalse("still signed out", new SharedPrefs(app).gettype());
    }

    @Test
    public void newerVersionInTheCloudForcesAnUpdate() {
        // Version 26 counts as newer than the app's own; 25 in the next test counts as the same.
        FirebaseDatabase.getInstance().getReference("AppVersion").child("version").setValue("26");
        openHome();
        idleFor(100);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        // Because the dialog is not cancelable, back or an outside tap cannot get past it.
        assertFalse("it can't be dismissed", shadowOf(update).isCancelable());
        update.findViewById(R.id.dialog_update).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens a VIEW intent for the app's store listing.
        assertEquals("market://details?id=com.proj.eden", store.getDataString());
    }

    @Test
    public void sameVersionLetsTheUserInUntilANewerOneIsPublished() {
        FirebaseDatabase.getInstance().getReference("AppVersion").child("version").setValue("25");
        openHome();
        idleFor(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The version seen in the cloud is saved to SharedPrefs as the latest.
        assertEquals("25", new SharedPrefs(app).getlatest());

        // Publishing 26 while the screen is open raises the dialog too, so the version is watched
        // rather than read once.
        FirebaseDatabase.getInstance().getReference("AppVersion").child("version").setValue("26");
        idleFor(100);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Please Update Your Application", latestToast());
    }

    @Test
    public void logOutWipesTheHomeStopsTheServicesAndShowsLogin() {
        seedRooms(ROOMS);
        openHome();
        // The notify button is tapped first because the check below needs its flag set together
        // with the logout flag.
        main.findViewById(R.id.notifybutton).performClick();
        idleFor(500);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);

        assertTrue(RealmController.getInstance().getAllRooms().isEmpty());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // the home screen exits the process when it stops or goes unless logging out marked it
        assertTrue(MainActivity.Companion.getNotify_check() && MainActivity.Companion.getLogout_check());
        // Destroying the screen stops the IR service first and then the other cloud service.
        controller.pause().stop().destroy();
        assertEquals(AwsIRServiceClass.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AwsServiceClass.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void offlineHomeGoesOnlineThroughTheSplash() {
        seedRooms(ROOMS);
        App.Companion.setOffline_mode(true);
        openHome();
        // Offline, the notify button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.notifybutton).getVisibility());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_schedule);
        // The schedule tab is refused offline, and the control fragment stays in place.
        assertEquals("Not Supported in Offline Mode", latestToast());
        assertTrue(shown() instanceof ControlFragment);

        main.findViewById(R.id.onlinebutton).performClick();
        // Going online clears the offline flag and restarts the app from the splash screen.
        assertFalse(App.Companion.getOffline_mode());
        assertEquals(Splash.class.getName(), next().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
