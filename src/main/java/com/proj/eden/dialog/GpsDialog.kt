/*
 * Prompts about GPS and hands both button taps to a GpsDialogListener supplied by the caller.
 * setGpsListener must run before either button is tapped, because listener is lateinit and reading
 * it unset throws UninitializedPropertyAccessException. Cancel notifies the listener and then
 * dismisses. Open-settings only notifies the listener and leaves the dialog showing.
 */
package com.proj.eden.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.selectdevice.GpsDialogListener

class GpsDialog : DialogFragment() {
    var item: String = ""
    companion object {
        const val TAG = "GpsDialog"

        fun newInstance(): GpsDialog {
            // No arguments are needed, so the bundle stays empty.
            val args = Bundle().apply {
            }
            return GpsDialog().apply {
                arguments = args
            }
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.gps_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
        setupClickListeners(view)
    }

    lateinit var listener: GpsDialogListener

    fun setGpsListener(gpsDialogListener: GpsDialogListener ) {
        listener = gpsDialogListener
    }

    override fun onStart() {
        super.onStart()
        // The transparent window background means only the inflated layout is drawn, without the
        // default dialog backdrop.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun setupView(view: View) {

    }

    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.dialog_cancel).setOnClickListener {
            listener.calcel()
            dismiss()
        }

        view.findViewById<MaterialButton>(R.id.dialog_open_settings).setOnClickListener {
            listener.onOpenSetting()
        }
    }
}
