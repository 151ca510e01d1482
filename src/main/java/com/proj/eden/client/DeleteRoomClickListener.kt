/*
 * Deletes the board or RGB device currently selected in a RoomInfoFragment, after the user types a
 * confirmation into a DeleteRoomDialog. The fragment's enabled_type picks the branch. On a
 * confirmed delete, the matching items are removed and the survivors renumbered. A
 * ModuleMoveEvent("Cancel") is then published, the room is saved through RealmController, all
 * rooms are pushed with FirebaseController, and the matching adapter is refreshed.
 */
package com.proj.eden.client

import android.view.View
import android.widget.Toast
import com.proj.eden.FirebaseController
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.dialog.DeleteRoomDialog
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.model.db.Board
import io.realm.RealmList

/**
 * Click listener that deletes the selected board or RGB device after the user confirms.
 *
 * @param fragment  The room info fragment
 * @param boardList The list of boards
 */
internal class DeleteRoomClickListener(private val fragment: RoomInfoFragment, private val boardList: RealmList<Board>) : View.OnClickListener {
    override fun onClick(view: View) {
        // The null check comes before equals. If enabled_type is neither "BOARD" nor "RGB", or
        // nothing is selected for that type, the click does nothing.
        if (fragment.enabled_type != null && fragment.enabled_type.equals("BOARD") && fragment.selectedBoard != null) {

            val mDialog = DeleteRoomDialog.newInstance()
            mDialog.setDeleteRoomListener(object : DeleteRoomDialog.OnDeleteListener {
                override fun onConfirm(confirm: String) {
                    // The comparison ignores case, so "Delete" or "DELETE" also confirm. Any other
                    // text only shows a toast and changes nothing.
                    if (confirm.equals("delete", ignoreCase = true)) {
                        // Removing through the iterator lets the list shrink while it is being
                        // walked. Every board with the selected board_id is removed, not just the
                        // first.
                        val boardIterator = boardList.iterator()
                        while (boardIterator.hasNext()) {
                            if (boardIterator.next().board_id.equals(fragment.selectedBoard!!.board_id)) {
                                boardIterator.remove()
                            }
                        }
                        // Names are rebuilt from position and earlier names are overwritten. For
                        // example, deleting the middle of "Board 1", "Board 2", "Board 3" leaves
                        // "Board 1" and "Board 2".
                        var i = 0
                        for (board in boardList) {
                            board.boardName = "Board " + ++i
                        }
                        // Assigned before saveRoom, so the room that is saved carries the edited
                        // board list.
                        fragment.roomInfo.boards = boardList
                        RxBus.publish(ModuleMoveEvent("Cancel"))
                        RealmController.getInstance().saveRoom(fragment.roomInfo)
                        // allRooms is read only after saveRoom has been called for this room.
                        FirebaseController().updateData(fragment.sharedPref.uniqueIdentifier, RealmController.getInstance().allRooms)
                        fragment.boardAdapter?.notifyDataSetChanged()
                    } else {
                        Toast.makeText(fragment.context, "Please try again", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            // The dialog cannot be dismissed by back or by touching outside it; it closes only
            // through its own controls.
            mDialog.setCancelable(false)
            val ft = fragment.requireActivity().supportFragmentManager
            if (ft != null) {
                mDialog.show(ft, "DeleteBoardDialog")
            }

        } else if (fragment.enabled_type != null && fragment.enabled_type.equals("RGB") && fragment.selectedRgbDevice != null) {

            val mDialog = DeleteRoomDialog.newInstance()
            mDialog.setDeleteRoomListener(object : DeleteRoomDialog.OnDeleteListener {
                override fun onConfirm(confirm: String) {
                    if (confirm.equals("delete", ignoreCase = true)) {
                        // RGB devices are edited in place on roomInfo.RGBDevices, so no list is
                        // assigned back before saving.
                        val boardIterator = fragment.roomInfo.RGBDevices.iterator()
                        while (boardIterator.hasNext()) {
                            if (boardIterator.next().id.equals(fragment.selectedRgbDevice!!.id)) {
                                boardIterator.remove()
                            }
                        }
                        var i = 0
                        for (rgbDevice in fragment.roomInfo.RGBDevices) {
                            // With the prefix's two spaces, the second remaining device becomes
                            // "Smart rgb string  2".
                            rgbDevice.name = "Smart rgb string  " + ++i
                        }
                        RxBus.publish(ModuleMoveEvent("Cancel"))
                        RealmController.getInstance().saveRoom(fragment.roomInfo)
                        FirebaseController().updateData(fragment.sharedPref.uniqueIdentifier, RealmController.getInstance().allRooms)
                        fragment.rgbAdapter?.notifyDataSetChanged()
                    } else {
                        Toast.makeText(fragment.context, "Please try again", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            mDialog.setCancelable(false)
            val ft = fragment.requireActivity().supportFragmentManager
            if (ft != null) {
                mDialog.show(ft, "DeleteRgbdDialog")
            }
        }
    }
}
