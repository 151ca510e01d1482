package com.proj.eden.login

import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.proj.eden.RealmController

/**
 * Restores the rooms stored under <uniqueIdentifier>/info. Each change replaces the local room
 * data wholesale: it is cleared first, then the snapshot's JSON is saved.
 */
class InfoValueListener(private val uniqueIdentifier: String) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            Log.d("homeid3 :", uniqueIdentifier)
            RealmController.getInstance().clearUserData()
            RealmController.getInstance().saveAllRoom(p0.value.toString())
        }
    }

    override fun onCancelled(p0: DatabaseError) {
    }
}
