/*
 * Drives the add-remote flow one screen at a time. Each screen is built from the Intent that the
 * previous screen started, choices are made by setting spinner positions, and the outcome is
 * checked through toasts, the local Realm store and the cloud database. seedCatalogue fills the
 * backend before any screen queries it. choose and awaitStarted let the asynchronous work finish,
 * which decides whether the next screen opens.
 */
package com.proj.eden.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.client.MainActivity;
import com.proj.eden.irsettings.ConfigListActivity;
import com.proj.eden.irsettings.DeviceSelectActivity;
import com.proj.eden.irsettings.SelectRemoteActivity;
import com.proj.eden.model.ir.DeviceIR;
import com.proj.eden.model.ir.Remote;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Adding a remote to a blaster: type, brand, model, name, saved here and in the cloud. */
public class AddRemoteTest extends IrTestBase {

    /**
     * Type "tv" has brand LG with two models, but only "tv-lg-2" gets buttons, because that is the
     * model the flow goes on to save. The backend object is the lock that these tests take around
     * its maps.
     */
    private void seedCatalogue() {
        synchronized (backend) {
            backend.remoteCatalogue.put("tv", new java.util.LinkedHashMap<>(Map.of("LG", List.of("tv-lg-1", "tv-lg-2"))));
        }
        catalogue("tv-lg-2", "[{\"name\":\"Power\",\"code\":\"20DF10EF\",\"type\":\"NEC\"},{\"name\":\"Vol+\",\"code\":\"20DF40BF\",\"type\":\"NEC\"}]");
    }

    /** From the blaster's remotes, the "+" tile: the type screen. */
    private DeviceSelectActivity typeScreen() {
        RecyclerView rv = openRemoteList();
        // The "+" tile is the grid's last row, so its position is the item count minus one.
        rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.create).performClick();
        return Robolectric.buildActivity(DeviceSelectActivity.class, nextActivity(remoteList.get(), DeviceSelectActivity.class)).setup().get();
    }

    private static void choose(android.app.Activity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        // Laying the screen out and then idling the main looper lets the spinner's selection reach
        // the screen's listener before Next is tapped.
        layout(screen.getWindow().getDecorView());
        idleFor(10);
    }

    private static Intent awaitStarted(android.app.Activity from) throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        // Stops at the first started activity. Once next holds an intent, the first clause
        // short-circuits. Until then, compareAndSet stores whatever getNextStartedActivity
        // returned (which may be null), so polling continues until a start shows up or 10 s pass.
        waitFor(() -> next.get() != null || next.compareAndSet(null, shadowOf(from).getNextStartedActivity()) && next.get() != null, 10000);
        return next.get();
    }

    @Test
    public void aRemoteIsAddedFromTypeBrandAndModelAndStoredHereAndInTheCloud() throws Exception {
        // One remote is already in the room, so the checks below can show that the cloud record
        // keeps it and that the room ends up with 2 remotes.
        seedRoom(remote("BEDROOM AC", "ac", "VOLTAS", "ac-v-1", "d2"));
        seedCatalogue();
        DeviceSelectActivity types = typeScreen();
        choose(types, R.id.spinner_wifi, 2);                               // "TV"
        types.findViewById(R.id.btnNext).performClick();
        Intent brands = awaitStarted(types);
        assertEquals(ConfigListActivity.class.getName(), brands.getComponent().getClassName());

        ConfigListActivity brandScreen = Robolectric.buildActivity(ConfigListActivity.class, brands).setup().get();
        choose(brandScreen, R.id.spinner_remote_brand, 0);                // "LG"
        brandScreen.findViewById(R.id.btnNext).performClick();
        SelectRemoteActivity models = Robolectric.buildActivity(SelectRemoteActivity.class,
                nextActivity(brandScreen, SelectRemoteActivity.class)).setup().get();
        TextView model = models.findViewById(R.id.tvRemoteModel);
        // The model screen fills in from the backend's reply. It first shows "tv-lg-1" as model 1;
        // one Next moves to model 2, and a second Next at the end of the two-model list only gives
        // a toast.
        waitFor(() -> model.getText().toString().equals("Lg : model 1"), 10000);
        models.findViewById(R.id.img_next).performClick();
        assertEquals("Lg : model 2", model.getText().toString());
        models.findViewById(R.id.img_next).performClick();
        assertEquals("Maximum Reached", latestToast());

        models.findViewById(R.id.btnSave).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        // Saving with the name field empty is refused with a toast and no remote is stored.
        name.findViewById(R.id.dialog_add_save).performClick();
        assertEquals("Enter a valid device name", latestToast());
        ((EditText) name.findViewById(R.id.edittext)).setText("living room tv");
        name.findViewById(R.id.dialog_add_save).performClick();
        waitFor(() -> "Remote added successfully".equals(latestToast()), 10000);

        // The remote is stored under its catalogue key "tv-lg-2" with the typed name upper-cased
        // and the blaster's uid.
        DeviceIR added = RealmController.getInstance().getdeviceIRbyId("tv-lg-2");
        assertEquals("LIVING ROOM TV", added.getAppliance_name());
        assertEquals("tv", added.getType());
        assertEquals("LG", added.getBrand());
        assertEquals(BLASTER_UID, added.getDeviceUid());
        assertEquals(2, RealmController.getInstance().getRoomIR(BLASTER).getRemotes().size());
        Remote keys = RealmController.getInstance().getRemote("tv-lg-2");
        // Two keys, one for each of the two buttons the catalogue holds for this model.
        assertEquals(2, keys.getRemotes().size());
        String cloud = (String) FirebaseDatabase.peekForTests(HOME + "/info");
        assertTrue(cloud, cloud.contains("LIVING ROOM TV") && cloud.contains("BEDROOM AC"));
        // Once the remote is saved, the screen sends the user to the home screen.
        assertEquals(MainActivity.class.getName(), shadowOf(models).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTypeTheBackendHasNoRemotesForAndNoInternetStayOnTheTypeScreen() throws Exception {
        seedRoom();
        seedCatalogue();
        DeviceSelectActivity types = typeScreen();
        // The catalogue has no remotes for this type, so the screen shows a toast and starts no
        // next screen.
        choose(types, R.id.spinner_wifi, 3);                               // "MUSIC SYSTEM"
        types.findViewById(R.id.btnNext).performClick();
        waitFor(() -> "No remotes of this type".equals(latestToast()), 10000);
        assertNull(shadowOf(types).getNextStartedActivity());

        // Pointing eden.host at a local address with no backend from these tests makes the request
        // fail, which the screen reports as no internet connection. The finally block restores the
        // old value so later tests reach the backend again.
        String host = System.getProperty("eden.host");
        System.setProperty("eden.host", "127.0.0.1:9");
        try {
            choose(types, R.id.spinner_wifi, 2);
            types.findViewById(R.id.btnNext).performClick();
            waitFor(() -> "Please check your internet connection".equals(latestToast()), 10000);
        } finally {
            System.setProperty("eden.host", host);
        }
        assertNull(shadowOf(types).getNextStartedActivity());
    }
}
