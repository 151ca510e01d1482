/*
 * Handles the actions a RoomInfoFragment's RGB device list reports. A tap opens the RGB controller
 * screen for that device. Move and delete write the selection into the fragment's shared fields
 * and reveal the matching button. The room-selection click listener later reads those fields when
 * it moves the device. Renaming opens a dialog whose callback saves the room, uploads every room
 * to Firebase, refreshes whichever adapters exist and publishes a SwitchEditEvent.
 */
package com.proj.eden.client

import android.util.Log
import android.view.View
import com.google.android.material.button.MaterialButton
import com.proj.eden.FirebaseController
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.rgbcontroller.RgbControllerActivity
import com.proj.eden.dialog.EditRgbSwitchDialog
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.model.db.RgbDevice

class RoomInfoRgbDeviceListener(
    private val fragment: RoomInfoFragment,
    private val rootView: View
) :
    RoomInfoFragment.OnRgbDeviceClickListener {

    override fun onRgbItemClick(rgbDevice: RgbDevice) {
        Log.e("TAG", "onRgbItemClick: " + rgbDevice.deviceId)
        MainActivity.notify_check = true
        // context!! throws if the fragment is no longer attached when the item is tapped.
        RgbControllerActivity.start(fragment.context!!, rgbDevice)
    }

    override fun onRgbMove(rgbDevice: RgbDevice?, isSelected: Boolean) {
        fragment.enabled_type = "RGB"
        // The select-room click listener checks the board branch before the RGB branch, so
        // clearing isBoardSelected here keeps a stale board selection from being moved instead of
        // this device.
        fragment.isBoardSelected = false
        fragment.isRgbSelected = isSelected
        // A null device leaves the earlier selectedRgbDevice in place, so the move acts on the
        // last device that was passed in.
        if (rgbDevice != null) {
            fragment.selectedRgbDevice = rgbDevice
        }
        rootView.findViewById<MaterialButton>(R.id.btnMoveModule).visibility = View.VISIBLE
    }

    override fun onEditSwitchName(rgbDevice: RgbDevice) {
        val realmController = RealmController.getInstance()
        realmController.allRooms

        val dialog = EditRgbSwitchDialog.newInstance()
        // The callback runs only when the dialog reports a name; the dialog itself does not change
        // any data.
        dialog.setEditSwitchListener(object : RoomInfoFragment.OnEditSwitchListener {
            override fun onName(name: String) {
                // The loop does not stop at a match, so each entry whose deviceId matches repeats
                // the save, upload, refresh and event.
                for (device in fragment.roomInfo.RGBDevices) {
                    if (rgbDevice.deviceId.contentEquals(device.deviceId)) {
                        rgbDevice.name = name
                        // The whole current room is saved to persist the name, then the complete
                        // room list is sent to Firebase under the user's unique identifier.
                        RealmController.getInstance().saveRoom(fragment.roomInfo)
                        FirebaseController().updateData(
                            fragment.sharedPref.uniqueIdentifier,
                            RealmController.getInstance().allRooms
                        )
                        // boardAdapter and rgbAdapter may be null when their lists were never
                        // built, so each is refreshed only if present.
                        if (fragment.boardAdapter != null) {
                            fragment.boardAdapter!!.notifyDataSetChanged()
                            Log.e("TAG", "setUserVisibleHint: board notified ")
                        }
                        if (fragment.rgbAdapter != null) {
                            fragment.rgbAdapter!!.notifyDataSetChanged()
                            Log.e("TAG", "setUserVisibleHint: rgbNotified notified ")
                        }
                        // irAdapter is set only in rooms with IR remotes; reading it unset throws.
                        if (runCatching { fragment.irAdapter }.isSuccess) {
                            Log.e("TAG", "setUserVisibleHint: irNotified notified ")
                            fragment.irAdapter!!.notifyDataSetChanged()
                        }
                        // Published after the data is saved and the lists are refreshed, once per
                        // matching device.
                        RxBus.publish(SwitchEditEvent("Cancel"))
                    }
                }
            }

        })
        // A non-cancelable dialog cannot be closed by back press or an outside touch, only by its
        // own controls.
        dialog.isCancelable = false
        // Without an attached activity there is no fragment manager, and the dialog is silently
        // not shown.
        if (fragment.activity != null) {
            val fragmentManager = fragment.activity!!.supportFragmentManager
            if (fragmentManager != null)
                dialog.show(fragmentManager, "EditSwitchDialog")
        }
    }

    override fun onModuleDelete(rgbDevice: RgbDevice?, isSelected: Boolean) {
        // Delete mode hides the move button and shows the delete button. Unlike onRgbMove,
        // isBoardSelected is left unchanged here.
        fragment.enabled_type = "RGB"
        rootView.findViewById<MaterialButton>(R.id.btnMoveModule).visibility = View.GONE
        rootView.findViewById<MaterialButton>(R.id.btnDelete).visibility = View.VISIBLE
        fragment.isRgbSelected = isSelected
        if (rgbDevice != null) {
            fragment.selectedRgbDevice = rgbDevice
        }
    }
}
