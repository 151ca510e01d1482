/*
 * Handles a room screen's actions on IR remotes: opening a remote screen, moving an IR device to
 * another room, and renaming a remote. A move or a rename edits the fragment's roomInfo in place,
 * saves the touched rooms through RealmController, pushes every stored room to FirebaseController
 * under the user's unique identifier, and announces the change on RxBus. A move takes two dialogs
 * in order, a room picker and then a confirmation. A rename takes one edit dialog. The work runs
 * inside the listener callbacks handed to those dialogs, and each dialog is shown only while the
 * fragment still has an activity.
 */
package com.proj.eden.client

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.proj.eden.App
import com.proj.eden.FirebaseController
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.client.RoomInfoFragment.OnEditSwitchListener
import com.proj.eden.client.RoomInfoFragment.OnIrDeviceClickListener
import com.proj.eden.client.RoomInfoFragment.OnMoveConfirmationListener
import com.proj.eden.client.RoomInfoFragment.OnRoomSelectedListener
import com.proj.eden.client.roominfoadapter.SelectRoomAdapter
import com.proj.eden.dialog.EditIRSwitchDialog
import com.proj.eden.dialog.MoveModuleConfirmationDialog
import com.proj.eden.dialog.SelectRoomDialog
import com.proj.eden.events.ModuleMoveEvent
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.model.IrDeviceModel
import com.proj.eden.model.db.Room
import com.proj.eden.service.AwsIRServiceClass
import java.util.Random

/**
 * The callbacks read roomInfo, sharedPref, the adapters and the activity from this fragment when
 * they run, not when the listener is built.
 */
class RoomInfoDeviceClickListener(val fragment: RoomInfoFragment): OnIrDeviceClickListener{


    /**
     * Picks a remote screen from remote.type and remote.brand; in offline mode nothing opens and
     * only a toast is shown.
     */
    override fun onItemClick(deviceModel: IrDeviceModel) {
        val remote = deviceModel.remote
        if(App.offline_mode){
            Toast.makeText(fragment.activity,"Not Supported in Offline Mode", Toast.LENGTH_SHORT).show()
        }else{
            // Set before the type checks, so it stays true even when no branch below matches.
            MainActivity.remote_check = true

            try {
                // contentEquals is case-sensitive, so "TV" or "mi" take no MI branch; a tv with
                // brand "Samsung" falls to the next branch and opens RemoteTvActivity.
                if (remote.type.contentEquals("tv") && remote.brand.contentEquals("MI")) {
                    AwsIRServiceClass.start(fragment.requireContext())
                    val intent =
                        Intent(fragment.context, MiRemoteActivity::class.java)
                    intent.putExtra("device_name", remote.appliance_name)
                    fragment!!.startActivity(intent)
                } else if (remote.type.contentEquals("tv") || remote.type.contentEquals(
                        "settopbox"
                    )
                ) {
                    // Any other tv, or a settopbox, reaches this branch; type is passed along
                    // because both kinds open RemoteTvActivity.
                    AwsIRServiceClass.start(fragment.requireContext())
                    val intent =
                        Intent(fragment.context, RemoteTvActivity::class.java)
                    intent.putExtra("room_name", deviceModel.roomIR.roomIRName)
                    intent.putExtra("device_name", remote.appliance_name)
                    intent.putExtra("id", remote.code)
                    intent.putExtra("type", remote.type)
                    fragment!!.startActivity(intent)
                } else if (remote.type.contentEquals("musicsystem")) {
                    AwsIRServiceClass.start(fragment.requireContext())
                    val intent = Intent(
                        fragment.context,
                        MusicSystemRemoteActivity::class.java
                    )
                    intent.putExtra("room_name", deviceModel.roomIR.roomIRName)
                    intent.putExtra("device_name", remote.appliance_name)
                    intent.putExtra("id", remote.code)
                    fragment!!.startActivity(intent)
                } else if (remote.type.contentEquals("ac")) {
                    // Unlike the tv branch, the ac extras carry no type.
                    AwsIRServiceClass.start(fragment.requireContext())
                    val intent =
                        Intent(fragment.context, RemoteAcActivity::class.java)
                    intent.putExtra("room_name", deviceModel.roomIR.roomIRName)
                    intent.putExtra("device_name", remote.appliance_name)
                    intent.putExtra("id", remote.code)


                    fragment!!.startActivity(intent)
                }


                // Runs for every type, so an unknown type still shows "Loading ... Remote"
                // although no screen opened.
                Toast.makeText(
                    fragment.activity,
                    "Loading " + remote.appliance_name + " Remote",
                    Toast.LENGTH_SHORT
                )
                    .show()

            } catch (e: Exception) {
                // Any exception, such as requireContext failing once the fragment is detached, is
                // only printed; if it is thrown before the toast, the toast is skipped.
                e.printStackTrace();
            }

        }

    }

    /**
     * Shows a room picker; picking a room opens a confirmation, and confirming moves
     * deviceModel.roomIR from the fragment's room into the picked one.
     */
    override fun onDeviceMove(deviceModel: IrDeviceModel) {
        val dialog = SelectRoomDialog.newInstance()
        val realm = RealmController.getInstance()
        // The room list is read once, when the picker opens, and is not refreshed while it stays
        // up.
        val roomList = realm.allRooms

        val onRoomClickListener = object : OnRoomSelectedListener {
            override fun onRoomSelected(selectedRoom: Room) {

                // The picker closes before the confirmation is built, so only one dialog is up at
                // a time.
                dialog.dismiss()
                val moveConfirmationDialog =
                    MoveModuleConfirmationDialog.newInstance(selectedRoom.roomName)
                moveConfirmationDialog.setMoveListener(object : OnMoveConfirmationListener {
                    override fun onConfirm() {

                        // Picking the current room only shows a toast; rooms are matched by id,
                        // not by object.
                        if (selectedRoom.id.equals(fragment!!.roomInfo!!.id)) {
                            Toast.makeText(
                                fragment!!.context!!,
                                "You can not move module in same room",
                                Toast.LENGTH_SHORT
                            ).show()

                        } else {

                            val realm = RealmController.getInstance()
                            val realmRoomList = realm.allRooms
                            // The move writes into the room from this freshly read list whose id
                            // matches, not into selectedRoom itself.
                            for (i in realmRoomList) {
                                if (i.id.equals(selectedRoom.id)) {
                                    Log.e(
                                        "TAG",
                                        "onRoomSelected: " + fragment!!.roomInfo!!.IRDevice.size
                                    )
                                    var exist = false
                                    // exist records whether the IR device is still in the current
                                    // room; if it is not, the move stops with a toast and nothing
                                    // is saved.
                                    for (k in fragment!!.roomInfo!!.IRDevice) {

                                        Log.e("TAG", "onRoomSelected: old id is " + k.id + " and selected id is " + k.id + " ")
                                        if (k!!.id.equals(deviceModel!!.roomIR!!.id)) {
                                            exist = true

                                        }
                                    }
                                    if (exist) {
                                        // Takes the lowest BlasterN name not already used in the
                                        // target room.
                                        var n = 0
                                        // For example, with Blaster0 and Blaster1 already in the
                                        // target room the loop ends at n = 2 and the device is
                                        // renamed Blaster2.
                                        while (i.IRDevice.any { it?.roomIRName == "Blaster" + n }) n++
                                        deviceModel!!.roomIR.roomIRName = "Blaster" + n
                                        // The device is added to the target before it is removed
                                        // below, so the same object sits in both rooms until the
                                        // iterator pass finishes.
                                        i.IRDevice.add(deviceModel.roomIR)

                                        // Removing through the iterator avoids
                                        // ConcurrentModificationException; every entry carrying
                                        // the moved id is dropped.
                                        val iterator = fragment.roomInfo.IRDevice.iterator()
                                        while (iterator.hasNext()) {
                                            val next = iterator.next()
                                            if (next.id.equals(deviceModel!!.roomIR!!.id)) {
                                                iterator.remove()
                                            }
                                        }

                                        // The source room is saved first, then the target, and
                                        // only after both are saved is the full room list pushed
                                        // to Firebase.
                                        realm.saveRoom(fragment.roomInfo)
                                        realm.saveRoom(i)

                                        val firebaseController = FirebaseController();
                                        firebaseController.updateData(
                                            fragment!!.sharedPref!!.uniqueIdentifier,
                                            realm.allRooms
                                        );
                                        Log.d("Firebase", "data updated")
                                        // The event tells RxBus listeners the move is done;
                                        // MainActivity also reloads its data, but only when it
                                        // hosts this fragment.
                                        RxBus.publish(ModuleMoveEvent("Cancel"))
                                        if(fragment!!.activity is MainActivity){
                                            (fragment!!.activity as MainActivity).updateData()
                                        }
                                    } else {
                                        Toast.makeText(
                                            fragment!!.context,
                                            "Something went wrong please try again",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    }

                    override fun onCancel() {

                    }

                });

                // The confirmation can be dismissed, while the picker below cannot.
                moveConfirmationDialog.setCancelable(true)
                // With no activity attached, the confirmation is never shown and the move cannot
                // finish.
                if (fragment!!.activity != null) {
                    val fragmentManager = fragment!!.activity!!.supportFragmentManager
                    if (fragmentManager != null) {
                        moveConfirmationDialog.show(fragmentManager, "MoveConfirmationDialog")
                    }
                }

            }
        }

        val childAdapter = SelectRoomAdapter(roomList, onRoomClickListener)
        dialog.setAdapter(childAdapter);
        dialog.setCancelable(false)
        if (fragment!!.activity != null) {
            val fragmentManager = fragment!!.activity!!.supportFragmentManager
            if (fragmentManager != null) {
                dialog.show(fragmentManager, "SelectRoomDialog")
            }
        }


    }

    /**
     * Renames the remote tapped (its own id; selectedDeviceUId is its blaster's, shared by every
     * remote on it), inside the blaster whose id matches deviceModel.roomIR.
     */
    override fun OnEditSwitch(deviceModel: IrDeviceModel, selectedDeviceUId: String) {

        // The dialog only collects a name; the rename itself happens in onName below.
        val dialog = EditIRSwitchDialog.newInstance()

        val editSwitchListener = object : OnEditSwitchListener {
            // Finds the IR device by deviceModel.roomIR.id in the fragment's room, then the remote
            // by its own id, and sets appliance_name; with no match nothing changes and no event
            // is published.
            override fun onName(name: String) {

                for (i in fragment!!.roomInfo.IRDevice) {

                    if (i!!.id.equals(deviceModel!!.roomIR!!.id)) {
                        for (k in i.remotes) {

                            if (k!!.id.equals(deviceModel.remote.id)) {
                                k.appliance_name = name
                                // Only the fragment's room is saved locally, yet every stored room
                                // is pushed to Firebase.
                                RealmController.getInstance()
                                    .saveRoom(fragment!!.roomInfo)

                                val firebaseController = FirebaseController();
                                firebaseController.updateData(
                                    fragment!!.sharedPref!!.uniqueIdentifier,
                                    RealmController.getInstance().allRooms
                                );

                                // Each adapter is refreshed only when reading it through
                                // isInitialized does not throw, so a screen whose adapter was
                                // never set is skipped.
                                if (isInitialized { fragment!!.boardAdapter }) {
                                    fragment!!.boardAdapter!!.notifyDataSetChanged()
                                    Log.e("TAG", "setUserVisibleHint: board notified ")
                                }
                                if (isInitialized { fragment!!.rgbAdapter }) {
                                    fragment!!.rgbAdapter!!.notifyDataSetChanged()
                                    Log.e("TAG", "setUserVisibleHint: rgbNotified notified ")
                                }
                                if (isInitialized { fragment!!.irAdapter }) {
                                    Log.e("TAG", "setUserVisibleHint: irNotified notified ")
                                    fragment!!.irAdapter!!.notifyDataSetChanged()
                                }
                                // Published once for each remote whose id matches.
                                RxBus.publish(SwitchEditEvent("Cancel"))

                            }
                        }
                    }
                }



            }
        }

        // The listener is attached before show, so it is in place for the first callback.
        dialog.setEditSwitchListener(editSwitchListener)

        // The dialog cannot be dismissed by tapping outside or pressing back.
        dialog.setCancelable(false)
        if (fragment!!.activity != null) {
            val fragmentManager = fragment!!.activity!!.supportFragmentManager
            if (fragmentManager != null) {
                dialog.show(fragmentManager, "EditSwitchDialog")
            }
        }


    }

    // The adapters are lateinit; reading one before it is set throws instead of returning null
    private fun isInitialized(read: () -> Any?): Boolean {
        // Only UninitializedPropertyAccessException is caught; any other exception from read
        // escapes, and a read that returns null still counts as initialized.
        return try {
            read()
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
    }
}
