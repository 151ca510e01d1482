package com.proj.eden.client

import android.util.Log
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import com.proj.eden.R
import com.proj.eden.service.schedule.ScheduleDeleteSubs
import io.reactivex.functions.Consumer

/**
 * Acts only on replies whose scheduleName equals the device uid followed by the pin id, e.g. uid
 * "ab" and pin "3" give "ab3".
 */
internal class DeleteResponseConsumer(private val target: DeleteSubscribeTarget) : Consumer<ScheduleDeleteSubs> {


    override fun accept(scheduleDeleteSub: ScheduleDeleteSubs) {
        // A null scheduleName or reply makes !! throw. The catch below prints it, so that reply
        // changes nothing.
        try {
            Log.d("scheduledeleterx->",target.subscriber.clickListener.fragment.deleterespond.toString())
            if(scheduleDeleteSub.scheduleName!! == target.subscriber.clickListener.device.deviceUid+target.subscriber.clickListener.pinid.element){

                // "DeleteYes" and "DeleteNo" get the same UI reset: image deselected, both dialogs
                // dismissed and a toast shown.
                if(scheduleDeleteSub.reply!! == "DeleteYes"){
                    Log.d("delrespondinside->",target.subscriber.clickListener.fragment.deleterespond.toString())
                    target.subscriber.clickListener.buttonView.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = false
                    target.subscriber.dialog.dismiss()
                    target.subscriber.clickListener.pd?.dismiss()
                    Toast.makeText(target.subscriber.clickListener.fragment.activity, "Schedule Deleted", Toast.LENGTH_SHORT).show()
                    Log.d("schduledeleteresp->","done-->")
                }
                if(scheduleDeleteSub.reply!! == "DeleteNo"){
                    Log.d("delrespondinside->",target.subscriber.clickListener.fragment.deleterespond.toString())
                    target.subscriber.clickListener.buttonView.findViewById<AppCompatImageView>(R.id.schedule_image).isSelected = false
                    target.subscriber.dialog.dismiss()
                    target.subscriber.clickListener.pd?.dismiss()
                    Toast.makeText(target.subscriber.clickListener.fragment.activity, "Schedule Deleted", Toast.LENGTH_SHORT).show()
                    Log.d("schduledeleteresp->","done-->")
                }

                // Set for every matching reply, even one that is neither "DeleteYes" nor
                // "DeleteNo".
                target.subscriber.clickListener.fragment.deleterespond = true
                Log.d("delrespondindelete",target.subscriber.clickListener.fragment.deleterespond.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
