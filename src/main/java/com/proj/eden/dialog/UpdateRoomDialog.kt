/*
 * Asks the user for a new name for an existing room, reusing the add-room layout.
 * setUpdateRoomListener has to be called before the view is built. It sets the roomName shown in
 * the title and the lateinit listener that Save calls. Cancel posts a RoomModifyEvent with both
 * flags false on RxBus and closes the dialog. Save rejects an empty field with a toast and keeps
 * the dialog open. Otherwise it hides the keyboard, passes the text to listener.roomInfo and then
 * dismisses. The result reaches the caller only through that callback, not through the event bus.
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
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.proj.eden.util.AppUtil
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.client.MainActivity
import com.proj.eden.events.RoomModifyEvent

class UpdateRoomDialog : DialogFragment() {
    /**
     * Lateinit, so tapping Save before setUpdateRoomListener was called throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener:MainActivity.OnUpdateRoomListener
    fun setUpdateRoomListener(oul: MainActivity.OnUpdateRoomListener, roomName:String){
        this.listener = oul
        this.roomName = roomName
    }

    var item:String =""
    var roomName:String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_add_room, container, false)
    }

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

    }

    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.dialog_add_cancel).setOnClickListener{
            // Cancel lets RxBus subscribers know that no change was made before the dialog closes.
            RxBus.publish(RoomModifyEvent(false, false))
            dismiss()
        }
        // roomName is read only here, while the view is being set up, so changing it afterwards
        // does not update the title.
        view.findViewById<TextView>(R.id.dialog_add_title).text = "Enter new name for $roomName"
        view.findViewById<MaterialButton>(R.id.dialog_add_save).setOnClickListener{
            val inputString = view.findViewById<EditText>(R.id.room_name).text.toString()
            // isEmpty rejects only zero-length text, so a name of just spaces, such as "  ",
            // passes on to the listener.
            if(TextUtils.isEmpty(inputString)){
                Toast.makeText(view.context.applicationContext, "Room name can't be empty", Toast.LENGTH_SHORT).show()
                // Returns only from the click lambda, so the dialog stays open for another try.
                return@setOnClickListener
            }
            // The keyboard is hidden before dismissing so it does not stay on screen after the
            // dialog window goes away.
            AppUtil.hideKeyboardFrom(view.findViewById<MaterialButton>(R.id.dialog_add_save).context,view.findViewById<MaterialButton>(R.id.dialog_add_save))
            listener.roomInfo(inputString)
            dismiss()
        }
    }

    interface OnUpdateRoomListener{
        fun roomInfo(roomName:String)
    }

    companion object {

        const val TAG = "updateRoomDialog"

        fun newInstance(): UpdateRoomDialog {
            val args = Bundle()
            val fragment = UpdateRoomDialog()
            fragment.arguments = args
            return fragment
        }

    }
}
