/*
 * Closes the given alert dialog when the view it is attached to is clicked.
 */
package com.proj.eden.client

import android.app.AlertDialog
import android.view.View

class DismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
