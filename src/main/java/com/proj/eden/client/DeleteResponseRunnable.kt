package com.proj.eden.client

import android.util.Log
import android.widget.Toast

import com.proj.eden.RxBus
import com.proj.eden.service.schedule.ScheduleDeleteSubs

import io.reactivex.android.schedulers.AndroidSchedulers

// Runs after the delete wait and reports a failure if no delete response arrived
class DeleteResponseRunnable(private val parent: ScheduleInternetConsumer) : Runnable {
    override fun run() {
        Log.d("executeddel2500->", parent.parent.parent.fragment.deleterespond.toString())
        // deleterespond still false after the wait counts as a failed delete.
        if (!parent.parent.parent.fragment.deleterespond) {
            try {
                parent.parent.parent.pd?.hide()
                Toast.makeText(
                    parent.parent.parent.fragment.activity!!,
                    "Schedule Not Deleted. Try Again.",
                    Toast.LENGTH_SHORT
                ).show()
                RxBus.listen(ScheduleDeleteSubs::class.java)
                    .unsubscribeOn(AndroidSchedulers.mainThread())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Reset so the next delete waits for its own response.
        parent.parent.parent.fragment.apply {
            deleterespond = false
        }
        // The progress dialog is hidden in both outcomes.
        parent.parent.parent.pd?.hide()
    }
}
