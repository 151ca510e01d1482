package com.proj.eden.login

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.proj.eden.RealmController

/**
 * Restores the camera rooms stored under <uniqueIdentifier>/camerainfo, clearing the local camera
 * data before saving the snapshot.
 */
class CameraInfoValueListener(private val uniqueIdentifier: String) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            RealmController.getInstance().clearCameraUserData()
            RealmController.getInstance().saveAllCameraRoom(p0.value.toString())
        }
    }

    override fun onCancelled(p0: DatabaseError) {
    }
}
