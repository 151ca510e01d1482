/*
 * Handles a delete reply for a schedule: when the reply names this device and pin, it updates the
 * schedule image, closes the dialogs, shows a toast and marks the fragment's delete response as
 * received.
 */
package com.proj.eden.client

import android.util.Log
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import com.proj.eden.R
import com.proj.eden.service.schedule.ScheduleDeleteSubs
import io.reactivex.functions.Consumer

internal class DeleteResponseConsumer(private val target: ScheduleInternetConsumer) : Consumer<ScheduleDeleteSubs> {


    override fun accept(scheduleDeleteSub: ScheduleDeleteSubs) {
        try {
            Log.d("scheduledeleterx->",target.parent.parent.fragment.deleterespond.toString())
            // A reply counts only when its name is the device uid joined to the pin id, so uid
            // "abc" with pin "p1" matches only "abcp1"; a null name or reply throws at the !! and
            // lands in the catch.
            if(scheduleDeleteSub.scheduleName!! == target.parent.parent.device.deviceUid+target.parent.parent.pinid.element){

                // "DeleteYes" deselects the image; both replies dismiss the dialogs and show a toast.
                if(scheduleDeleteSub.reply!! == "DeleteYes"){
                    Log.d("delrespondinside->",target.parent.parent.fragment.deleterespond.toString())
                    target.parent.parent.buttonView.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = false
                    target.parent.dialog.dismiss()
                    target.parent.parent.pd?.dismiss()
                    Toast.makeText(target.parent.parent.fragment.activity, "Schedule Deleted", Toast.LENGTH_SHORT).show()
                    Log.d("schduledeleteresp->","done-->")
                }
                if(scheduleDeleteSub.reply!! == "DeleteNo"){
                    Log.d("delrespondinside->",target.parent.parent.fragment.deleterespond.toString())
                    target.parent.dialog.dismiss()
                    target.parent.parent.pd?.dismiss()
                    Toast.makeText(target.parent.parent.fragment.activity, "Schedule Not Deleted", Toast.LENGTH_SHORT).show()
                    Log.d("schduledeleteresp->","done-->")
                }

                // Set for any matching reply, including one that is neither "DeleteYes" nor
                // "DeleteNo", in which case no dialog is dismissed and no toast is shown.
                target.parent.parent.fragment.deleterespond = true
                Log.d("delrespondindelete",target.parent.parent.fragment.deleterespond.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
