/*
 * Handles a click on a schedule row by playing the fragment's click animation on the timer view,
 * then choosing a case from whether the row's timer and schedule views are selected. If only the
 * timer is selected, it shows a confirm dialog with the timer's details, and the dialog's Delete
 * button hands this listener and the dialog to ScheduleDeleteClickListener. If only the schedule
 * is selected, it shows a warning. If neither is selected, it opens SettingsActivity to create a
 * timer. If both are selected, nothing happens beyond the animation.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.SettingsActivity
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Room

import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * ScheduleDeleteClickListener reads fragment, buttonView, button, pinId and homeId through its
 * reference to this listener. The Ref holders are read at click time, so each click sees the value
 * last stored in them.
 */
class ScheduleButtonClickListener(
    val fragment: ScheduleDetailFragment,
    val buttonView: View,
    private val timerState: Ref.ObjectRef<String>,
    val button: Button,
    private val timerTime: Ref.ObjectRef<String>,
    val pinId: Ref.ObjectRef<String>,
    val homeId: String,
    private val room: Room
) : View.OnClickListener {
    /**
     * The parameter shadows the property, so the row lookups below go through
     * this@ScheduleButtonClickListener to reach the constructor's row view rather than the clicked
     * view.
     */
    override fun onClick(buttonView: View) {
        this@ScheduleButtonClickListener.buttonView.findViewById<View>(R.id.schedule_timer)
            .startAnimation(fragment.buttonClick)
        if (this@ScheduleButtonClickListener.buttonView.findViewById<View>(R.id.schedule_timer).isSelected &&
            !this@ScheduleButtonClickListener.buttonView.findViewById<View>(R.id.schedule_image).isSelected
        ) {
            // The timer state is compared, but the dialog is shown for any state
            if (timerState.element == "ON" || timerState.element == "OFF") {
            }
            val dialog = AlertDialog.Builder(fragment.context, R.style.dialogStyle)
            // The non-null assertion on context throws if the fragment is no longer attached when
            // the click arrives.
            val dialogView =
                (fragment.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.dialog_alert_set,
                    null
                )
            dialog.setView(dialogView)
            val alertDialog = dialog.create()
            // show() runs before the lookups so the inflated layout is in place. The title then
            // lowercases the appliance name and capitalises its first letter: "LIVING FAN" becomes
            // "Timer : Living fan", and a null name gives "Timer : null".
            alertDialog.show()
            (alertDialog
                .findViewById<View>(R.id.dialog_title) as TextView)
                .text = "Timer : " + button.applianceName?.lowercase(Locale.getDefault())
                ?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            val diaologtext = alertDialog.findViewById<View>(R.id.dialog_text) as TextView
            // For example, timerTime "30" and timerState "ON" produce "Time is set for 30 minutes
            // with state ON".
            diaologtext.text =
                "Time is set for " + timerTime.element + " minutes with state " + timerState.element
            val sure = alertDialog.findViewById<View>(R.id.dialog_sure) as MaterialButton
            sure.text = "Delete"
            val cancel = alertDialog.findViewById<View>(R.id.dialog_cancel) as MaterialButton
            cancel.setOnClickListener(DismissDialogClickListener(alertDialog))
            // The delete listener gets the dialog so it can close it once the cloud confirms
            // deletion. On failure the dialog stays open and Delete can be pressed again.
            sure.setOnClickListener(ScheduleDeleteClickListener(this, alertDialog))
            return
        } else if (!this@ScheduleButtonClickListener.buttonView.findViewById<View>(R.id.schedule_timer).isSelected && this@ScheduleButtonClickListener.buttonView.findViewById<View>(
                R.id.schedule_image
            ).isSelected
        ) {
            val dialog = AlertDialog.Builder(
                fragment.context, R.style.dialogStyle
            )
            val dialogView =
                (fragment.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.dialog_warning,
                    null
                )
            dialog.setView(dialogView)
            val alertDialog = dialog.create()
            alertDialog.show()
            // With a schedule already set, the user gets a single OK button that only closes the
            // warning.
            val str = alertDialog.findViewById<View>(R.id.dialog_warn) as TextView
            str.text = "Delete schedule to create timer"
            val ok = alertDialog.findViewById<View>(R.id.dialog_warning_ok) as MaterialButton
            ok.setOnClickListener(DismissDialogClickListener(alertDialog))
            return
        } else if (!this@ScheduleButtonClickListener.buttonView.findViewById<View>(R.id.schedule_image).isSelected && !this@ScheduleButtonClickListener.buttonView.findViewById<View>(
                R.id.schedule_timer
            ).isSelected
        ) {
            // Only this branch sets the fragment's static flag, and it is set before the settings
            // screen is launched.
            ScheduleDetailFragment.schedule_execute = true
            Log.d("scheduleexecute", ScheduleDetailFragment.schedule_execute.toString())
            // The pin id is copied from its holder at this moment. Later changes to the holder do
            // not reach the started activity.
            val intent =
                Intent(fragment.context, SettingsActivity::class.java)
                    .putExtra("device", button.deviceId)
                    .putExtra("pinid", pinId.element)
                    .putExtra(
                        "roomname",
                        room.roomName
                    )
            // Keeps MainActivity.onStop from ending the app while the schedule screen is open.
            MainActivity.notify_check = true
            fragment.startActivity(intent)
        }
    }
}
