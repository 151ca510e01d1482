/*
 * Reads the timer record from a Firebase snapshot, passes its time and state as text to the
 * callback, and then marks the timer icon selected.
 */
package com.proj.eden.client

import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.proj.eden.R

internal class ScheduleTimerListener

    (private val firebaseCallback2: ScheduleDetailFragment.FirebaseCallback2, private val rootView: View) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing record neither calls the callback nor marks the icon.
        if (dataSnapshot.exists()) {
            val timeSnapshot = dataSnapshot.child("time")
            val time = timeSnapshot.value.toString()
            val stateSnapshot = dataSnapshot.child("state")
            val state = stateSnapshot.value.toString()

            // Missing children reach the callback as the text "null", because a null value is
            // turned into a string.
            firebaseCallback2.onCallback2(time, state)
            rootView.findViewById<AppCompatImageView>(R.id.schedule_timer).isSelected = true


        }
    }

    // A failed read is only logged, and the callback is not called.
    override fun onCancelled(databaseError: DatabaseError) {//retrieving data failed
        Log.d("error", databaseError.details)
    }
}
