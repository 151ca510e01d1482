/*
 * Drives the update-password screen's request for e-mail codes. askForCodes fills in the phone and
 * e-mail fields, taps the button, and runs by hand the CloudAwsEmailService intent the tap
 * recorded, so the request reaches the test cloud. One test checks that the code the cloud issued
 * for the address appears in the screen. The other checks that a malformed address leads to one
 * cloud invocation, no code and an empty generated code.
 */
package com.proj.eden.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.proj.eden.R;
import com.proj.eden.client.UpdatePasswordActivity;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.email.CloudAwsEmailService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Verifying an e-mail address. The update-password screen, which listens for the code
 * (EmailSubsClass), sends its e-mail field to the VerifyEmail function (CloudAwsEmailService) when the user asks
 * for the codes.
 */
public class EmailTest extends HostTest {
    static final String PHONE = "9876543210";

    private UpdatePasswordActivity askForCodes(String email) {
        UpdatePasswordActivity screen = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etmobile)).setText(PHONE);
        ((EditText) screen.findViewById(R.id.emailid)).setText(email);
        screen.findViewById(R.id.generate_otp).performClick();
        // The tap only records the service intent; building and starting the service from that
        // intent is what sends the request.
        Intent started = Home.startedService(app, CloudAwsEmailService.class);
        Robolectric.buildService(CloudAwsEmailService.class, started).create().startCommand(0, 1);
        return screen;
    }

    @Test
    public void theAddressGetsACodeAndTheScreenHoldsIt() throws Exception {
        backend.addAccount(PHONE, "secret1", "Asha Rao", Home.ID);
        UpdatePasswordActivity screen = askForCodes("asha@mail.test");
        waitFor(() -> !screen.getGeneratedotp().isEmpty(), 10000);
        assertEquals(cloud.emailOtps.get("asha@mail.test"), screen.getGeneratedotp());
    }

    @Test
    public void aMistypedAddressGetsNoCode() throws Exception {
        UpdatePasswordActivity screen = askForCodes("asha.mail.test");
        waitFor(() -> cloud.invocations.size() == 1, 10000);
        // Sleeping and idling give a late reply time to arrive before the test asserts that none
        // came.
        Thread.sleep(300);
        idleFor(100);
        assertTrue(cloud.emailOtps.isEmpty());
        assertEquals("", screen.getGeneratedotp());
    }
}
