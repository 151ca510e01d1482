/*
 * Shows a dialog with a transparent window background that asks for a room name. Cancel publishes
 * a SwitchEditEvent carrying "Cancel" on RxBus and closes. Save rejects an empty name with a toast
 * and keeps the dialog open. Otherwise Save hides the keyboard, hands the name to the
 * OnAddRoomListener's roomInfo and closes. Callers create it with newInstance() and then attach
 * the listener through setAddRoomListener.
 */
package com.proj.eden.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.proj.eden.util.AppUtil
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.client.OverviewFragment
import com.proj.eden.events.SwitchEditEvent

class AddRoomDialog : DialogFragment() {

    var item: String = ""
    /**
     * Only the Save click reads it, so that click throws UninitializedPropertyAccessException if
     * setAddRoomListener was never called.
     */
    lateinit var listener: OverviewFragment.OnAddRoomListener

    companion object {
        const val TAG = "AddRoomDialog"

        /**
         * The arguments bundle stays empty, and the listener is attached afterwards through
         * setAddRoomListener rather than through the bundle.
         */
        fun newInstance(): AddRoomDialog {
            val args = Bundle()

            val fragment = AddRoomDialog()
            fragment.arguments = args
            return fragment
        }
    }

    fun setAddRoomListener(listener: OverviewFragment.OnAddRoomListener) {
        this.listener = listener
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_add_room, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView(view)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()

        // Replaces the default window background with a transparent one, and the null check skips
        // this when the fragment has no dialog.
        if (dialog != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }


    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.dialog_add_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    RxBus.publish(SwitchEditEvent("Cancel"))
                    this@AddRoomDialog.dismiss()
                }
            })

        view.findViewById<MaterialButton>(R.id.dialog_add_save)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val editText = view.findViewById<EditText>(R.id.room_name)
                    val name = editText.text.toString()

                    // TextUtils.isEmpty rejects only zero-length text, so a name made of spaces
                    // passes. The early return skips dismiss(), which leaves the dialog open for
                    // another try.
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(
                            view.context.getApplicationContext(),
                            "Room name can't be empty",
                            Toast.LENGTH_SHORT
                        ).show();
                        return
                    } else {
                        val saveButton = view.findViewById<MaterialButton>(R.id.dialog_add_save)
                        // The keyboard is hidden before the listener runs and before the dialog
                        // closes.
                        AppUtil.hideKeyboardFrom(saveButton.context, view.findViewById<MaterialButton>(R.id.dialog_add_save))
                        listener.roomInfo(name)
                    }
                    this@AddRoomDialog.dismiss()
                }
            })
    }


    private fun setupView(view: View) {
    }
}
