/*
 * Closes the given alert dialog whenever the view it is attached to is clicked.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.view.View

class DismissDialogClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(buttonView: View) {
        dialog.dismiss()
    }
}
