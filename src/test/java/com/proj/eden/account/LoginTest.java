/*
 * Robolectric tests of the login button and of restoring a returning user's data, run against the
 * backend, cloud and Firebase database the tests inherit from HostTest. Each test writes its
 * Firebase nodes before the activity starts, so the value listeners find them at once. waitFor
 * holds until a condition is true or its timeout passes. idleFor advances the main looper, which
 * is how the 5000 ms delay before MainActivity is crossed. Rooms are read back through
 * RealmController, and prefs through a fresh SharedPrefs.
 */
package com.proj.eden.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.AwsManager;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.host.HostTest;
import com.proj.eden.login.LoginActivity;
import com.proj.eden.model.db.Room;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Logging in, and a returning user's rooms, cameras and location restored from the cloud. */
public class LoginTest extends HostTest {
    /**
     * UID is the uniqueIdentifier the account carries, and the root Firebase node the listeners
     * read.
     */
    static final String PHONE = "9876543210", PASSWORD = "secret1", UID = "Home482913";
    /**
     * Two rooms with empty boards and device lists, expected back as Hall and then Kitchen.
     */
    static final String ROOMS = "[{\"id\":\"r1\",\"roomName\":\"Hall\",\"boards\":[],\"RGBDevices\":[],\"IRDevice\":[]},"
            + "{\"id\":\"r2\",\"roomName\":\"Kitchen\",\"boards\":[],\"RGBDevices\":[],\"IRDevice\":[]}]";

    /**
     * Returns right after the click, with the login request possibly still in flight.
     */
    private LoginActivity enter(String id, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.house_id)).setText(id);
        ((EditText) login.findViewById(R.id.passcode)).setText(password);
        login.findViewById(R.id.enter).performClick();
        return login;
    }

    private static List<String> roomNames() {
        List<String> names = new ArrayList<>();
        for (Room r : RealmController.getInstance().getAllRooms()) names.add(r.getRoomName());
        return names;
    }

    @Test
    public void validLoginOpensTheHomeScreenWithTheUsersRooms() throws Exception {
        backend.addAccount(PHONE, PASSWORD, "Asha Rao", UID);
        FirebaseDatabase.getInstance().getReference(UID).child("info").setValue(ROOMS);

        LoginActivity login = enter(PHONE, PASSWORD);
        // Both conditions must hold: the request reached the backend, and the response was
        // processed far enough to set the current-login flag.
        waitFor(() -> !backend.requests.isEmpty() && new SharedPrefs(app).getCurrentLogin(), 5000);
        // The start is still pending behind the 5000 ms delay.
        assertNull("home opens after the cloud has had its time", shadowOf(login).getNextStartedActivity());
        idleFor(5000);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The toast comes from the same delayed block that starts MainActivity.
        assertEquals("Logging in...", ShadowToast.getTextOfLatestToast());
        assertEquals(UID, new SharedPrefs(app).getUniqueIdentifier());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleFor(1500);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Two rooms give three tabs, with the rooms at indexes 1 and 2 in ROOMS order.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Hall", tabs.getTabAt(1).getText().toString());
        assertEquals("Kitchen", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        backend.addAccount(PHONE, PASSWORD, "Asha Rao", UID);
        LoginActivity login = enter(PHONE, "");
        assertEquals("Invalid Credentials", ShadowToast.getTextOfLatestToast());
        // The empty password is refused locally, before any request is made.
        assertTrue("nothing sent for an empty field", backend.requests.isEmpty());

        ((EditText) login.findViewById(R.id.passcode)).setText("wrong1");
        login.findViewById(R.id.enter).performClick();
        // "credentials" is lower-case here: this is the server's responseMessage, not the local
        // "Invalid Credentials" toast.
        waitFor(() -> "Invalid credentials".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // 6000 ms passes the 5000 ms hand-off delay, so a pending start would show.
        idleFor(6000);
        assertNull(shadowOf(login).getNextStartedActivity());
        // The flag is only set after a success code, so it stays false.
        assertFalse(new SharedPrefs(app).getCurrentLogin());
    }

    @Test
    public void loginScreenKeepsACertificateFromTheCloudInTheIotKeystore() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wait allows up to 30000 ms because the certificate is issued and saved off the main
        // thread.
        waitFor(() -> login.getClientKeyStore() != null, 30000);
        KeyStore keystore = login.getClientKeyStore();
        X509Certificate cert = (X509Certificate) keystore.getCertificate(keystore.aliases().nextElement());
        // The id is the hex SHA-256 of the certificate's DER encoding, the key the cloud is
        // expected to have recorded it under.
        String certId = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        assertTrue("issued by the certificate function", cloud.certificates.containsKey(certId));
        // The same keystore under filesDir also holds the alias AwsManager names.
        assertTrue(AWSIotKeystoreHelper.keystoreContainsAlias(AwsManager.Companion.getCERTIFICATE_ID(), app.getFilesDir().getPath(),
                AwsManager.Companion.getKEYSTORE_NAME(), AwsManager.Companion.getKEYSTORE_PASSWORD()));

        // A second activity finds the keystore already on disk and loads it during setup.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull("the kept keystore is loaded at once", again.getClientKeyStore());
    }

    @Test
    public void returningUserGetsRoomsCamerasAndLocationFromTheCloud() throws Exception {
        SharedPrefs prefs = new SharedPrefs(app);
        // With these prefs, the assertion below expects LoginActivity to open MainActivity during
        // setup, without any credentials typed.
        prefs.puttype(true);
        prefs.putCurrentLogin(true);
        prefs.setUniqueIdentifier(UID);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference(UID).child("info").setValue(ROOMS);
        db.getReference(UID).child("camerainfo").setValue("[{\"roomCameraName\":\"Porch\",\"ipAddress\":\"10.0.0.9\","
                + "\"mqttEndPoint\":\"\",\"cameraDevice\":[]}]");
        db.getReference(UID).child("location").setValue("Europe/Berlin");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // 100 ms lets the Firebase listeners deliver the stored nodes.
        idleFor(100);
        assertEquals(List.of("Hall", "Kitchen"), roomNames());
        assertEquals("10.0.0.9", RealmController.getInstance().getCameraRoom("Porch").getIpAddress());
        assertEquals("Europe/Berlin", prefs.getLocation());

        // a later change in the cloud replaces the rooms wholesale
        db.getReference(UID).child("info").setValue("[{\"id\":\"r3\",\"roomName\":\"Study\",\"boards\":[],"
                + "\"RGBDevices\":[],\"IRDevice\":[]}]");
        idleFor(100);
        // Hall and Kitchen are gone, not merged with Study.
        assertEquals(List.of("Study"), roomNames());
    }

    @Test
    public void withoutACloudLocationTheDefaultZoneIsStored() throws Exception {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.puttype(true);
        prefs.setUniqueIdentifier(UID);
        // An earlier zone is stored first, to show that the fallback overwrites it.
        prefs.putLocation("America/Denver");
        Robolectric.buildActivity(LoginActivity.class).setup();
        idleFor(100);
        // No location node was written, so the listener stores its fallback.
        assertEquals("Asia/Kolkata", prefs.getLocation());
    }

    @Test
    public void returningUserWithLocalRoomsKeepsThem() throws Exception {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.puttype(true);
        prefs.setUniqueIdentifier(UID);
        RealmController.getInstance().saveAllRoom(ROOMS);
        // The cloud room node holds an empty JSON list.
        FirebaseDatabase.getInstance().getReference(UID).child("info").setValue("[]");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleFor(100);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The test expects both local rooms to survive that empty cloud list.
        assertEquals(List.of("Hall", "Kitchen"), roomNames());
        assertTrue("still logged in", prefs.gettype());
    }
}
