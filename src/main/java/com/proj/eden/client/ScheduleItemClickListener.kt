/*
 * Handles a tap on one schedule row and picks an action from the selected states of its
 * schedule_image and schedule_timer views. If the image is selected and the timer is not, it shows
 * an info dialog with start, optional end, and dates or weekdays, and wires its cancel and delete
 * buttons. If neither is selected, it opens SettingsActivity to create a schedule. If only the
 * timer is selected, it shows a warning. If both are selected, nothing happens. Each click reads
 * the refs' current element.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.SettingsActivity
import com.proj.eden.model.db.Button
import com.proj.eden.model.db.Device
import com.proj.eden.model.db.Room

import kotlin.jvm.internal.Ref

/**
 * The refs hold text flags: "1" means ON, "true" enables the end, date and two-day parts, and
 * "null" marks a missing value.
 */
class ScheduleItemClickListener(
    val fragment: ScheduleDetailFragment,
    val buttonView: View,
    val button: Button,
    val startState: Ref.ObjectRef<String>,
    val startTime: Ref.ObjectRef<String>,
    val endCheck: Ref.ObjectRef<String>,
    val endState: Ref.ObjectRef<String>,
    val endTime: Ref.ObjectRef<String>,
    val dateSchedule: Ref.ObjectRef<String>,
    val twoDays: Ref.ObjectRef<String>,
    val oneDate: Ref.ObjectRef<String>,
    val twoDate: Ref.ObjectRef<String>,
    val dow: Ref.ObjectRef<String>,
    val pd: Dialog?,
    val device: Device,
    val pinid: Ref.ObjectRef<String>,
    val homeId: String,
    val room: Room
) : View.OnClickListener {

    override fun onClick(view: View?) {
        buttonView.findViewById<AppCompatImageView>(R.id.schedule_image)
            .startAnimation(fragment.buttonClick)
        if (buttonView.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected && !buttonView.findViewById<AppCompatImageView>(
                R.id.schedule_timer
            ).isSelected
        ) {
            // Requires the fragment to be attached, since context!! throws otherwise.
            val dialogView: AlertDialog = AlertDialog.Builder(fragment.context!!, R.style.dialogStyle)
                .setView(fragment.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)!!.let { (it as LayoutInflater).inflate(R.layout.dialog_info, null) }).create()
            // The dialog is shown before any findViewById call, because an AlertDialog installs
            // its content views only once it is created.
            dialogView.show()
            dialogView.findViewById<TextView>(R.id.dialog_tittle).text =
                "Schedule : ${button.applianceName?.lowercase()?.capitalize()}"
            // Any start state other than "1", including null, shows OFF.
            val state = if (startState.element.contentEquals("1")) "ON" else "OFF"
            dialogView.findViewById<TextView>(R.id.info_start).text = " ${(startTime.element as String)}"
            dialogView.findViewById<TextView>(R.id.info_start_state).text = " $state"
            // End rows are made visible only when endCheck is "true"; otherwise they keep their
            // layout visibility.
            if (endCheck.element.contentEquals("true")) {
                val endstate = if (endState.element.contentEquals("1")) "ON" else "OFF"
                dialogView.findViewById<TextView>(R.id.info_end_state).text =
                    " $endstate"
                dialogView.findViewById<LinearLayout>(R.id.end_state).visibility = View.VISIBLE
                dialogView.findViewById<TextView>(R.id.info_end).text = " ${endTime.element}"
                dialogView.findViewById<LinearLayout>(R.id.end_t).visibility = View.VISIBLE
            }
            // Date schedules show one or two dates; all other schedules show the day-of-week list
            // instead.
            if (dateSchedule.element.contentEquals("true")) {
                dialogView.findViewById<LinearLayout>(R.id.to_date).visibility = View.VISIBLE
                if (twoDays.element.contentEquals("true")) {
                    dialogView.findViewById<LinearLayout>(R.id.tom_date).visibility = View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.info_today).text = " ${oneDate.element}"
                    dialogView.findViewById<TextView>(R.id.info_tomorrow).text = " ${twoDate.element}"
                } else {
                    // With one date, the label is renamed to "Date".
                    dialogView.findViewById<TextView>(R.id.info_tod).text = "Date"
                    Log.d("onedaa", oneDate.element)
                    dialogView.findViewById<TextView>(R.id.info_today).text = " ${oneDate.element}"
                }
            } else {
                dialogView.findViewById<LinearLayout>(R.id.dow).visibility = View.VISIBLE
                Log.e("TAG", "onCreateView: ${dow.element}")
                if (!dow.element.equals("null")) {
                    // Strip the enclosing brackets of the day list
                    val showOut =
                        dow.element.substring(1, dow.element.length - 1)
                    // Example: "Mon, Tue, Wed, Thu, Fri" has 23 characters, so it is shown without
                    // the leading space.
                    if (showOut.length > 20) {
                        dialogView.findViewById<TextView>(R.id.info_dow).text = showOut
                        Log.e("TAG", "onCreateView: $showOut")
                    } else {
                        Log.e("TAG", "onCreateView: $showOut")
                        dialogView.findViewById<TextView>(R.id.info_dow).text = " $showOut"
                    }
                }
            }
            // Both buttons get this listener, so they can reach the fragment, refs and progress
            // dialog.
            dialogView.findViewById<MaterialButton>(R.id.dialog_info_cancel)
                .setOnClickListener(CancelClickListener(this, dialogView))
            dialogView.findViewById<MaterialButton>(R.id.dialog_info_delete)
                .setOnClickListener(DeleteClickListener(this, dialogView))
        } else if (!buttonView.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected &&
            !buttonView.findViewById<AppCompatImageView>(
                R.id.schedule_timer
            ).isSelected
        ) {
            ScheduleDetailFragment.schedule_execute = true
            Log.d("scheduleexecute", ScheduleDetailFragment.schedule_execute.toString())
            val intent =
                Intent(fragment.context!!, SettingsActivity::class.java)
            intent.putExtra(
                "device",
                button.deviceId
            )
            intent.putExtra(
                "pinid",
                pinid.element as String
            )
            intent.putExtra("roomname", room.roomName)
            intent.putExtra("tz", fragment.tz)
            // Keeps MainActivity.onStop from ending the app while the schedule screen is open.
            MainActivity.notify_check = true
            fragment.startActivity(intent)
        } else if (!buttonView.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected &&
            buttonView.findViewById<AppCompatImageView>(
                R.id.schedule_timer
            ).isSelected
        ) {
            // A selected timer blocks schedule creation, so only a warning with a dismissing OK
            // button is shown.
            val dialogView: AlertDialog = AlertDialog.Builder(fragment.context!!, R.style.dialogStyle)
                .setView(fragment.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)!!.let { (it as LayoutInflater).inflate(R.layout.dialog_warning, null) }).create()
            dialogView.show()
            dialogView.findViewById<TextView>(R.id.dialog_warn).text =
                "Delete Timer to create Schedule"
            dialogView.findViewById<MaterialButton>(R.id.dialog_warning_ok)
                .setOnClickListener(WarningOkListener(dialogView))
        }
    }
}
