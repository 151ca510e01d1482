/*
 * Moves the fragment's selected board or RGB device from its current room into another room the
 * user picks. A click checks the selection flags, board first, and shows a SelectRoomDialog
 * listing every room. Picking a room shows a MoveModuleConfirmationDialog. On confirm, the item is
 * appended to the target room, removed from the source, and the remaining items are renumbered.
 * Both rooms are then saved, all rooms are uploaded to Firebase, a ModuleMoveEvent is published
 * and MainActivity is asked to refresh. Both branches follow the same steps on different lists.
 */
package com.proj.eden.client

import android.util.Log
import android.view.View
import android.widget.Toast
import com.proj.eden.FirebaseController
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.dialog.MoveModuleConfirmationDialog
import com.proj.eden.dialog.SelectRoomDialog
import com.proj.eden.client.roominfoadapter.SelectRoomAdapter
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.model.db.Board
import com.proj.eden.model.db.RgbDevice
import com.proj.eden.model.db.Room

class RoomInfoSelectRoomClickListener(private val fragment: RoomInfoFragment) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // The board branch wins when both flags are set. With neither flag set, or with no
        // selected item, the click does nothing.
        if (fragment.isBoardSelected && fragment.selectedBoard != null) {

            val dialog: SelectRoomDialog = SelectRoomDialog.newInstance()
            val realmController: RealmController = RealmController.getInstance()
            // The list includes the current room, so the user can pick it. That case is rejected
            // only after confirmation, in onConfirm.
            val allRooms = realmController.allRooms
            val listener: RoomInfoFragment.OnRoomSelectedListener = object : RoomInfoFragment.OnRoomSelectedListener {
                override fun onRoomSelected(selectedRoom: Room) {
                    // The picker closes before the confirmation opens, and onCancel is empty, so
                    // cancelling the confirmation does not bring the list back.
                    dialog.dismiss()
                    val confirmationDialog: MoveModuleConfirmationDialog =
                        MoveModuleConfirmationDialog.newInstance(selectedRoom.roomName)
                    confirmationDialog.setMoveListener(object : RoomInfoFragment.OnMoveConfirmationListener {
                        override fun onConfirm() {
                            // Rooms are compared by id. Picking the room the board already sits in
                            // shows a toast and changes nothing.
                            if (selectedRoom.id == fragment.roomInfo.id) {
                                Toast.makeText(
                                    fragment.context!!,
                                    "You can not move module in same room",
                                    Toast.LENGTH_SHORT
                                ).show();
                            } else {
                                val realmController: RealmController =
                                    RealmController.getInstance()
                                // The target is looked up again in a fresh allRooms read. This
                                // looked-up instance, not selectedRoom, receives the board and is
                                // saved.
                                val rooms = realmController.allRooms
                                // If no room has selectedRoom's id, the confirm does nothing and
                                // shows no message.
                                for (room in rooms) {
                                    if (room.id == selectedRoom.id) {
                                        Log.e(
                                            "TAG",
                                            "onRoomSelected: " + fragment.roomInfo.boards.size
                                        )
                                        // flag records whether the selected board is still listed
                                        // in the current room. This guards against a selection
                                        // left over from an earlier move.
                                        var flag = false
                                        for (modules in fragment.roomInfo.boards) {
                                            Log.e(
                                                "TAG",
                                                "onRoomSelected: old id is " + modules.board_id + " and selected id is " + fragment.selectedBoard!!.board_id + " "
                                            )
                                            if (modules.board_id == fragment.selectedBoard!!.board_id) {
                                                flag = true
                                            }
                                        }
                                        if (flag) {
                                            // The moved board is named after its new position in
                                            // the target. For example, a target that already holds
                                            // 2 boards gives "BOARD 3".
                                            fragment.selectedBoard!!.boardName =
                                                "BOARD " + (room.boards.size + 1)
                                            // The board is added to the target before it is
                                            // removed from the source. Removal then drops every
                                            // source entry with the same board_id.
                                            room.boards.add(fragment.selectedBoard)
                                            val iterator =
                                                fragment.roomInfo.boards.iterator()
                                            // iterator.remove allows entries to be dropped while
                                            // walking the list without a concurrent-modification
                                            // error.
                                            while (iterator.hasNext()) {
                                                val board: Board = iterator.next()
                                                if (board.board_id == fragment.selectedBoard!!.board_id) {
                                                    iterator.remove()
                                                }
                                            }
                                            // Remaining boards are renamed from 1 in list order.
                                            // Moving the second of three boards leaves the other
                                            // two named "Board 1" and "Board 2", whatever they
                                            // were called before.
                                            var i = 0
                                            for (board in fragment.roomInfo.boards) {
                                                i = i + 1
                                                board.boardName = "Board $i"
                                            }
                                            // Both rooms are saved before allRooms is read again
                                            // for the upload, and the upload sends every room, not
                                            // just the two that changed.
                                            RealmController.getInstance()
                                                .saveRoom(fragment.roomInfo)
                                            RealmController.getInstance().saveRoom(room)
                                            FirebaseController().updateData(
                                                fragment.sharedPref.uniqueIdentifier,
                                                RealmController.getInstance().allRooms
                                            )
                                            Log.d(
                                                "Firebase",
                                                "data updated"
                                            )
                                            // The event is published only after saving and
                                            // uploading. The activity refresh runs only when the
                                            // host is a MainActivity.
                                            RxBus.publish(ModuleMoveEvent("Cancel"))
                                            if (fragment.activity is MainActivity) {
                                                (fragment.activity as MainActivity).updateData()

                                            }
                                        } else {
                                            // Reached when the selected board's id is not in the
                                            // current room's list. Neither room is saved and
                                            // nothing is uploaded.
                                            Toast.makeText(
                                                fragment.context,
                                                "Something went wrong please try again",
                                                Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                    }
                                }
                            }
                        }

                        // Cancelling leaves both rooms and the fragment's selection untouched.
                        override fun onCancel() {
                        }

                    })
                    // Cancelable, so back press or an outside touch dismisses the confirmation
                    // with no change.
                    confirmationDialog.isCancelable = true
                    if (fragment.activity != null) {
                        val fragmentManager = fragment.activity!!.supportFragmentManager
                        if (fragmentManager != null)
                            confirmationDialog.show(
                                fragmentManager,
                                "MoveConfirmationDialog"
                            )
                    }
                }
            }
            // The adapter receives the listener, so choosing a room row calls onRoomSelected
            // above.
            dialog.setAdapter(SelectRoomAdapter(allRooms, listener))
            // In the board branch the room picker is cancelable, so dismissing it ends the move
            // with nothing changed.
            dialog.isCancelable = true
            // With no attached activity there is no fragment manager, so the picker is not shown
            // and the click has no effect.
            if (fragment.activity != null) {
                val fragmentManager = fragment.activity!!.supportFragmentManager
                if (fragmentManager != null) dialog.show(fragmentManager, "SelectRoomDialog")
            }
        } else if (fragment.isRgbSelected && fragment.selectedRgbDevice != null) {
            val dialog: SelectRoomDialog = SelectRoomDialog.newInstance()
            val realmController: RealmController = RealmController.getInstance()
            val allRooms = realmController.allRooms
            val listener: RoomInfoFragment.OnRoomSelectedListener = object : RoomInfoFragment.OnRoomSelectedListener {
                override fun onRoomSelected(selectedRoom: Room) {
                    dialog.dismiss()
                    val confirmationDialog: MoveModuleConfirmationDialog =
                        MoveModuleConfirmationDialog.newInstance(selectedRoom.roomName)
                    confirmationDialog.setMoveListener(object : RoomInfoFragment.OnMoveConfirmationListener {
                        override fun onConfirm() {
                            // Same-room check as in the board branch: a toast is shown and no data
                            // changes.
                            if (selectedRoom.id == fragment.roomInfo.id) {
                                Toast.makeText(
                                    fragment.context!!,
                                    "You can not move module in same room",
                                    Toast.LENGTH_SHORT
                                ).show();
                            } else {
                                val realmController: RealmController =
                                    RealmController.getInstance()
                                // As in the board branch, the target comes from a fresh allRooms
                                // read, and that instance is the one changed and saved.
                                val rooms = realmController.allRooms
                                for (room in rooms) {
                                    if (room.id == selectedRoom.id) {
                                        Log.e(
                                            "TAG",
                                            "onRoomSelected: " + fragment.roomInfo.RGBDevices.size
                                        )
                                        // flag confirms that the selected device is still listed
                                        // in the current room before anything is moved.
                                        var flag = false
                                        for (rgbDevices in fragment.roomInfo.RGBDevices) {
                                            Log.e(
                                                "TAG",
                                                "onRoomSelected: old id is " + rgbDevices.id + " and selected id is " + fragment.selectedRgbDevice!!.id + " "
                                            )
                                            if (rgbDevices.id == fragment.selectedRgbDevice!!.id) {
                                                flag = true
                                            }
                                        }
                                        if (flag) {
                                            // The number comes from selectedRoom's device count,
                                            // not the looked-up room's count. For example, with 1
                                            // device there, the moved device becomes "Smart rgb
                                            // string 2".
                                            fragment.selectedRgbDevice!!.name =
                                                "Smart rgb string " + (selectedRoom.RGBDevices.size + 1)
                                            // The device is appended to the target first. The
                                            // iterator below then removes every source entry with
                                            // the same id.
                                            room.RGBDevices.add(fragment.selectedRgbDevice)
                                            val iterator =
                                                fragment.roomInfo.RGBDevices.iterator()
                                            while (iterator.hasNext()) {
                                                val rgbDevices: RgbDevice = iterator.next()
                                                if (rgbDevices.id == fragment.selectedRgbDevice!!.id) {
                                                    iterator.remove()
                                                }
                                            }
                                            // Remaining devices are renamed in list order as
                                            // "Smart rgb string  1", "Smart rgb string  2" and so
                                            // on, with two spaces before the number.
                                            var i = 0
                                            for (device in fragment.roomInfo.RGBDevices) {
                                                i = i + 1
                                                device.name = "Smart rgb string  $i"
                                            }
                                            // The source room is saved before the target room.
                                            // Then every room is uploaded under the user's unique
                                            // identifier.
                                            RealmController.getInstance()
                                                .saveRoom(fragment.roomInfo)
                                            RealmController.getInstance().saveRoom(room)
                                            FirebaseController().updateData(
                                                fragment.sharedPref.uniqueIdentifier,
                                                RealmController.getInstance().allRooms
                                            )
                                            Log.d(
                                                "Firebase",
                                                "data updated"
                                            )
                                            // The ModuleMoveEvent is published after persistence,
                                            // followed by the MainActivity refresh when that
                                            // activity hosts the fragment.
                                            RxBus.publish(ModuleMoveEvent("Cancel"))
                                            if (fragment.activity is MainActivity) {
                                                (fragment.activity as MainActivity).updateData()

                                            }
                                        } else {
                                            // Shown when the selected device's id is no longer in
                                            // this room. No room is saved.
                                            Toast.makeText(
                                                fragment.context,
                                                "Something went wrong please try again",
                                                Toast.LENGTH_SHORT
                                            ).show();

                                        }
                                    }
                                }
                            }
                        }

                        override fun onCancel() {}
                    })

                    // The confirmation stays cancelable, and dismissing it leaves all data as it
                    // was.
                    confirmationDialog.isCancelable = true

                    if (fragment.activity != null) {
                        val fragmentManager = fragment.activity!!.supportFragmentManager
                        if (fragmentManager != null)
                            confirmationDialog.show(
                                fragmentManager,
                                "MoveConfirmationDialog"
                            )
                    }
                }
            }
            // allRooms is asserted non-null here, so a null room list throws before the picker
            // opens.
            dialog.setAdapter(
                SelectRoomAdapter(
                    (allRooms)!!,
                    (listener)
                )
            )
            // Unlike the board branch, this picker cannot be dismissed by back press or an outside
            // touch. It closes only when a room is picked or through its own controls.
            dialog.isCancelable = false
            // Without an attached activity the picker is not shown, and the click ends with
            // nothing changed.
            if (fragment.activity != null) {
                val fragmentManager = fragment.activity!!.supportFragmentManager
                if (fragmentManager != null) dialog.show(fragmentManager, "SelectRoomDialog")
            }
        }
    }
}
