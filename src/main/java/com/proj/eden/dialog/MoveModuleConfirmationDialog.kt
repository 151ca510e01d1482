/*
 * Asks the user to confirm moving a module into a named room and passes the answer to a
 * RoomInfoFragment.OnMoveConfirmationListener. newInstance stores the room name in the arguments.
 * onViewCreated reads that name into roomName before setupView builds the message from it. The
 * listener must be set through setMoveListener before a button is tapped, since it is lateinit.
 * Each button calls its listener method first and then dismisses.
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
import com.proj.eden.client.RoomInfoFragment

import java.util.Locale

class MoveModuleConfirmationDialog : DialogFragment() {

    companion object {
        const val TAG = "AddRoomDialog"

        const val ROOM_NAME = "roomName"

        fun newInstance(name: String): MoveModuleConfirmationDialog {
            val args = Bundle().apply {
                putString(ROOM_NAME, name)
            }
            return MoveModuleConfirmationDialog().apply {
                arguments = args
            }
        }
    }

    lateinit var roomName: String

    var item: String = ""

    lateinit var listener: RoomInfoFragment.OnMoveConfirmationListener

    fun setMoveListener(listener: RoomInfoFragment.OnMoveConfirmationListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm_move_module, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no bundle was set. A missing name turns into the text "null"
        // through toString rather than failing.
        roomName = requireArguments().getString(ROOM_NAME).toString()
        setupView(view)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun setupView(view: View) {
        // The room name is lower-cased and its first character upper-cased, so "LIVING ROOM"
        // appears as "Living room" in the prompt.
        view.findViewById<TextView>(R.id.dialog_room_name).text = "Are you sure you want to move this " +
                "module to ${roomName.lowercase(Locale.getDefault()).replaceFirstChar { if (it.isLowerCase()) it.uppercase(Locale.getDefault()) else it.toString() }}"
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            listener.onCancel()
            dismiss()
        }

        view.findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
            listener.onConfirm()
            dismiss()
        }
    }

}
