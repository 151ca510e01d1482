package com.proj.eden.login

import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.proj.eden.R
import com.proj.eden.string

/**
 * Opens the device configuration of the home typed on the login screen, once read_data has
 * verified its passcode against Firebase.
 */
object SettingsClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = v.context as LoginActivity
        activity.home_id = activity.findViewById<EditText>(R.id.house_id).string()
        activity.password = activity.findViewById<EditText>(R.id.passcode).string()
        if (activity.home_id.isEmpty()) {
            Toast.makeText(activity, "Invalid Home Id", Toast.LENGTH_SHORT).show()
            return
        }
        activity.read_data(object : LoginActivity.FirebaseCallback {
            override fun onCallback(check: Int) {
                if (check == 1) {
                    activity.fetchDataFromFirebase()
                }
            }
        })
    }
}
