/*
 * Opens a 12-hour time picker set to the hour and minute held in the given Calendar, and hands the
 * chosen time to the given listener.
 */
package com.proj.eden

import android.app.TimePickerDialog
import android.content.Context
import android.view.View

import java.util.Calendar

class EndTimeClickListener(private val context: Context, private val timeSetListener: TimePickerDialog.OnTimeSetListener, private val cal : Calendar) : View.OnClickListener {
    override fun onClick(view: View) {
        TimePickerDialog(context, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
    }
}
