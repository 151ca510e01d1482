/*
 * Dismisses the given alert dialog when the attached view is clicked.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.view.View

class WarningOkListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
