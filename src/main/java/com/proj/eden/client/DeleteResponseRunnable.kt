package com.proj.eden.client

import android.util.Log
import android.widget.Toast

// Runs after the delete wait and reports a failure if no delete response arrived
class DeleteResponseRunnable(private val parent: ScheduleInternetConsumer) : Runnable {
    // Built right after this attempt's reply listener is stored in scheduledispose, so this is
    // that listener even if a later delete replaces the field.
    private val responseDisposable = parent.parent.parent.fragment.scheduledispose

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
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // This attempt's reply listener ends in both outcomes, so a late reply is dropped.
        responseDisposable.dispose()
        // Reset so the next delete waits for its own response.
        parent.parent.parent.fragment.apply {
            deleterespond = false
        }
        // The progress dialog is hidden in both outcomes.
        parent.parent.parent.pd?.hide()
    }
}
