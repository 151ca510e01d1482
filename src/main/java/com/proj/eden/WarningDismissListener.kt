/*
 * Closes the given warning dialog when the view is clicked.
 */
package com.proj.eden

import android.app.Dialog
import android.view.View

class WarningDismissListener(private val warning: Dialog) :  View.OnClickListener{
    override fun onClick(view: View) {
        warning.dismiss()
    }
}
