/*
 * Shows a 12-hour time picker that starts at the Calendar's hour and minute. The Calendar is read
 * on each click, so changes to it show on the next open.
 */
package com.proj.eden

import android.app.TimePickerDialog
import android.content.Context
import android.view.View

import java.util.Calendar

class StartTimeClickListener(private val context: Context, private val timeSetListener: TimePickerDialog.OnTimeSetListener, private val cal : Calendar) : View.OnClickListener {
    override fun onClick(view: View) {

        TimePickerDialog(context, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(
            Calendar.MINUTE), false).show()
    }
}
