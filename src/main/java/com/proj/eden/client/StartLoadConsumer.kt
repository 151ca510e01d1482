/*
 * Acts on the result of the startup connectivity check: when online with no schedules, it hides
 * the progress dialog after a delay; when offline, it shows a toast and hides the dialog at once.
 */
package com.proj.eden.client

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.proj.eden.SettingsActivity
import io.reactivex.functions.Consumer

internal class StartLoadConsumer(private val fragment: ScheduleDetailFragment, private val pd: Dialog?) :
    Consumer<Boolean> {

    /**
     * A null value fails the cast and throws before either branch runs.
     */
    override fun accept(aBoolean: Boolean?) {
        Log.d("schedule_startload",aBoolean.toString())
        if(aBoolean as Boolean){
            // When online with a nonzero schedule_count, nothing happens here, so the dialog stays
            // visible.
            if(SettingsActivity.schedule_count==0){
                val handler = Handler(Looper.getMainLooper())
                val runnable = label@ Runnable {
                    if (pd == null) {
                        return@Runnable
                    } else {
                        pd.hide()
                    }
                }
                // The runnable is posted to the main looper and hides the dialog 2500 ms later,
                // unless the dialog is null.
                handler.postDelayed(runnable, 2500)
            }
        }else{
            Toast.makeText(fragment.requireContext().applicationContext, "Check Your Internet Connection and Hit Refresh", Toast.LENGTH_SHORT).show()
            pd?.hide()
        }

    }

}
