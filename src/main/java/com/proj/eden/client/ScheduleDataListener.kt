/*
 * Reads one schedule record from a Firebase snapshot, flattens its fields into a string map keyed
 * by the pin id plus a short suffix, and passes the map to the callback. Which fields are read
 * depends on the stored flags: date schedules add one or two dates, other schedules add the day of
 * the week, and an end check adds the end time and state. After the callback, the schedule card is
 * marked selected and recolored.
 */
package com.proj.eden.client

import android.util.Log
import android.view.View
import androidx.cardview.widget.CardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.proj.eden.R

/**
 * The pin id is used only as a key prefix, so the consumer must build its lookups with the same
 * pin id.
 */
internal class ScheduleDataListener (private val pinid : String, private val firebaseCallback: ScheduleDetailFragment.FirebaseCallback?, private val rootView: View) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing record does nothing: the callback is not called and the card stays unselected.
        if (dataSnapshot.exists()) {

            // The map always holds the extra entry "1" to "x" alongside the schedule fields.
            val valueMap = hashMapOf<String, String>("1" to "x")
            //feed from firebase: start load
            val startStateSnapshot = dataSnapshot.child("start_state")
            // A missing child has a null value, which toString turns into the text "null", so
            // every key gets a non-null string.
            val startState = startStateSnapshot.value.toString()
            val startTimeSnapshot = dataSnapshot.child("start_time")
            val startTime = startTimeSnapshot.value.toString()
            val endCheckSnapshot = dataSnapshot.child("end_check")
            val endCheck = endCheckSnapshot.value.toString()
            val dateScheduleSnapshot = dataSnapshot.child("date_schedule")
            val dateSchedule = dateScheduleSnapshot.value.toString()


            // keys are the pin id followed by a short field suffix
            valueMap.put(pinid + "ss", startState)
            valueMap.put(pinid + "st", startTime)
            valueMap.put(pinid + "ec", endCheck)
            valueMap.put(pinid + "ds", dateSchedule)


            // Flags are compared as text, so only a stored boolean true or the string "true"
            // selects this branch; e.g. pin "p1" with two_days false gives keys p1ss, p1st, p1ec,
            // p1ds, p1tds and p1od.
            if (dateSchedule == "true") {
                val twoDaysSnapshot = dataSnapshot.child("two_days")
                val twoDays = twoDaysSnapshot.value.toString()
                valueMap.put(pinid + "tds", twoDays)


                if (twoDays == "true") {
                    //need to feed two date
                    val oneDateSnapshot = dataSnapshot.child("one_date")
                    val oneDate = oneDateSnapshot.value.toString()
                    val twoDateSnapshot = dataSnapshot.child("two_date")
                    val twoDate = twoDateSnapshot.value.toString()

                    valueMap.put(pinid + "od", oneDate)
                    valueMap.put(pinid + "td", twoDate)
                    Log.d("one_date", oneDate)
                    Log.d("two_date", twoDate)


                } else {
                    //need to feed only one date

                    val oneDateSnapshot = dataSnapshot.child("one_date")
                    val oneDate = oneDateSnapshot.value.toString()
                    valueMap.put(pinid + "od", oneDate)
                    Log.d("one_date", oneDate)
                }
            } else {
                //need to feed day of the week
                val dowSnapshot = dataSnapshot.child("dow")
                val dow = dowSnapshot.value.toString()

                valueMap.put(pinid + "dow", dow)
            }







            // End fields are added after the date branch, so their keys exist only when end_check
            // reads "true".
            if (endCheck == "true") {
                val endTimeSnapshot = dataSnapshot.child("end_time")
                val endTime = endTimeSnapshot.value.toString()
                val endStateSnapshot = dataSnapshot.child("end_state")
                val endState = endStateSnapshot.value.toString()

                valueMap.put(pinid + "et", endTime)
                valueMap.put(pinid + "es", endState)
            }

            // With a null callback nothing is delivered, but the card below is still selected and
            // recolored.
            firebaseCallback?.onCallback(valueMap)


            rootView.findViewById<CardView>(R.id.schedule_card_view).isSelected = true
            rootView.findViewById<CardView>(R.id.schedule_card_view).setCardBackgroundColor(rootView.resources.getColor(R.color.dark_selected))


        }


    }

    /**
     * A failed read is only logged, so the callback never runs and the card is left unchanged.
     */
    override fun onCancelled(databaseError: DatabaseError) {//retrieving data failed
        Log.d("error", databaseError.details)

    }
}
