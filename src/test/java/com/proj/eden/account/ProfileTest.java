/*
 * Checks the forced profile step. Logging in with the home id and passcode of an account marked
 * existingUser and not phoneVerified makes MainActivity start UpdateProfileActivity during setup,
 * with the home id as an extra. From there the tests exercise the screen's blocked back button,
 * its device-side field checks, a successful update that hands on to OTP verification, and a
 * refused update that clears the session. Results are read from started intents, the latest toast,
 * SharedPrefs, Realm and the backend's account and OTP maps.
 */
package com.proj.eden.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.updateprofile.UpdateProfileActivity;
import com.proj.eden.client.verifyotp.OtpVerificationActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.HostTest;
import com.proj.eden.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The home screen makes an existing (or unverified) user complete the profile. */
public class ProfileTest extends HostTest {
    static final String UID = "Home482913", PHONE = "9876543210";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * All three fields are set on each call, so every attempt fully replaces the previous input.
     */
    private static void fill(UpdateProfileActivity p, String name, String email, String mobile) {
        type(p, R.id.etName, name);
        type(p, R.id.etEmail, email);
        type(p, R.id.etmobile, mobile);
    }

    /** Logged in with the home id and passcode of an account that predates profiles. */
    private UpdateProfileActivity profileForcedByHome() throws Exception {
        // The account is filed under the home id; after a successful update, the record with the
        // new email is read under PHONE instead.
        JsonObject a = backend.addAccount(UID, "secret1", "Old User", UID);
        a.addProperty("existingUser", true);
        a.addProperty("phoneVerified", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.house_id, UID);
        type(login, R.id.passcode, "secret1");
        login.findViewById(R.id.enter).performClick();
        // The poll only proves the login stored getCurrentLogin; idleFor then gives the main
        // looper more time, so the login can start its next activity before that intent is read.
        waitFor(() -> new SharedPrefs(app).getCurrentLogin(), 5000);
        idleFor(5000);
        // MainActivity opens the profile screen from its setup alone, with no click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UID, next.getStringExtra(UpdateProfileActivity.HOME_ID));
        return Robolectric.buildActivity(UpdateProfileActivity.class, next).setup().get();
    }

    @Test
    public void existingUserCompletesTheProfileThenVerifiesTheNumber() throws Exception {
        UpdateProfileActivity profile = profileForcedByHome();
        // While the profile is incomplete, back is refused: a toast is shown and the activity does
        // not finish.
        profile.onBackPressed();
        assertEquals("Please update the profile", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        fill(profile, "Asha Rao", "asha@mail.test", PHONE);
        profile.findViewById(R.id.update).performClick();
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null, 5000);
        Intent otp = shadowOf(profile).getNextStartedActivity();
        assertEquals(OtpVerificationActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals(PHONE, otp.getStringExtra(OtpVerificationActivity.MOBILE));
        // The local existingUser flag is cleared, the backend record now holds the new email and
        // the original home id, and an OTP is waiting for the number.
        assertFalse(new SharedPrefs(app).getExistingUser());
        JsonObject account = backend.accounts.get(PHONE);
        assertEquals("asha@mail.test", account.get("email").getAsString());
        assertEquals(UID, account.get("uniqueIdentifier").getAsString());
        assertTrue("the SMS is sent", backend.otps.containsKey(PHONE));
    }

    @Test
    public void profileFieldsAreCheckedBeforeSending() throws Exception {
        UpdateProfileActivity profile = profileForcedByHome();
        // Clears the requests logged during the login, so the final isEmpty check covers only the
        // two profile attempts.
        backend.requests.clear();
        fill(profile, "", "asha@mail.test", PHONE);
        profile.findViewById(R.id.update).performClick();
        // Both refusals, the empty name and then asha@mail as an email, are read without waiting
        // because they come from device-side checks.
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast());
        fill(profile, "Asha Rao", "asha@mail", PHONE);
        profile.findViewById(R.id.update).performClick();
        assertEquals("Please enter valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void anExpiredSessionLogsOutAndWipesLocalData() throws Exception {
        backend.addAccount(PHONE, "secret1", "Asha Rao", UID);
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.puttype(true);
        prefs.puthomeid(PHONE);
        // The stored passcode differs from the account's secret1, so the update request is refused
        // as an expired session.
        prefs.putpasscode("changed-elsewhere");
        RealmController.getInstance().saveAllRoom(LoginTest.ROOMS);
        // Built directly with HOME_ID set to PHONE, skipping the login flow.
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class,
                new Intent(app, UpdateProfileActivity.class).putExtra(UpdateProfileActivity.HOME_ID, PHONE)).setup().get();
        fill(profile, "Asha Rao", "asha@mail.test", PHONE);
        profile.findViewById(R.id.update).performClick();
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null, 5000);
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Session expired. Please log in again", ShadowToast.getTextOfLatestToast());
        // The expired session clears the type flag and empties the rooms saved above, just as a
        // password change does.
        assertFalse(prefs.gettype());
        assertTrue(RealmController.getInstance().getAllRooms().isEmpty());
    }
}
