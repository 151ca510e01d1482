/*
 * Asks the user to type a confirmation before a room is deleted. Cancel publishes
 * RoomModifyEvent(false, false) on RxBus and closes. Delete shows a toast and keeps the dialog
 * open when the field is empty. Otherwise Delete hides the keyboard, passes the typed text to
 * OnDeleteListener.onConfirm and closes. Callers wire the listener through setDeleteRoomListener
 * after newInstance().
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
import com.proj.eden.events.RoomModifyEvent

class DeleteRoomDialog : DialogFragment() {

    var item: String = ""
    /**
     * Only the Delete click reads it, so that click throws UninitializedPropertyAccessException if
     * setDeleteRoomListener was never called.
     */
    lateinit var listener: OnDeleteListener

    companion object {
        const val TAG = "updateRoomDialog"

        fun newInstance(): DeleteRoomDialog {
            val args = Bundle()

            val fragment = DeleteRoomDialog()
            fragment.arguments = args
            return fragment
        }
    }

    fun setDeleteRoomListener(listener: OnDeleteListener) {
        this.listener = listener
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_delete_room, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView(view)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()

        // Swaps the default window background for a transparent one, and does nothing when no
        // dialog exists.
        if (dialog != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }


    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.dialog_delete_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Cancel reports through RxBus rather than through the listener, so it works
                    // even when no listener was set.
                    RxBus.publish(RoomModifyEvent(false, false))
                    this@DeleteRoomDialog.dismiss()
                }
            })

        view.findViewById<MaterialButton>(R.id.dialog_room_delete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val editTextConfirm = view.findViewById<EditText>(R.id.delete_confirm)
                    val confirm = editTextConfirm.text.toString()

                    // Only emptiness is tested here, so text such as "abc" passes and reaches
                    // onConfirm unchanged. The early return skips dismiss(), so the user can
                    // retry.
                    if (TextUtils.isEmpty(confirm)) {
                        Toast.makeText(
                            view.context.getApplicationContext(),
                            "Please enter delete to delete room",
                            Toast.LENGTH_SHORT
                        ).show();
                        return
                    } else {
                        val deleteButton = view.findViewById<MaterialButton>(R.id.dialog_room_delete)
                        AppUtil.hideKeyboardFrom(deleteButton.context, view.findViewById<MaterialButton>(R.id.dialog_room_delete))
                        listener.onConfirm(confirm)

                    }
                    this@DeleteRoomDialog.dismiss()
                }
            })
    }



    private fun setupView(view: View) {
    }

    /**
     * Implemented by whoever opens the dialog; onConfirm receives the raw confirmation text
     * exactly as typed.
     */
    interface OnDeleteListener{
        fun onConfirm(confirm:String)
    }
}
