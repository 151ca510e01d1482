/*
 * First panel of the Wi-Fi setup flow, holding the device id and credentials that it passes on to
 * WifiInstructionsFragment. Cancel finishes the host activity. Next checks the phone's state
 * first, then swaps in the setup screens.
 */
package com.proj.eden.usersettings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.replaceFragment
import com.proj.eden.util.AppUtil

class WifiIntroPanel : Fragment() {

    lateinit var deviceID: String
    lateinit var wifiId: String
    lateinit var wifiPwd: String

    companion object {
        fun newInstance(deviceId: String, wifiId: String, wifiPwd: String): WifiIntroPanel {
            val args = Bundle()
            val fragment = WifiIntroPanel()
            args.putString(KEY_DEVICE_ID, deviceId)
            args.putString("WIFI_ID", wifiId)
            args.putString("WIFI_PASSWORD", wifiPwd)
            fragment.arguments = args
            return fragment
        }

        /**
         * Same text as WifiInstructionsFragment.KEY_DEVICE_ID, but declared here as a plain val.
         */
        val KEY_DEVICE_ID = "DEVICE_ID"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var view = inflater.inflate(R.layout.fragment_wifi_intro_panel, container, false)

        // A missing id turns into the text "null" rather than throwing, whereas the two casts
        // below throw on a missing value.
        deviceID = requireArguments().getString(KEY_DEVICE_ID).toString()
        wifiId = requireArguments().getString("WIFI_ID") as String
        wifiPwd = requireArguments().getString("WIFI_PASSWORD") as String

        view.findViewById<MaterialButton>(R.id.intro_cancel).setOnClickListener {
            activity?.finish()
        }

        view.findViewById<MaterialButton>(R.id.intro_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {


                // Checks run in order and stop at the first that fails, with a toast: mobile data
                // must be off, Wi-Fi on, location on.
                if (AppUtil.getMobileDataConnectionStatus(requireContext())) {
                    Toast.makeText(context, "Please turn off mobile data", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!AppUtil.getWifiEnabledStatus(requireContext())) {
                    Toast.makeText(context, "Please turn on mobile wifi", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!AppUtil.getGpsEnabledStatus(requireContext())) {
                    Toast.makeText(context, "Please turn on mobile gps", Toast.LENGTH_SHORT).show()
                    return
                }

                // Puts a ChangeWifiSetting into this panel's child container, then replaces the
                // whole panel in the activity's container.
                var changeWifiSettings=ChangeWifiSetting.newInstance(deviceID)
                childFragmentManager.beginTransaction().replace(R.id.wifi_intro_fragment, changeWifiSettings!!).commit()
                (activity as AppCompatActivity).replaceFragment(
                    WifiInstructionsFragment.newInstance(deviceID, wifiId, wifiPwd)!!, R.id.container
                )

            }
        })
        return view
    }
}
