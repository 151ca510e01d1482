/*
 * Handles a tap in the schedule info dialog by playing the fragment's button-click animation on
 * its cancel button and then dismissing the dialog.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.view.View
import com.google.android.material.button.MaterialButton
import com.proj.eden.R

internal class CancelClickListener(private val listener: ScheduleItemClickListener, private val dialog: AlertDialog) :
    View.OnClickListener {

    override fun onClick(view: View) {
        val cancel: MaterialButton = dialog.findViewById(R.id.dialog_info_cancel)
        cancel.startAnimation(listener.fragment.buttonClick)
        dialog.dismiss()
    }
}
