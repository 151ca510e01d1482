package com.proj.eden.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.proj.eden.RxBus;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.Home;
import com.proj.eden.host.HostTest;
import com.proj.eden.service.AwsServiceClass;
import com.proj.eden.service.alexa.AlexaSubsClass;
import com.proj.eden.service.alexa.CloudAlexaService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;

/**
 * Issue 14, job 2: linking the home to Alexa. Nothing in the app starts CloudAlexaService; it is run from its
 * intent (extra "Homeid"), with the passcode the login keeps.
 */
public class AlexaTest extends HostTest {
    final Home home = new Home();
    final List<AlexaSubsClass> heard = new CopyOnWriteArrayList<>();
    Disposable listening;

    @After
    public void closeHome() {
        if (listening != null) listening.dispose();
        home.close();
    }

    private void link(String passcode) {
        new SharedPrefs(app).putpasscode(passcode);
        listening = RxBus.INSTANCE.listen(AlexaSubsClass.class).subscribe(heard::add);
        Robolectric.buildService(CloudAlexaService.class, new Intent(app, CloudAlexaService.class).putExtra("Homeid", Home.ID))
                .create().startCommand(0, 1);
    }

    @Test
    public void theHomeIsLinkedWithItsPasscodeAndTheCloudConfirms() throws Exception {
        home.module(home.room("Hall"), "EDEN4A0117", "EDEN_4", "4:Lamp");
        home.signIn(app, false);
        home.online(app);
        home.runCloudLink(new Intent(app, AwsServiceClass.class));

        link("secret12");
        waitFor(() -> !heard.isEmpty(), 10000);
        assertEquals("true", heard.get(0).getCreated());
        assertEquals("secret12", cloud.alexaUsers.get(Home.ID));
    }

    @Test
    public void aPasscodeShorterThanSixIsRefused() throws Exception {
        link("12345");
        waitFor(() -> "Password length is too short".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(cloud.invocations.isEmpty());
        assertTrue(cloud.alexaUsers.isEmpty());
    }
}
