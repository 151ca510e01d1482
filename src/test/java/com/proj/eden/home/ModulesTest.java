/*
 * Drives a room page of a signed-in home through the top bar's edit menu and checks each result
 * twice: in the local store and in the cloud's info JSON read back as rooms. Each test seeds
 * rooms, opens the home screen, selects a room tab and works on the pager page at that position,
 * tapping tiles, list rows, dialogs found by tag and their confirm buttons. The test idles the
 * main looper between steps so fragments and dialogs settle. Started activities and services are
 * read from Robolectric's shadows, so a test can check an intent and its extras without the target
 * screen running.
 */
package com.proj.eden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.proj.eden.App;
import com.proj.eden.R;
import com.proj.eden.client.RemoteTvActivity;
import com.proj.eden.client.powermonitoring.PowerMonitoringActivity;
import com.proj.eden.client.rgbcontroller.RgbControllerActivity;
import com.proj.eden.client.selectdevice.SelectDeviceActivity;
import com.proj.eden.dialog.EditSwitchDialog;
import com.proj.eden.irsettings.AddDeviceActivity;
import com.proj.eden.model.db.Button;
import com.proj.eden.model.db.RgbDevice;
import com.proj.eden.model.db.Room;
import com.proj.eden.service.AwsIRServiceClass;

import org.junit.Test;

import java.util.Arrays;

/** The modules of a room page: renaming, opening, moving and deleting them. */
public class ModulesTest extends HomeTestBase {
    /**
     * The power module's uid, matched with pin 4 through TagModel in the long-press test, which
     * seeds UTILITY after ROOMS and then expects Utility as the third room page.
     */
    static final String PM_UID = "EDENPM0005";
    /** A third room with a power-monitoring module (Geyser on pin 4). */
    static final String UTILITY = "[{\"id\":\"room-utility\",\"roomName\":\"Utility\",\"boards\":[{\"id\":2,\"boardName\":\"Board 1\","
            + "\"board_id\":\"board-2\",\"devices\":[{\"id\":2,\"type\":\"EDEN_PM\",\"deviceUid\":\"" + PM_UID + "\",\"ipAddress\":\"192.168.1.50\","
            + "\"dim\":\"false\",\"mqttEndPoint\":\"mqtt-broker.example:8883\",\"buttons\":[{\"deviceId\":\"" + PM_UID + "\",\"pinId\":4,"
            + "\"state\":0,\"applianceName\":\"Geyser\",\"ipAddress\":\"192.168.1.50\",\"mqttEndpoint\":\"mqtt-broker.example:8883\","
            + "\"dim\":\"false\",\"icon\":\"geyser\"}]}]}],\"RGBDevices\":[],\"IRDevice\":[]}]";

    /**
     * Takes the next activity the home screen started, so each call consumes one intent; it
     * returns null when nothing was started, which tests use to show that a tap opened nothing.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Scans every service started on the application, not only the next one, and matches the
     * component's class name; intents with no component are skipped.
     */
    private boolean started(Class<?> service) {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    /**
     * With ROOMS, tab 1 is Hall, because tab 0 is the overview.
     */
    private Fragment hall() {
        return hall(ROOMS);
    }

    /**
     * Seeds the given rooms, opens the home screen and taps tab 1, then returns the pager page at
     * position 1, whose view later lookups search.
     */
    private Fragment hall(String rooms) {
        seedRooms(rooms);
        openHome();
        openTab(1);
        return page(1);
    }

    /**
     * Looks only at the first board's first device, which holds every switch in these fixtures; it
     * returns null when no button has the pin, so a getter called on the result would then throw.
     */
    private static Button button(Room room, int pin) {
        for (Button b : room.getBoards().get(0).getDevices().get(0).getButtons()) if (b.getPinId() == pin) return b;
        return null;
    }

    @Test
    public void renameASwitchAndChangeItsIcon() {
        Fragment hall = hall();
        // Rename mode shows the edit instruction on the page, and tapping a tile then opens the
        // switch dialog instead of toggling the switch.
        menu(R.id.rename_switches);
        assertEquals(View.VISIBLE, hall.requireView().findViewById(R.id.tvEditInstruction).getVisibility());
        tile(hall, SWITCH_UID, 4).performClick();
        idleFor(100);
        View edit = dialog("SwitchDialog");
        // The dialog prefills the name in capitals, so "Lamp" shows as "LAMP".
        assertEquals("LAMP", ((TextView) edit.findViewById(R.id.appliance_name)).getText().toString());
        type(edit, R.id.appliance_name, "Bedside lamp");
        // "Bedside lamp" has 12 characters, over the limit of 10, so saving only toasts and the
        // same dialog stays open for the next attempt.
        edit.findViewById(R.id.dialog_add_save).performClick();
        assertEquals("Button name can't be more than 10 character", latestToast());

        // "Desk lamp" has 9 characters, so it passes. The icon is chosen by the index of
        // "tubelight" in the dialog's image-name array, so that array's order decides the spinner
        // position.
        type(edit, R.id.appliance_name, "Desk lamp");
        ((Spinner) edit.findViewById(R.id.spinner_devices)).setSelection(Arrays.asList(EditSwitchDialog.Companion.getImagename()).indexOf("tubelight"));
        idleFor(100);
        edit.findViewById(R.id.dialog_add_save).performClick();
        idleFor(100);

        // The test expects cloud index 0 to be Hall, the first room seeded.
        assertEquals("Desk lamp", button(room("Hall"), 4).getApplianceName());
        assertEquals("tubelight", button(room("Hall"), 4).getIcon());
        assertEquals("Desk lamp", button(cloudRoomList().get(0), 4).getApplianceName());
        assertEquals("tubelight", button(cloudRoomList().get(0), 4).getIcon());
        assertEquals("Desk lamp", ((TextView) tile(hall, SWITCH_UID, 4).findViewById(R.id.logcate)).getText().toString());
        // A successful save also leaves rename mode.
        assertEquals("edit mode ends", View.GONE, hall.requireView().findViewById(R.id.tvEditInstruction).getVisibility());
    }

    @Test
    public void renameAFan() {
        Fragment hall = hall();
        menu(R.id.rename_switches);
        // In rename mode, a fan is edited through the tile's fan-state control rather than through
        // the tile itself.
        tile(hall, SWITCH_UID, 16).findViewById(R.id.switch_fan_state).performClick();
        View edit = dialog("SwitchDialog");
        type(edit, R.id.appliance_name, "Ceiling");
        edit.findViewById(R.id.dialog_add_save).performClick();
        idleFor(100);
        assertEquals("Ceiling", button(room("Hall"), 16).getApplianceName());
        // Only the name changes, so the fixture's "fan" icon must survive the save.
        assertEquals("fan", button(room("Hall"), 16).getIcon());
    }

    @Test
    public void renameAnIrRemoteAndAnRgbStrip() {
        // a second remote on the same blaster, which keeps its name
        Fragment hall = hall(ROOMS.replace("\"code\":\"SONY_TV_1\"}", "\"code\":\"SONY_TV_1\"},{\"id\":\"remote-2\",\"appliance_name\":\"Guest ac\","
                + "\"type\":\"ac\",\"brand\":\"LG\",\"deviceUid\":\"" + BLASTER_UID + "\",\"code\":\"LG_AC_1\"}"));
        menu(R.id.rename_switches);
        // row() climbs from the matching text up to the child of the RecyclerView or GridLayout,
        // so the tap lands on the whole remote row.
        row(hall.requireView(), "Bedroom tv").performClick();
        // Remote and strip rows both open the dialog tagged "EditSwitchDialog", unlike switch
        // tiles, which use "SwitchDialog".
        View ir = dialog("EditSwitchDialog");
        type(ir, R.id.ir_name, "Hall tv");
        ir.findViewById(R.id.dialog_add_save).performClick();
        idleFor(100);
        assertEquals("Hall tv", room("Hall").getIRDevice().get(0).getRemotes().get(0).getAppliance_name());
        assertEquals("Hall tv", cloudRoomList().get(0).getIRDevice().get(0).getRemotes().get(0).getAppliance_name());
        // Index 1 shows that the new name goes only to the tapped remote, not to every remote of
        // the blaster.
        assertEquals("Guest ac", room("Hall").getIRDevice().get(0).getRemotes().get(1).getAppliance_name());
        assertEquals("Guest ac", cloudRoomList().get(0).getIRDevice().get(0).getRemotes().get(1).getAppliance_name());

        // The earlier save ended rename mode, so the mode is entered again.
        menu(R.id.rename_switches);
        row(hall.requireView(), "Smart rgb string  1").performClick();
        View rgb = dialog("EditSwitchDialog");
        // Saving without typing a name toasts and keeps the dialog open.
        rgb.findViewById(R.id.dialog_add_save).performClick();
        assertEquals("Name can't be empty", latestToast());
        type(rgb, R.id.rgb_name, "Sofa strip");
        rgb.findViewById(R.id.dialog_add_save).performClick();
        idleFor(100);
        assertEquals("Sofa strip", room("Hall").getRGBDevices().get(0).getName());
        assertEquals("Sofa strip", cloudRoomList().get(0).getRGBDevices().get(0).getName());
        // row() throws if nothing shows the new name, so this checks that the list was rebound.
        row(hall.requireView(), "Sofa strip");
    }

    @Test
    public void roomPageOpensTheRemoteTheRgbControllerAndTheAddScreens() {
        Fragment hall = hall();
        // Outside edit mode, a remote row opens the TV remote screen with the remote's name, code
        // and type as extras, and starts the IR cloud service.
        row(hall.requireView(), "Bedroom tv").performClick();
        Intent remote = next();
        assertEquals(RemoteTvActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("Bedroom tv", remote.getStringExtra("device_name"));
        assertEquals("SONY_TV_1", remote.getStringExtra("id"));
        assertEquals("tv", remote.getStringExtra("type"));
        assertTrue("the IR service is started", started(AwsIRServiceClass.class));

        row(hall.requireView(), "Smart rgb string  1").performClick();
        Intent rgb = next();
        assertEquals(RgbControllerActivity.class.getName(), rgb.getComponent().getClassName());
        // The strip is passed whole as a parcelable under the activity's extras key; only its
        // device id is compared.
        assertEquals(RGB_UID, ((RgbDevice) rgb.getParcelableExtra(RgbControllerActivity.EXTRAS_DATA)).getDeviceId());

        // Both add screens receive the current room's id, which is "room-hall" here.
        menu(R.id.add_module);
        Intent addModule = next();
        assertEquals(SelectDeviceActivity.class.getName(), addModule.getComponent().getClassName());
        assertEquals("room-hall", addModule.getStringExtra(SelectDeviceActivity.ROOMID));
        menu(R.id.add_remote);
        Intent addRemote = next();
        assertEquals(AddDeviceActivity.class.getName(), addRemote.getComponent().getClassName());
        assertEquals("room-hall", addRemote.getStringExtra(AddDeviceActivity.ROOM_ID));

        openTab(2);
        // On the empty Kitchen page, its own add button passes "room-kitchen", so the id follows
        // the selected tab.
        page(2).requireView().findViewById(R.id.btnAddNewModule).performClick();
        assertEquals("room-kitchen", next().getStringExtra(SelectDeviceActivity.ROOMID));
    }

    @Test
    public void remoteNeedsAnIrModuleAndTheCloud() {
        Fragment hall = hall();
        openTab(2);
        menu(R.id.add_remote);
        // Kitchen has no IR module, so adding a remote is refused with a toast and no screen
        // starts.
        assertEquals("Add an IR module first and then add the IR remote", latestToast());
        assertNull(next());

        // Offline mode is a static flag on App, so it applies to the whole process.
        App.Companion.setOffline_mode(true);
        row(hall.requireView(), "Bedroom tv").performClick();
        // Offline, a remote row only toasts, and next() confirms that no remote screen started.
        assertEquals("Not Supported in Offline Mode", latestToast());
        assertNull(next());
    }

    @Test
    public void longPressOnAPowerModuleOpensPowerMonitoring() {
        seedRooms(ROOMS);
        seedRooms(UTILITY);
        openHome();
        // Tab 3 follows the overview, Hall and Kitchen, so it is Utility.
        openTab(3);
        // A long press, not a tap, on the power module's tile opens power monitoring with the
        // module's uid as the device extra.
        tile(page(3), PM_UID, 4).performLongClick();
        Intent power = next();
        assertEquals(PowerMonitoringActivity.class.getName(), power.getComponent().getClassName());
        assertEquals(PM_UID, power.getStringExtra(PowerMonitoringActivity.DEVICE_ID));
    }

    private void check(Fragment page, String rowText) {
        // The visibility check makes the test fail here if the edit mode never showed the row's
        // checkbox.
        CheckBox box = row(page.requireView(), rowText).findViewById(R.id.switch_button);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The box is held pressed for the click, as during a real touch, and released afterwards.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        idleFor(100);
    }

    @Test
    public void moveABoardToAnotherRoom() {
        Fragment hall = hall();
        menu(R.id.move_module);
        row(hall.requireView(), "Board 1").performClick();                  // the rows are bound anew
        idleFor(100);
        check(hall, "Board 1");
        hall.requireView().findViewById(R.id.btnMoveModule).performClick();
        // Picking the target room opens a separate confirmation dialog; nothing moves until its
        // confirm button is tapped.
        row(dialog("SelectRoomDialog"), "Kitchen").performClick();
        dialog("MoveConfirmationDialog").findViewById(R.id.btnConfirm).performClick();
        idleFor(100);

        assertTrue(room("Hall").getBoards().isEmpty());
        // After the move, the board's name reads back in capitals.
        assertEquals("BOARD 1", room("Kitchen").getBoards().get(0).getBoardName());
        assertEquals(SWITCH_UID, room("Kitchen").getBoards().get(0).getDevices().get(0).getDeviceUid());
        // Cloud index 1 is Kitchen and index 0 is Hall, in seeded order.
        assertEquals("board-1", cloudRoomList().get(1).getBoards().get(0).getBoard_id());
        assertTrue(cloudRoomList().get(0).getBoards().isEmpty());
        // The pager stays on Hall's page, and Kitchen's page at position 2 now lists the board.
        assertEquals("the room page stays open", 1, pager().getCurrentItem());
        row(page(2).requireView(), "Board 1");
    }

    @Test
    public void moveAnIrBlasterAndAnRgbStrip() {
        Fragment hall = hall();
        menu(R.id.move_module);
        row(hall.requireView(), "Bedroom tv").performClick();
        assertNull("while moving, a remote does not open", next());
        // A blaster moves through its row's own move button, unlike the board and the strip, which
        // use the checkbox and the page's move bar.
        View moveBlaster = row(hall.requireView(), "Bedroom tv").findViewById(R.id.btnMove);
        assertEquals(View.VISIBLE, moveBlaster.getVisibility());
        moveBlaster.performClick();
        row(dialog("SelectRoomDialog"), "Kitchen").performClick();
        dialog("MoveConfirmationDialog").findViewById(R.id.btnConfirm).performClick();
        idleFor(100);
        assertTrue(room("Hall").getIRDevice().isEmpty());
        assertEquals(BLASTER_UID, room("Kitchen").getIRDevice().get(0).getDeviceUid());
        assertEquals(BLASTER_UID, cloudRoomList().get(1).getIRDevice().get(0).getDeviceUid());

        // Takes page 1 afresh from the pager's child fragment manager before the second move.
        hall = page(1);
        menu(R.id.move_module);
        check(hall, "Smart rgb string  1");
        hall.requireView().findViewById(R.id.btnMoveModule).performClick();
        row(dialog("SelectRoomDialog"), "Kitchen").performClick();
        dialog("MoveConfirmationDialog").findViewById(R.id.btnConfirm).performClick();
        idleFor(100);
        assertTrue(room("Hall").getRGBDevices().isEmpty());
        assertEquals(RGB_UID, room("Kitchen").getRGBDevices().get(0).getDeviceId());
        assertEquals(RGB_UID, cloudRoomList().get(1).getRGBDevices().get(0).getDeviceId());
        // The board stays in Hall, so only the checked strip moved.
        assertEquals(1, room("Hall").getBoards().size());
    }

    @Test
    public void moduleCantMoveIntoItsOwnRoom() {
        Fragment hall = hall();
        menu(R.id.move_module);
        check(hall, "Board 1");
        hall.requireView().findViewById(R.id.btnMoveModule).performClick();
        // Choosing the module's own room still opens the confirmation; the refusal comes on
        // confirm as a toast, and the board stays.
        row(dialog("SelectRoomDialog"), "Hall").performClick();
        dialog("MoveConfirmationDialog").findViewById(R.id.btnConfirm).performClick();
        assertEquals("You can not move module in same room", latestToast());
        assertEquals(1, room("Hall").getBoards().size());
    }

    @Test
    public void deleteABoardOnlyWhenTheWordDeleteIsTypedThenAStrip() {
        Fragment hall = hall();
        menu(R.id.delete_module);
        // Delete mode reuses the instruction view with its own text.
        assertEquals("Select a module to delete from the room",
                ((TextView) hall.requireView().findViewById(R.id.tvEditInstruction)).getText().toString());
        check(hall, "Board 1");
        hall.requireView().findViewById(R.id.btnDelete).performClick();
        View confirm = dialog("DeleteBoardDialog");
        // "yes" is not the confirmation word, so deleting toasts "Please try again" and the board
        // stays; the page's delete button then reopens the dialog.
        type(confirm, R.id.delete_confirm, "yes");
        confirm.findViewById(R.id.dialog_room_delete).performClick();
        assertEquals("Please try again", latestToast());
        assertEquals(1, room("Hall").getBoards().size());

        hall.requireView().findViewById(R.id.btnDelete).performClick();
        confirm = dialog("DeleteBoardDialog");
        type(confirm, R.id.delete_confirm, "delete");
        confirm.findViewById(R.id.dialog_room_delete).performClick();
        idleFor(100);
        assertTrue(room("Hall").getBoards().isEmpty());
        assertTrue(cloudRoomList().get(0).getBoards().isEmpty());
        assertEquals("the other modules stay", 1, room("Hall").getRGBDevices().size());
        // find() returns null once no view on the page shows "Board 1".
        assertNull(find(hall.requireView(), "Board 1"));

        menu(R.id.delete_module);
        check(hall, "Smart rgb string  1");
        hall.requireView().findViewById(R.id.btnDelete).performClick();
        // The strip's confirmation uses its own dialog tag but the same word check.
        confirm = dialog("DeleteRgbdDialog");
        type(confirm, R.id.delete_confirm, "delete");
        confirm.findViewById(R.id.dialog_room_delete).performClick();
        idleFor(100);
        assertTrue(room("Hall").getRGBDevices().isEmpty());
        assertTrue(cloudRoomList().get(0).getRGBDevices().isEmpty());
        // Only the checked strip is removed; the IR blaster remains.
        assertEquals(1, room("Hall").getIRDevice().size());
    }
}
