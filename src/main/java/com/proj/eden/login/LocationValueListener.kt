package com.proj.eden.login

import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.proj.eden.helper.SharedPrefs

/**
 * Stores the time zone location kept under <uniqueIdentifier>/location. An absent node falls back
 * to "Asia/Kolkata", so the stored location is always set once the listener fires.
 */
class LocationValueListener(private val prefs: SharedPrefs) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        if (p0.exists()) {
            Log.d("location fetched", p0.value.toString())
            prefs.putLocation(p0.value.toString())
        } else {
            prefs.putLocation("Asia/Kolkata")
        }
    }

    override fun onCancelled(p0: DatabaseError) {
    }
}
