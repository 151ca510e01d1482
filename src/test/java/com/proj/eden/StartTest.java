/*
 * Robolectric tests of the Splash launcher. With a network it opens LoginActivity after a delay
 * and finishes. With no active network it shows a retry dialog: its offline choice sets App's
 * offline_mode and opens LoginActivity, and its retry shows a fresh dialog until the network
 * returns.
 */
package com.proj.eden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.proj.eden.host.HostTest;
import com.proj.eden.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher screen, and starting without a network. */
public class StartTest extends HostTest {

    /**
     * Robolectric removes the intent it returns, so each call sees a given start only once, and
     * null means none is pending.
     */
    private Intent nextStarted(Splash splash) {
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashSignsInAndOpensLoginAfterItsDelay() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNull("login opens only after the delay", nextStarted(splash));
        // 4500 ms of simulated time covers the splash delay, so the test only pins that delay
        // between zero and 4500 ms.
        idleFor(4500);
        Intent next = nextStarted(splash);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkTheRetryDialogOffersOfflineMode() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed ConnectivityManager report that there is none.
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // This is longer than the 4500 ms that suffices online, so a delayed start would show
        // here.
        idleFor(5000);
        assertNull("no sign-in, no login while offline", nextStarted(splash));

        dialog.findViewById(R.id.dialog_offline).performClick();
        assertTrue(App.Companion.getOffline_mode());
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void retryGoesOnOnceTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is kept so the same one can be restored before the second retry.
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        first.findViewById(R.id.dialog_retry).performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog instance, not the first one shown again, shows that retry checked the
        // network again.
        assertTrue("still offline: the dialog again", second != first && second.isShowing());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        second.findViewById(R.id.dialog_retry).performClick();
        idleFor(4500);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
