/*
 * Tests sign-up and phone verification. The sign-up tests reach SignupActivity through the login
 * link and fill its five fields. They check the device-side refusals, which send no request, and
 * the backend's duplicate-number refusal. A successful sign-up opens OtpVerificationActivity with
 * the number, stores a lowercased email and an OTP, and finishes the sign-up screen. The OTP tests
 * skip sign-up: signedUp seeds an unverified account with a known code, and otpScreen opens
 * verification directly. From there they check a correct code, an empty or wrong one, and the
 * resend cooldown. The terms and privacy links are checked by the URL each WebActivity's WebView
 * last loaded.
 */
package com.proj.eden.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.proj.eden.R;
import com.proj.eden.client.MainActivity;
import com.proj.eden.client.verifyotp.OtpVerificationActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.HostTest;
import com.proj.eden.login.LoginActivity;
import com.proj.eden.signup.SignupActivity;
import com.proj.eden.web.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Signing up (with the terms and privacy pages), and verifying the number by OTP. */
public class SignupTest extends HostTest {
    static final String PHONE = "9876543210", UID = "Home482913";

    /**
     * Builds SignupActivity from the intent the login's link started, so it gets whatever extras
     * that link passes.
     */
    private SignupActivity signupFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SignupActivity.class, next).setup().get();
    }

    /**
     * Sets all five fields on each call, so every retry fully replaces the values from the
     * previous one.
     */
    private static void fill(SignupActivity s, String name, String email, String mobile, String pwd, String confirm) {
        ((EditText) s.findViewById(R.id.etname)).setText(name);
        ((EditText) s.findViewById(R.id.etemail)).setText(email);
        ((EditText) s.findViewById(R.id.etmobile)).setText(mobile);
        ((EditText) s.findViewById(R.id.etpassword)).setText(pwd);
        ((EditText) s.findViewById(R.id.etconfpassword)).setText(confirm);
    }

    /**
     * Opens verification with only the MOBILE extra, the same extra that the sign-up and profile
     * screens put on their intents.
     */
    private OtpVerificationActivity otpScreen() {
        return Robolectric.buildActivity(OtpVerificationActivity.class,
                new Intent(app, OtpVerificationActivity.class).putExtra(OtpVerificationActivity.MOBILE, PHONE)).setup().get();
    }

    /** An account as signup leaves it: not verified, its OTP sent. */
    private void signedUp() {
        JsonObject a = backend.addAccount(PHONE, "secret1", "Asha Rao", UID);
        // phoneVerified is forced to false so verification has something to change, and 4321 is
        // seeded as the current code.
        a.addProperty("phoneVerified", false);
        backend.otps.put(PHONE, "4321");
    }

    @Test
    public void signUpCreatesTheAccountAndAsksForTheOtp() throws Exception {
        SignupActivity signup = signupFromLogin();
        fill(signup, "Asha Rao", "Asha.Rao@Mail.test", PHONE, "secret1", "secret1");
        // Register stays disabled while cb_tnc is unticked, even with every field filled.
        assertFalse("register waits for the terms box", signup.findViewById(R.id.register).isEnabled());
        signup.findViewById(R.id.cb_tnc).performClick();
        signup.findViewById(R.id.register).performClick();
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null, 5000);

        Intent otp = shadowOf(signup).getNextStartedActivity();
        assertEquals(OtpVerificationActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals(PHONE, otp.getStringExtra(OtpVerificationActivity.MOBILE));
        JsonObject account = backend.accounts.get(PHONE);
        // The mixed-case email typed above is stored lowercased.
        assertEquals("asha.rao@mail.test", account.get("email").getAsString());
        assertEquals("secret1", account.get("password").getAsString());
        // The stored account has a country code starting with +, although no field on the form
        // holds one.
        assertTrue(account.get("countryCode").getAsString().startsWith("+"));
        assertTrue(backend.otps.containsKey(PHONE));
        assertTrue(signup.isFinishing());
    }

    @Test
    public void signUpChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        SignupActivity signup = signupFromLogin();
        ((CheckBox) signup.findViewById(R.id.cb_tnc)).setChecked(true);
        // Each attempt fixes the previous fault and introduces one new one: the email, then a
        // three-character password, then a mismatch; each toast is read at once.
        fill(signup, "Asha Rao", "asha.rao", PHONE, "secret1", "secret1");
        signup.findViewById(R.id.register).performClick();
        assertEquals("Please enter valid email", ShadowToast.getTextOfLatestToast());
        fill(signup, "Asha Rao", "asha@mail.test", PHONE, "abc", "abc");
        signup.findViewById(R.id.register).performClick();
        assertEquals("Password must be atleast 6 digit", ShadowToast.getTextOfLatestToast());
        fill(signup, "Asha Rao", "asha@mail.test", PHONE, "secret1", "secret2");
        signup.findViewById(R.id.register).performClick();
        assertEquals("Password and confirm password must be same", ShadowToast.getTextOfLatestToast());
        assertTrue("nothing sent", backend.requests.isEmpty());

        // A second account is added under the same PHONE, so this time the request is sent and the
        // backend refuses it asynchronously.
        backend.addAccount(PHONE, "other12", "Someone", "Home100001");
        fill(signup, "Asha Rao", "asha@mail.test", PHONE, "secret1", "secret1");
        signup.findViewById(R.id.register).performClick();
        waitFor(() -> "An account with this number already exists".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyOpenInTheWebScreen() {
        SignupActivity signup = signupFromLogin();
        signup.findViewById(R.id.tvtnc).performClick();
        // Building WebActivity from the captured intent and reading its WebView's last loaded URL
        // shows which page each link chose.
        WebActivity terms = Robolectric.buildActivity(WebActivity.class, shadowOf(signup).getNextStartedActivity()).setup().get();
        assertEquals("https://app.example/terms-and-conditions/home",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        signup.findViewById(R.id.tvpolicy).performClick();
        WebActivity privacy = Robolectric.buildActivity(WebActivity.class, shadowOf(signup).getNextStartedActivity()).setup().get();
        assertEquals("https://app.example/privacy-policy/home",
                shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theSmsCodeVerifiesTheNumberAndOpensHome() throws Exception {
        signedUp();
        OtpVerificationActivity otp = otpScreen();
        ((EditText) otp.findViewById(R.id.etOtp)).setText(backend.otps.get(PHONE));
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        SharedPrefs prefs = new SharedPrefs(app);
        // Verification is complete once the account's UID lands in prefs; idleFor then lets the
        // remaining main-looper work run before the started intent is read.
        waitFor(() -> UID.equals(prefs.getUniqueIdentifier()), 5000);
        idleFor(5000);
        Intent next = shadowOf(otp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Mobile number verified successfuly", ShadowToast.getTextOfLatestToast());
        // Success marks the number verified both in prefs and in the backend record, logs in, and
        // stores PHONE as the AWS identifier.
        assertTrue(prefs.getMobileVerified());
        assertTrue(prefs.getCurrentLogin());
        assertEquals(PHONE, prefs.getAwsIdentifier());
        assertTrue(backend.accounts.get(PHONE).get("phoneVerified").getAsBoolean());
    }

    @Test
    public void anEmptyOrWrongCodeIsRefused() throws Exception {
        signedUp();
        OtpVerificationActivity otp = otpScreen();
        // An empty code is refused on the device, so the toast is read without waiting.
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        assertEquals("Please enter otp", ShadowToast.getTextOfLatestToast());
        ((EditText) otp.findViewById(R.id.etOtp)).setText("0000");
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // After a wrong code, 6 s of looper time pass and still no screen is started, so no
        // delayed navigation follows.
        idleFor(6000);
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertFalse(new SharedPrefs(app).getMobileVerified());
    }

    @Test
    public void resendSendsANewCodeAndWaitsHalfAMinute() throws Exception {
        signedUp();
        OtpVerificationActivity otp = otpScreen();
        otp.findViewById(R.id.tvResendOtp).performClick();
        // The resend link disables itself once the new code has gone out.
        waitFor(() -> !otp.findViewById(R.id.tvResendOtp).isEnabled(), 5000);
        assertEquals("OTP sent", ShadowToast.getTextOfLatestToast());
        // signedUp writes to the maps directly without logging a request, so the first logged
        // request is this resend.
        assertTrue(backend.requests.get(0).contains("sendotp"));
        // Read after the resend, so this is the code the backend holds now.
        String code = backend.otps.get(PHONE);
        // With the link disabled within 5 s of the click, 30 s of looper time is enough to enable
        // it again.
        idleFor(30000);
        assertTrue(otp.findViewById(R.id.tvResendOtp).isEnabled());

        ((EditText) otp.findViewById(R.id.etOtp)).setText(code);
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        // The code from the resend verifies the number.
        waitFor(() -> new SharedPrefs(app).getMobileVerified(), 5000);
    }
}
