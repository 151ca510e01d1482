/*
 * Opens AddDeviceActivity for a room and checks the blaster tiles in its grid, the remote list a
 * tile opens and deleting a remote through its confirm dialog. open() builds the screen with the
 * room id extra and idles briefly so work posted during setup has finished. name() reads a row's
 * title from a RecyclerView, so a layout pass must come before it. The delete test checks the
 * removal in the local database, in the list adapter and in the home's info string in the cloud.
 */
package com.proj.eden.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.irsettings.AddDeviceActivity;
import com.proj.eden.model.db.Room;
import com.proj.eden.model.ir.Remote;
import com.proj.eden.model.ir.RemoteKeys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import io.realm.RealmList;

/** A room's IR blasters and their remotes; deleting a remote. */
public class RemoteListTest extends IrTestBase {

    private AddDeviceActivity open(String roomId) {
        Intent intent = new Intent(app, AddDeviceActivity.class).putExtra(AddDeviceActivity.ROOM_ID, roomId);
        AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        // Idles 100 ms so work posted during setup finishes before the screen is inspected.
        idleFor(100);
        return a;
    }

    /**
     * Works only on rows already laid out; an unbound position gives a null holder and a
     * NullPointerException.
     */
    private static String name(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.remote_name)).getText().toString();
    }

    @Test
    public void aRoomShowsItsBlastersAndEachBlastersRemotes() {
        seedRoom(remote("LIVING TV", "tv", "LG", "tv-lg-1", "d1"), remote("BEDROOM AC", "ac", "VOLTAS", "ac-v-1", "d2"));
        AddDeviceActivity a = open(ROOM);
        GridLayout grid = a.findViewById(R.id.grid_layout2);
        // Both remotes share one blaster, so the grid has a single tile.
        assertEquals(1, grid.getChildCount());
        assertEquals("Hall blaster", ((TextView) grid.getChildAt(0).findViewById(R.id.button_name)).getText().toString());

        grid.getChildAt(0).performClick();
        idleFor(100);
        // Without a layout pass the RecyclerView binds no rows and name() would fail.
        layout(a.getWindow().getDecorView());
        RecyclerView rv = a.findViewById(R.id.rv1);
        assertEquals("two remotes and the add tile", 3, rv.getAdapter().getItemCount());
        // Names are shown in sentence case: LIVING TV becomes Living tv.
        assertEquals("Living tv", name(rv, 0));
        assertEquals("Bedroom ac", name(rv, 1));
        // Position 2, after the two remotes, is the add tile with its create button.
        assertNotNull(rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.create));
    }

    @Test
    public void aRoomWithoutBlasterSaysSo() {
        // A room saved without any blaster, so the grid has nothing to show.
        Room room = new Room();
        room.setId("room-empty");
        room.setRoomName("Store");
        RealmController.getInstance().saveRoom(room);
        AddDeviceActivity a = open("room-empty");
        assertEquals(0, ((GridLayout) a.findViewById(R.id.grid_layout2)).getChildCount());
        assertEquals("No Remote Added", latestToast());
    }

    @Test
    public void deletingARemoteAsksFirstThenRemovesItHereAndInTheCloud() {
        seedRoom(remote("LIVING TV", "tv", "LG", "tv-lg-1", "d1"), remote("BEDROOM AC", "ac", "VOLTAS", "ac-v-1", "d2"));
        RealmList<RemoteKeys> keys = new RealmList<>();
        keys.add(new RemoteKeys("Power", "20DF10EF", "NEC", "tv-lg-1"));
        // Stores a key for tv-lg-1 so the test can check the delete also empties its key list.
        RealmController.getInstance().saveRemoteData(new Remote(keys, "tv-lg-1", false));
        RecyclerView rv = openRemoteList();

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remote_delete).performClick();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Living tv", ((TextView) asked.findViewById(R.id.dialog_scene_name)).getText().toString());
        // Cancel closes the dialog and the remote stays.
        asked.findViewById(R.id.dialog_scene_cancel).performClick();
        assertFalse(asked.isShowing());
        assertNotNull("cancel keeps it", RealmController.getInstance().getdeviceIRbyId("tv-lg-1"));

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remote_delete).performClick();
        // The second delete press is confirmed this time.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_scene_delete).performClick();
        idleFor(100);

        assertNull(RealmController.getInstance().getdeviceIRbyId("tv-lg-1"));
        assertEquals(0, RealmController.getInstance().getRemote("tv-lg-1").getRemotes().size());
        // The blaster's list drops from two remotes to one.
        assertEquals(1, RealmController.getInstance().getRoomIR(BLASTER).getRemotes().size());
        // The list screen is laid out again so the rebound rows can be read.
        layout(remoteList.get().getWindow().getDecorView());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Bedroom ac", name(rv, 0));
        String cloud = (String) FirebaseDatabase.peekForTests(HOME + "/info");
        // The home's info string in the cloud keeps the AC's name and has lost the TV's.
        assertTrue(cloud, cloud.contains("BEDROOM AC") && !cloud.contains("LIVING TV"));
        assertEquals("Please reopen the app to see changes.", latestToast());
    }
}
