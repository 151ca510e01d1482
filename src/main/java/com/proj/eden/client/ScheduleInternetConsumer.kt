/*
 * Receives the connectivity result and, when online, starts the schedule deletion. It hides the
 * info dialog, shows the progress dialog and starts CloudWatchEventDeletionService with names
 * built from the device uid, pin id and states. Next it stores a new RxBus listener for
 * ScheduleDeleteSubs in the fragment's scheduledispose and adds it to compositeDisposable. Five
 * seconds later a DeleteResponseRunnable reports failure unless deleterespond is true, then
 * disposes that listener.
 */
package com.proj.eden.client

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.proj.eden.RxBus
import com.proj.eden.service.schedule.CloudWatchEventDeletionService
import com.proj.eden.service.schedule.ScheduleDeleteSubs

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class ScheduleInternetConsumer(val parent: DeleteClickListener) : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        Log.d("scheduleinternet->", t.toString())
        if (t) {

            parent.dialog.hide()
            parent.parent.pd?.show()
            // A start state holding the text "null" leaves nothing to name, so no service starts
            // and the user is asked to reload. The reply listener and the five-second check below
            // are still set up in both branches.
            if (!parent.parent.startState.element!!.contentEquals("null")) {
                val cwdeletenow =
                    Intent(
                        parent.parent.fragment.activity!!,
                        CloudWatchEventDeletionService::class.java
                    )
                // Example: device uid "D1", pin id "5" and start state "1" give start_name "D151",
                // while schedule_name is "D15".
                cwdeletenow.putExtra(
                    "start_name",
                    "${parent.parent.device.deviceUid}${parent.parent.pinid.element as String}${parent.parent.startState.element as String}"
                )
                cwdeletenow.putExtra("end_check", parent.parent.endCheck.element)
                cwdeletenow.putExtra("home_id", parent.parent.homeId)
                cwdeletenow.putExtra(
                    "date_schedule",
                    parent.parent.dateSchedule.element as String
                )
                cwdeletenow.putExtra(
                    "schedule_name",
                    "${parent.parent.device.deviceUid}${parent.parent.pinid.element as String}"
                )
                // end_name is sent only when the schedule has an end part.
                if (parent.parent.endCheck.element!!.contentEquals("true")) {
                    cwdeletenow.putExtra(
                        "end_name",
                        "${parent.parent.device.deviceUid}${parent.parent.pinid.element as String}${parent.parent.endState.element as String}"
                    )
                }
                parent.parent.fragment.activity?.startService(cwdeletenow)
            } else {
                parent.parent.pd?.hide()
                Toast.makeText(
                    parent.parent.fragment.activity!!,
                    "Please Reload",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            Log.d("delrespondinside->", parent.parent.fragment.deleterespond.toString())
            parent.parent.fragment.apply {
                scheduledispose =
                    RxBus.listen(ScheduleDeleteSubs::class.java).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(DeleteResponseConsumer(this@ScheduleInternetConsumer))

                compositeDisposable.add(scheduledispose)
            }
            // Must follow the scheduledispose assignment, because DeleteResponseRunnable reads
            // that field when constructed to keep this attempt's listener.
            Handler(Looper.getMainLooper()).postDelayed(
                DeleteResponseRunnable(this), 5000
            ) //1000 = 1 second.
        } else {
            // Offline, nothing is deleted and the info dialog stays open.
            Toast.makeText(
                parent.parent.fragment.activity!!,
                "Check Your Internet Connection",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
