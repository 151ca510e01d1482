package com.proj.eden

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.proj.eden.client.ScheduleDetailFragment
import com.proj.eden.service.timer.CloudTimerService
import com.proj.eden.service.timer.TimerSubsClass

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Calendar

/**
 * The timer icon of the schedule screen. It sets a timer on the switch: the chosen start action
 * happens once the minutes until the chosen start time have passed. CloudTimerService asks the
 * cloud for it; when the module's confirmation arrives on RxBus, the timer is kept under the
 * home's "timer" node, where the schedule list reads it, and the screen closes.
 */
class TimerCreateClickListener(private val settingsActivity: SettingsActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = Dialog(settingsActivity, R.style.dialogStyle)
        dialog.setContentView(LayoutInflater.from(settingsActivity).inflate(R.layout.dialog_warning, null))
        dialog.findViewById<MaterialButton>(R.id.dialog_warning_ok).setOnClickListener(WarningDismissListener(dialog))
        if (settingsActivity.start_state.contentEquals("s")) {
            dialog.findViewById<TextView>(R.id.dialog_warn).text = "Please select start state"
            dialog.show()
            return
        }
        // start_time_firebase keeps its initial "00:00 AM" until a time is picked.
        if (settingsActivity.start_time_firebase.contentEquals("00:00 AM")) {
            dialog.findViewById<TextView>(R.id.dialog_warn).text = "Please select start time"
            dialog.show()
            return
        }
        // Whole minutes from now until the picked time today, rounded up.
        val start = Calendar.getInstance()
        start[Calendar.HOUR_OF_DAY] = settingsActivity.start_hour
        start[Calendar.MINUTE] = settingsActivity.start_min
        start[Calendar.SECOND] = 0
        start[Calendar.MILLISECOND] = 0
        val minutes = ((start.timeInMillis - System.currentTimeMillis() + 59999) / 60000).toInt()
        if (minutes <= 0) {
            Toast.makeText(settingsActivity, "Please select future time", Toast.LENGTH_SHORT).show()
            return
        }
        settingsActivity.hasInternetConnection().subscribe { online ->
            if (!online) {
                Toast.makeText(settingsActivity.applicationContext, "Check Your Internet Connection",
                        Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(settingsActivity, CloudTimerService::class.java)
                intent.putExtra("deviceid", settingsActivity.deviceId)
                intent.putExtra("pinid", settingsActivity.pinId)
                intent.putExtra("timer", minutes.toString())
                intent.putExtra("timer_state", settingsActivity.start_state)
                intent.putExtra("homeid", settingsActivity.home_id)
                settingsActivity.startService(intent)

                var response = false
                val disposable = RxBus.listen(TimerSubsClass::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    // Only the confirmation for this device and pin counts.
                    if (it.deviceid == settingsActivity.deviceId && it.pin == settingsActivity.pinId) {
                        response = true
                        if (it.type == "timer" && it.value == 1) {
                            Toast.makeText(settingsActivity.applicationContext, "Timer Created",
                                    Toast.LENGTH_SHORT).show()
                            settingsActivity.save_timer_firebase(minutes, if (settingsActivity.start_state == "1") "ON" else "OFF")
                            ScheduleDetailFragment.schedule_execute = false
                            SettingsActivity.schedule_count = 1
                            settingsActivity.finish()
                        } else {
                            Toast.makeText(settingsActivity.applicationContext, "Timer Not Created. Try Again.",
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                settingsActivity.compositeDisposable.add(disposable)
                // No matching confirmation within 8000 ms is a failure.
                Handler(Looper.getMainLooper()).postDelayed({
                    disposable.dispose()
                    if (!response) {
                        Toast.makeText(settingsActivity.applicationContext, "Timer Not Created. Try Again.",
                                Toast.LENGTH_SHORT).show()
                    }
                }, 8000)
            }
        }
    }
}
