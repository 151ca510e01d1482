/*
 * Handles the schedule save button on a SettingsActivity, reading and writing the activity's
 * fields and SettingsActivity's companion flags as shared state. When
 * ScheduleDetailFragment.schedule_execute is set, it reads either the one-time day checkboxes or
 * the weekly day toggles into the activity and validates the start state, times and days, showing
 * a warning dialog on failure. It then always subscribes a ScheduleCreateConsumer to the internet
 * check, handing it this listener and the loading dialog. Otherwise it writes a new name and icon
 * onto the matching button in Realm, uploads all rooms through FirebaseController, and finishes
 * the activity.
 */
package com.proj.eden

import android.app.Dialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.AppCompatCheckBox

import com.google.android.material.button.MaterialButton
import com.proj.eden.client.ScheduleDetailFragment

import java.util.Calendar
import java.util.Locale

/**
 * Keeps no state of its own, so each click reads the current widgets and the activity's fields
 * afresh.
 */
class ScheduleSaveClickListener(private val settingsActivity: SettingsActivity) : View.OnClickListener {
    /**
     * Exposes the private constructor parameter read-only to holders of this listener, such as the
     * ScheduleCreateConsumer built below.
     */
    val activity: SettingsActivity get() = settingsActivity
    override fun onClick(view: View?) {
        // The press animation plays on every click, before either branch runs.
        settingsActivity.findViewById<MaterialButton>(R.id.schedule_save).startAnimation(settingsActivity.buttonClick)
        if(ScheduleDetailFragment.schedule_execute){
            var correct_state=false
            // Reset at the start of each click, so state_check is true only if this click passes
            // validation.
            settingsActivity.state_check=false
            Log.d("schdulestarts","yass-->")
            // The loading dialog cannot be cancelled. It is dismissed on each validation failure
            // below, and otherwise handed to ScheduleCreateConsumer.
            val dialog_loading = Dialog(settingsActivity, android.R.style.Theme_Black)
            val progressView = LayoutInflater.from(settingsActivity).inflate(R.layout.remove_border, null)
            dialog_loading.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog_loading?.setCancelable(false)
            dialog_loading.window?.setBackgroundDrawableResource(R.color.transparent1)
            dialog_loading?.setContentView(progressView)
            dialog_loading?.show()
            Log.d("save_once_state",SettingsActivity.once_state.toString())
            if(SettingsActivity.once_state){
                settingsActivity.day_selector=false
                Log.d("inside once state",SettingsActivity.once_state.toString())
                // With today checked, the first slot takes today's date. Tomorrow fills the second
                // slot and sets two_day only when both boxes are checked.
                if(settingsActivity.findViewById<AppCompatCheckBox>(R.id.today_check).isChecked){
                    SettingsActivity.one_day="today"
                    // cal is never shifted here, so the value named tomorrow holds the current
                    // date.
                    val cal = Calendar.getInstance()
                    val tomorrow = cal.time
                    settingsActivity.one_date=settingsActivity.dateFormat.format(tomorrow)
                    settingsActivity.one_date_format=settingsActivity.showDateFormat.format(tomorrow)
                    Log.d("Inside today", settingsActivity.one_date)
                    if(settingsActivity.findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked) {
                        val cal = Calendar.getInstance()
                        SettingsActivity.two_day=true
                        // Adding 1 to Calendar.DATE rolls across month and year ends; for example,
                        // 31 December becomes 1 January.
                        cal.add(Calendar.DATE, 1)
                        val tomorrow = cal.time
                        settingsActivity.two_date=settingsActivity.dateFormat.format(tomorrow)
                        settingsActivity.two_date_format=settingsActivity.showDateFormat.format(tomorrow)
                        Log.d("Inside tom", settingsActivity.two_date)
                    }
                }
                else if(settingsActivity.findViewById<AppCompatCheckBox>(R.id.tom_check).isChecked){
                    // With only tomorrow checked, tomorrow's date goes into the first slot rather
                    // than the second.
                    SettingsActivity.one_day="tommorow"
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DATE, 1)
                    val tomorrow = cal.time
                    settingsActivity.one_date=settingsActivity.dateFormat.format(tomorrow)
                    settingsActivity.one_date_format=settingsActivity.showDateFormat.format(tomorrow)
                    Log.d("Inside diff tom", settingsActivity.one_date)
                }

            }
            else {
                Log.d("else_check_dow","executed")
                // Each checked day is added to both lists in Monday-to-Sunday order, so list and
                // firebase_list stay index-aligned. day_selector becomes true if any day is
                // checked. The lists are emptied first, so a save after a refused one does not
                // repeat the days.
                settingsActivity.list.clear()
                settingsActivity.firebase_list.clear()
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_monday).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    Log.d("inside monday",SettingsActivity.once_state.toString())
                    settingsActivity.list.add("monday")
                    settingsActivity.firebase_list.add("Mon")
                }
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_tuesday).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    settingsActivity.list.add("tuesday")
                    settingsActivity.firebase_list.add("Tue")
                }
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_wed).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    settingsActivity.list.add("wednesday")
                    settingsActivity.firebase_list.add("Wed")
                }
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_thursday).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    settingsActivity.list.add("thursday")
                    settingsActivity.firebase_list.add("Thu")
                }
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_friday).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    settingsActivity.list.add("friday")
                    settingsActivity.firebase_list.add("Fri")
                }
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_sat).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    settingsActivity.list.add("saturday")
                    settingsActivity.firebase_list.add("Sat")
                }
                if (settingsActivity.findViewById<ToggleButton>(R.id.button_sunday).isChecked) {
                    SettingsActivity.once_state = false
                    settingsActivity.day_selector=true
                    settingsActivity.list.add("sunday")
                    settingsActivity.firebase_list.add("Sun")
                }
            }
            Log.d("arraylist",settingsActivity.list.toString())
            // The warning dialog is built on every click but shown only when a check below fails.
            // Its OK button gets a WarningDismissListener holding this dialog.
            val dialog = Dialog(settingsActivity, R.style.dialogStyle)
            val content = LayoutInflater.from(settingsActivity).inflate(R.layout.dialog_warning, null)
            dialog.setCancelable(true)
            dialog.setContentView(content)
            dialog.findViewById<MaterialButton>(R.id.dialog_warning_ok).setOnClickListener(WarningDismissListener(dialog))
            // Checks run in a fixed order: start state first, then times in one-time mode, then
            // day selection in weekly mode. The first failure dismisses the loading dialog and
            // shows its message.
            if(settingsActivity.start_state.contentEquals("s")){
                dialog_loading.dismiss()
                dialog.findViewById<TextView>(R.id.dialog_warn).text="Please select start state"
                dialog.show()
            }
            else if(SettingsActivity.once_state){
                // A start of 00:00 counts as unset. For example, start_hour=0 and start_min=0
                // gives the warning, while 0:15 passes.
                if(settingsActivity.start_hour==0&&settingsActivity.start_min==0){
                    dialog_loading.dismiss()
                    dialog.findViewById<TextView>(R.id.dialog_warn).text="Please select start time"
                    dialog.show()
                }
                else if(settingsActivity.findViewById<AppCompatCheckBox>(R.id.then_selected).isChecked&&settingsActivity.end_hour==0&&settingsActivity.end_min==0){
                    dialog_loading.dismiss()
                    dialog.findViewById<TextView>(R.id.dialog_warn).text="Please select end time"
                    dialog.show()
                }
                else{
                    correct_state=true
                }
            }
            else if(!settingsActivity.day_selector){
                dialog_loading.dismiss()
                dialog.findViewById<TextView>(R.id.dialog_warn).text="Please select day"
                dialog.show()
            }
            else{
                correct_state=true
            }
            if(correct_state){
                // Only a passing save reaches this point, marking state_check true and setting
                // respond to the string "false".
                settingsActivity.state_check=true
                SettingsActivity.respond="false"
                Log.d("state_check->",settingsActivity.state_check.toString())
            }
            // The subscription happens on failing paths too. The outcome travels in
            // settingsActivity.state_check, and the loading dialog is still open only when
            // validation passed.
            settingsActivity.hasInternetConnection().subscribe(ScheduleCreateConsumer(this,dialog_loading))
        }else{
            // Walks rooms, then boards, devices and buttons, narrowing by boardName, deviceUid and
            // pinId. The pinId is compared as a string.
            val realmcontroller = RealmController.getInstance()
            val allrooms = realmcontroller.allRooms
            allrooms.forEach { rooms ->
                rooms.boards.forEach { boards->
                    if(settingsActivity.boardname.contentEquals(boards.boardName)){
                        boards.devices.forEach {devices ->
                            if(settingsActivity.deviceId.contentEquals(devices.deviceUid)){
                                devices.buttons.forEach {buttons->
                                    if(settingsActivity.pinId.contentEquals(buttons.pinId.toString())){
                                        // The entered name is stored lowercased with the default
                                        // locale. For example, "Fan" is saved as "fan".
                                        buttons.applianceName=settingsActivity.findViewById<EditText>(R.id.appliance_name).string().lowercase(Locale.getDefault())
                                        buttons.icon = settingsActivity.item
                                        Log.d("dataicon", settingsActivity.item)
                                        // Saving and uploading happen inside the loop, so each
                                        // matching button triggers its own save of the room and a
                                        // full upload of all rooms for home_id. If nothing
                                        // matches, nothing is written.
                                        RealmController.getInstance().saveRoom(rooms)
                                        val firebase= FirebaseController()
                                        firebase.updateData(settingsActivity.home_id,RealmController.getInstance().allRooms)
                                        Log.d("Firebase","data updated")
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // settings_count is set to 1 and the activity finishes whether or not any button
            // matched.
            SettingsActivity.settings_count=1
            settingsActivity.finish()
        }
    }

}
