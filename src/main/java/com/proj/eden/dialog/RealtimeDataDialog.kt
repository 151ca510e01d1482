/*
 * Shows a read-only snapshot of electrical readings that are passed in at creation. newInstance
 * stores current, voltage, power and today's total in the arguments. onCreateView copies them into
 * fields before inflating, so they are ready when onViewCreated runs. setupClickListeners writes
 * the values into the text views, and setupView makes the cancel button dismiss. No result is
 * reported back to the caller.
 */
package com.proj.eden.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.roominfoadapter.SelectRoomAdapter

class RealtimeDataDialog : DialogFragment()  {
    var item: String = ""
    companion object {
        const val TAG = "SelectRoomDialog"
        const val CURRENT = "current"
        const val VOLTAGE = "voltage"
        const val POWER = "power"
        const val TODAYPOWER = "todayPower"

        fun newInstance(current: Double,voltage: Long,power: Double,todayPower: Double): RealtimeDataDialog {
            val args = Bundle().apply {
                putDouble(CURRENT, current)
                putLong(VOLTAGE, voltage)
                putDouble(POWER, power)
                putDouble(TODAYPOWER, todayPower)
            }
            return RealtimeDataDialog().apply {
                arguments = args
            }
        }
    }

    private var adapter: SelectRoomAdapter? = null
    var current: Double = 0.0
    var voltage: Long = 0
    var power: Double = 0.0
    var todayPower: Double = 0.0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the dialog was created without newInstance and so has no arguments. The
        // fields are filled here, ahead of onViewCreated, which displays them.
        current = arguments!!.getDouble(CURRENT)
        voltage = arguments!!.getLong(VOLTAGE)
        power = arguments!!.getDouble(POWER)
        todayPower = arguments!!.getDouble(TODAYPOWER)

        return inflater.inflate(R.layout.dialog_realtime_data, container, false)
    }

    // here we can customize the dialog that will appear to the user
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun setupView(view: View) {
        // Cancel only closes the dialog and reports nothing back.
        view.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }

    private fun setupClickListeners(view: View) {
        // Voltage is a Long and is shown without decimals, so 230 appears as "230 V".
        view.findViewById<TextView>(R.id.tvVoltageValue).text = "$voltage V"
        // "%.1f" rounds to one decimal place, so 12.345 appears as "12.3 W". The format uses the
        // default locale, so the decimal separator can be a comma.
        view.findViewById<TextView>(R.id.tvPowerValue).text = "${String.format("%.1f",power)} W"
        // Current gets the same one-decimal formatting and is labelled in milliamps, so 0.0
        // appears as "0.0 mA".
        view.findViewById<TextView>(R.id.tvCurrentValue).text = "${String.format("%.1f",current)} mA"
        // Today's total uses the same one-decimal formatting with the label "Unit".
        view.findViewById<TextView>(R.id.tvtodayValue).text = "${String.format("%.1f",todayPower)} Unit"
    }
}
