/*
 * Covers the room list of a signed-in home: the overview page at tab 0 and one pager page for each
 * room. A switch's state reaches its tile either from the module's local endpoint in offline mode
 * or from the cloud shadow, and the tests poll tile selection until the state arrives. Adding,
 * renaming and deleting a room go through the edit menu and must update the local store, the cloud
 * info JSON and the tab titles together.
 */
package com.proj.eden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.proj.eden.App;
import com.proj.eden.R;
import com.proj.eden.RealmController;
import com.proj.eden.host.Home;
import com.proj.eden.model.db.Room;
import com.proj.eden.service.AwsServiceClass;

import standin.CloudStandIn;
import standin.SimulatedModule;

import org.junit.After;
import org.junit.Test;

/** Browsing the rooms with their modules' states; adding, renaming and deleting rooms. */
public class RoomsTest extends HomeTestBase {
    /**
     * Set only by the cloud test; the teardown closes it when it is present.
     */
    private Home cloudHome;

    /**
     * A room's tile on the overview page, found as the list row that shows its name.
     */
    private View overviewTile(String name) {
        return row(page(0).requireView(), name);
    }

    @Test
    public void offlineRoomPageShowsEachSwitchAsTheModuleReports() throws Exception {
        seedRooms(ROOMS);
        // Pin 4 gets a first value of 1 and pin 5 a first value of 0; the assertions expect
        // exactly pin 4 selected.
        backend.gpio.put(4, new int[] {1, 0, -1});
        backend.gpio.put(5, new int[] {0, 0, -1});
        App.Companion.setOffline_mode(true);
        openHome();
        // Tapping an overview tile moves both the pager and the tab bar to that room, position 1
        // for Hall.
        overviewTile("Hall").performClick();
        idleFor(100);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, tabs().getSelectedTabPosition());

        Fragment hall = page(1);
        // The state arrives asynchronously, so the test polls for up to 5 s; afterwards the
        // request log holds the local GPIO read, and the store keeps state 1 for pin 4.
        waitFor(() -> tile(hall, SWITCH_UID, 4).isSelected(), 5000);
        assertFalse(tile(hall, SWITCH_UID, 5).isSelected());
        assertTrue(backend.requests.contains("POST /rpc/gpioShadowLocal {}"));
        assertEquals(1, RealmController.getInstance().getButtonStateModel(SWITCH_UID, 4).getState());
    }

    @Test
    public void roomPageShowsEachSwitchAsItsCloudShadowReports() throws Exception {
        cloudHome = new Home();
        Room hall = cloudHome.room("Hall");
        // This home builds its own Hall with pins 4 and 5, independent of ROOMS; signing in with
        // true has the home screen start the cloud link, which is why the test idles 1 s before
        // taking the service intent.
        cloudHome.module(hall, SWITCH_UID, "EDEN_4", "4:Lamp", "5:Socket");
        cloudHome.signIn(app, true);
        cloudHome.online(app);
        Home.module(SWITCH_UID).press(4, 1);
        openHome();
        idleFor(1000);
        cloudHome.runCloudLink(Home.startedService(app, AwsServiceClass.class));
        // Clearing the records first means the shadow get checked below was published after the
        // room tab was opened.
        CloudStandIn.clearRecords();

        openTab(1);
        Fragment page = page(1);
        waitFor(() -> tile(page, SWITCH_UID, 4).isSelected(), 10000);
        assertFalse(tile(page, SWITCH_UID, 5).isSelected());
        assertTrue(CloudStandIn.published().contains("$aws/things/" + SWITCH_UID + "/shadow/get "));
    }

    @After
    public void closeCloud() {
        if (cloudHome != null) cloudHome.close();
        // Removes every simulated module, so the next test starts with none.
        SimulatedModule.removeAll();
    }

    @Test
    public void addRoomStoresItLocallyAndInTheCloud() {
        seedRooms(ROOMS);
        openHome();
        menu(R.id.add_room);
        View add = dialog("AddRoomDialog");
        add.findViewById(R.id.dialog_add_save).performClick();
        assertEquals("Room name can't be empty", latestToast());
        assertTrue(dialogShown("AddRoomDialog"));

        type(add, R.id.room_name, "guest ROOM");
        add.findViewById(R.id.dialog_add_save).performClick();
        idleFor(100);
        // "guest ROOM" is stored as "Guest room", the new room comes last in the cloud, and the
        // tab count of 4 is the overview plus three rooms.
        Room guest = room("Guest room");
        assertNotNull(guest);
        assertEquals(3, RealmController.getInstance().getAllRooms().size());
        assertEquals(3, cloudRoomList().size());
        assertEquals(guest.getId(), cloudRoomList().get(2).getId());
        assertEquals(4, tabs().getTabCount());
        assertEquals("Guest room", tabs().getTabAt(3).getText().toString());
    }

    @Test
    public void renameRoomFromTheOverview() {
        seedRooms(ROOMS);
        openHome();
        menu(R.id.rename_room);
        // Rename mode shows the instruction on the overview page.
        assertEquals(View.VISIBLE, page(0).requireView().findViewById(R.id.tvEditInstruction).getVisibility());
        overviewTile("Kitchen").performClick();
        View rename = dialog("UpdateRoomDialog");
        type(rename, R.id.room_name, "Pantry");
        rename.findViewById(R.id.dialog_add_save).performClick();
        idleFor(100);

        assertEquals("Pantry", RealmController.getInstance().getRoom("room-kitchen").getRoomName());
        assertEquals("Pantry", cloudRoomList().get(1).getRoomName());
        assertEquals("Pantry", tabs().getTabAt(2).getText().toString());
    }

    @Test
    public void deleteRoomOnlyWhenTheWordDeleteIsTyped() {
        seedRooms(ROOMS);
        openHome();
        menu(R.id.delete_room);
        overviewTile("Kitchen").performClick();
        View confirm = dialog("DeleteRoomDialog");
        // "remove" is refused with a toast, and Kitchen stays.
        type(confirm, R.id.delete_confirm, "remove");
        confirm.findViewById(R.id.dialog_room_delete).performClick();
        idleFor(100);
        assertEquals("Please try again", latestToast());
        assertNotNull(room("Kitchen"));

        overviewTile("Kitchen").performClick();
        confirm = dialog("DeleteRoomDialog");
        // "Delete", with a capital D, is accepted, so the word check ignores case.
        type(confirm, R.id.delete_confirm, "Delete");
        confirm.findViewById(R.id.dialog_room_delete).performClick();
        idleFor(100);
        assertNull(room("Kitchen"));
        assertEquals(1, cloudRoomList().size());
        assertEquals("Hall", cloudRoomList().get(0).getRoomName());
        // Two tabs remain: the overview and Hall.
        assertEquals(2, tabs().getTabCount());
    }
}
