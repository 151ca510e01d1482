/*
 * Lets the user rename a switch and choose its icon, then reports the result as events.
 * newInstance packs device id, pin id, name and icon key into the arguments. setupView fills the
 * name field and sets the spinner to the icon named by the key, and the spinner listener keeps
 * item in step with later picks. On save the name is checked, the dialog closes and an
 * UpdateSwitchInfoEvent carrying item is published. Cancel publishes a SwitchEditEvent instead.
 */
package com.proj.eden.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.proj.eden.Custom_adapter
import com.proj.eden.R
import com.proj.eden.RxBus
import com.proj.eden.events.SwitchEditEvent
import com.proj.eden.events.UpdateSwitchInfoEvent

import java.util.Locale

class EditSwitchDialog : DialogFragment() {
    /**
     * Holds the icon key from imagename that is currently chosen. setupView sets it from the
     * arguments, the spinner listener overwrites it, and the save handler reads it.
     */
    var item: String = ""
    companion object {
        const val TAG = "SimpleDialog"

        private const val KEY_NAME = "buttonName"

        private const val KEY_DEVICE_ID = "deviceId"

        private const val KEY_PIN_ID = "pinId"

        private const val KEY_ICON = "buttonIcon"

        /**
         * images and imagename are parallel arrays, so spinner position i shows images[i] and
         * stands for the key imagename[i]. For example, position 2 is the fan drawable and the key
         * "fan". Both arrays must keep the same order and length.
         */
        val images = intArrayOf(
            R.drawable.bulb, R.drawable.ac, R.drawable.fan, R.drawable.geyser, R.drawable.lamp, R.drawable.tv,
            R.drawable.water_motor, R.drawable.tubelight, R.drawable.fridge
        )

        val imagename = arrayOf(
            "bulb", "ac", "fan", "geyser", "lamp", "tv", "water motor", "tubelight",
            "fridge"
        )

        fun newInstance(deviceId: String, pinId: String, buttonName: String, buttonIcon: String): EditSwitchDialog {
            val args = Bundle().apply {
                putString(KEY_NAME, buttonName)
                putString(KEY_DEVICE_ID, deviceId)
                putString(KEY_PIN_ID, pinId)
                putString(KEY_ICON, buttonIcon)
            }
            return EditSwitchDialog().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_switch, container, false)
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
        // The name is shown upper-cased using the default locale, so the text that is saved is
        // this upper-cased copy unless the user edits it.
        view.findViewById<EditText>(R.id.appliance_name).setText(arguments?.getString(KEY_NAME)?.uppercase(Locale.getDefault()))
        // Puts the cursor after the last character of the name. The !! throws if the dialog was
        // created without a name argument.
        view.findViewById<EditText>(R.id.appliance_name).setSelection(arguments?.getString(KEY_NAME)!!.length)

        // Reads the same key as KEY_ICON, written as a literal string. The !! throws if no icon
        // key was passed.
        item = arguments?.getString("buttonIcon")!!
        // Finds the position of the saved key, so that, for example, "tv" gives 5 and preselects
        // the tv drawable.
        val index = imagename.indexOf(item)
        val customAdapter = Custom_adapter(context, images)
        view.findViewById<Spinner>(R.id.spinner_devices).adapter = customAdapter
        view.findViewById<Spinner>(R.id.spinner_devices).setSelection(index)

        view.findViewById<Spinner>(R.id.spinner_devices).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?, i: Int, l: Long
                ) {
                    // Turns the selected position back into its key, so that position 6 stores
                    // "water motor".
                    item = imagename[i]
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<MaterialButton>(R.id.dialog_add_cancel).setOnClickListener {
            RxBus.publish(SwitchEditEvent("Cancel"))
            dismiss()
        }

        view.findViewById<MaterialButton>(R.id.dialog_add_save).setOnClickListener {
            val buttonName = view.findViewById<EditText>(R.id.appliance_name).text.toString()

            // An empty name shows a toast and returns, which leaves the dialog open for
            // correction.
            if (TextUtils.isEmpty(buttonName)) {
                Toast.makeText(view.context.applicationContext, "Button name can't be empty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The length limit is inclusive. A 10-character name passes, and an 11-character name
            // such as "LIVING ROOM" is rejected with the dialog still open.
            if(buttonName.length > 10) {
                Toast.makeText(view.context.applicationContext, "Button name can't be more than 10 character", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The event is built only when both device id and pin id are present. If either is
            // null, the nested let yields null and nothing is published, although the dialog has
            // already closed.
            dismiss()
            requireArguments().getString(KEY_DEVICE_ID)?.let { deviceID ->
                requireArguments().getString(KEY_PIN_ID)?.let { pinId ->
                    UpdateSwitchInfoEvent(deviceID, pinId, buttonName, item)
                }
            }?.let {
                RxBus.publish(it)
            }
        }
    }
}
