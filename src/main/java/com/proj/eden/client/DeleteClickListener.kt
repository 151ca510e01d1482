/*
 * Handles a tap on the dialog's delete button. It plays the fragment's click animation, then
 * subscribes a ScheduleInternetConsumer to the fragment's connectivity check. Exceptions thrown
 * while subscribing are only printed.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.util.Log
import android.view.View

import com.google.android.material.button.MaterialButton
import com.proj.eden.R

class DeleteClickListener(val parent: ScheduleItemClickListener, val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.findViewById<MaterialButton>(R.id.dialog_info_delete)
            .startAnimation(parent.fragment.buttonClick)
        Log.d("schduledelete", "yass-->")
        try {
            parent.fragment.hasInternetConnection().subscribe(ScheduleInternetConsumer(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
