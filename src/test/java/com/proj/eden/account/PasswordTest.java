/*
 * Drives the forgot-password and change-password screens under Robolectric. Each test adds an
 * account to the backend and reaches a screen the way a user would: through the login screen's
 * link, or from the home drawer after seeding a logged-in session. It then types into the screen's
 * fields and clicks. Because the app's requests finish asynchronously, the test polls before
 * checking the started activity, the latest toast and the password stored in the backend's account
 * record. The refusal tests also check that backend.requests stayed empty, which shows that the
 * device-side checks stopped the attempt before any request was sent.
 */
package com.proj.eden.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.UpdatePasswordActivity;
import com.proj.eden.client.forgotpassword.EnterUniqueIdentifierActivity;
import com.proj.eden.client.forgotpassword.ResetPasswordActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.HostTest;
import com.proj.eden.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Forgot password (OTP, then a new password), and changing the password while logged in. */
public class PasswordTest extends HostTest {
    /**
     * PHONE is both the number typed into the forms and the key that addAccount, accounts and otps
     * use for the account; UID is the unique identifier stored in the seeded session.
     */
    static final String PHONE = "9876543210", UID = "Home482913";

    /**
     * Looks the view up by id and casts it, so a wrong id fails with ClassCastException or
     * NullPointerException rather than typing silently nowhere.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the password from the backend's record, not from the app, so assertions see what the
     * server side actually stored; fails with NullPointerException if no account was added under
     * PHONE.
     */
    private String password() {
        return backend.accounts.get(PHONE).get("password").getAsString();
    }

    private EnterUniqueIdentifierActivity forgotFromLogin() {
        // The login screen is built with no extras, and its link's intent is captured and reused,
        // so EnterUniqueIdentifierActivity gets exactly what the login screen passes.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvForgotPassword).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call only
        // sees activities started after this one.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EnterUniqueIdentifierActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EnterUniqueIdentifierActivity.class, next).setup().get();
    }

    /**
     * Skips the send-code step, so nothing puts an OTP in backend.otps; callers must seed one
     * before typing a code.
     */
    private ResetPasswordActivity resetScreen() {
        return Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent(app, ResetPasswordActivity.class).putExtra(ResetPasswordActivity.MOBILE_NUMBER, PHONE)).setup().get();
    }

    /** Logged in as after OTP verification, on the home screen; opens "update password" from its drawer. */
    private UpdatePasswordActivity updatePasswordFromDrawer() {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.putCurrentLogin(true);
        prefs.puttype(true);
        prefs.setMobileVerified(true);
        prefs.setUniqueIdentifier(UID);
        prefs.setAwsIdentifier(PHONE);
        // The rooms are saved before MainActivity is built, so the home screen has local data;
        // changingThePasswordLogsOutToLogin later checks that this store is emptied.
        RealmController.getInstance().saveAllRoom(LoginTest.ROOMS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.notifybutton).performClick();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The notify button is clicked first, and then the drawer item's action runs directly
        // through the menu with flags 0, as if the item were tapped.
        nav.getMenu().performIdentifierAction(R.id.update_pass, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdatePasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdatePasswordActivity.class, next).setup().get();
    }

    @Test
    public void forgotPasswordSetsANewOneWithTheSmsCode() throws Exception {
        backend.addAccount(PHONE, "secret1", "Asha Rao", UID);
        EnterUniqueIdentifierActivity enter = forgotFromLogin();
        type(enter, R.id.etmobile, PHONE);
        enter.findViewById(R.id.sendCode).performClick();
        // peekNextStartedActivity leaves the intent queued, so the poll does not consume it; the
        // next line takes it.
        waitFor(() -> shadowOf(enter).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(enter).getNextStartedActivity();
        assertEquals(PHONE, next.getStringExtra(ResetPasswordActivity.MOBILE_NUMBER));

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        // The code comes from backend.otps, where the send-code request stored it, so this is the
        // exact code the SMS would carry.
        type(reset, R.id.etOtp, backend.otps.get(PHONE));
        type(reset, R.id.etPassword, "newpass1");
        type(reset, R.id.etconfpassword, "newpass1");
        reset.findViewById(R.id.updatePassword).performClick();
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null, 5000);
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", password());
    }

    @Test
    public void forgotPasswordRefusesABadNumberOrAWrongCode() throws Exception {
        backend.addAccount(PHONE, "secret1", "Asha Rao", UID);
        EnterUniqueIdentifierActivity enter = forgotFromLogin();
        // Five digits are refused on the device: the toast is read at once without waiting, and
        // backend.requests is still empty.
        type(enter, R.id.etmobile, "98765");
        enter.findViewById(R.id.sendCode).performClick();
        assertEquals("Please enter valid mobile number", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.isEmpty());
        // A well-formed number with no account does reach the backend, so this refusal arrives
        // asynchronously and needs waitFor; no screen opens.
        type(enter, R.id.etmobile, "9000000000");
        enter.findViewById(R.id.sendCode).performClick();
        waitFor(() -> "No account with this number".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(shadowOf(enter).getNextStartedActivity());

        // Seeds 4321 so that 1111 is certainly wrong; the reset screen is built directly because
        // the send-code step above was refused.
        backend.otps.put(PHONE, "4321");
        ResetPasswordActivity reset = resetScreen();
        type(reset, R.id.etOtp, "1111");
        type(reset, R.id.etPassword, "newpass1");
        type(reset, R.id.etconfpassword, "newpass1");
        reset.findViewById(R.id.updatePassword).performClick();
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(shadowOf(reset).getNextStartedActivity());
        // The password is still secret1, so a wrong code never writes to the account.
        assertEquals("secret1", password());
    }

    @Test
    public void changingThePasswordLogsOutToLogin() throws Exception {
        backend.addAccount(PHONE, "secret1", "Asha Rao", UID);
        UpdatePasswordActivity update = updatePasswordFromDrawer();
        type(update, R.id.etmobile, PHONE);
        update.findViewById(R.id.generate_otp).performClick();
        View passwords = update.findViewById(R.id.containerPasscode);
        // containerPasscode only becomes visible after the OTP request answers, and the password
        // fields are filled only after that.
        waitFor(() -> passwords.getVisibility() == View.VISIBLE, 5000);

        type(update, R.id.etOldPassword, "secret1");
        type(update, R.id.etPassword, "newpass1");
        type(update, R.id.etconfpassword, "newpass1");
        update.findViewById(R.id.updatePassword).performClick();
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null, 5000);
        assertEquals(LoginActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // A successful change ends the session: the login screen opens, gettype turns false, and
        // the rooms seeded by updatePasswordFromDrawer are gone from Realm.
        assertEquals("newpass1", password());
        assertFalse(new SharedPrefs(app).gettype());
        assertTrue("local data wiped", RealmController.getInstance().getAllRooms().isEmpty());
    }

    @Test
    public void changingThePasswordRefusesAMismatchOrAWrongOldPassword() throws Exception {
        backend.addAccount(PHONE, "secret1", "Asha Rao", UID);
        UpdatePasswordActivity update = updatePasswordFromDrawer();
        type(update, R.id.etOldPassword, "secret1");
        type(update, R.id.etPassword, "newpass1");
        // newpass1 against newpass2 is refused on the device, so the toast is read without waiting
        // and no request is logged.
        type(update, R.id.etconfpassword, "newpass2");
        update.findViewById(R.id.updatePassword).performClick();
        assertEquals("Password and confirm password must be same", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.isEmpty());

        // Confirm is set back to match, so the only fault left is the old password, which only the
        // backend can reject.
        type(update, R.id.etOldPassword, "guess12");
        type(update, R.id.etconfpassword, "newpass1");
        update.findViewById(R.id.updatePassword).performClick();
        waitFor(() -> "Old password is wrong".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(shadowOf(update).getNextStartedActivity());
        assertEquals("secret1", password());
        // gettype is still true, which shows that a refused change keeps the session.
        assertTrue(new SharedPrefs(app).gettype());
    }
}
