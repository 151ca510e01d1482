/*
 * Collects an SSID and password, saves them as the stored Wi-Fi settings and then moves on to the
 * device list. The submit handler returns early if either field is empty. Only a password of eight
 * or more characters is saved to App.prefs.wifiData, which WifiListFragment later sends to the
 * device. After saving, it places one WifiListFragment in its own child container and a second,
 * separate instance in the activity's container.
 */
package com.proj.eden.configuration.ui.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.proj.eden.App
import com.proj.eden.R
import com.proj.eden.isNotEmpty
import com.proj.eden.model.WiFiModel
import com.proj.eden.model.WiFiModel.Config
import com.proj.eden.model.WiFiModel.Config.Wifi
import com.proj.eden.replaceFragment
import com.proj.eden.string

class WifiSetting : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val rootView = inflater.inflate(R.layout.fragment_wifi_setting, container, false)
        rootView.findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            // An empty field ends the click silently, with no message shown.
            if (rootView.findViewById<EditText>(R.id.ssid).isNotEmpty().not()) return@setOnClickListener
            if (rootView.findViewById<EditText>(R.id.password).isNotEmpty().not()) return@setOnClickListener
            // length() > 7 means eight or more characters; a shorter password is ignored without
            // any feedback.
            if (rootView.findViewById<EditText>(R.id.password).length() > 7) {

                // The settings are nested as WiFiModel, Config, Wifi and Data, and the Data flag
                // is always set to true.
                App.prefs.wifiData =
                    WiFiModel(
                        Config(
                            Wifi(
                                Wifi.Data(
                                    true,
                                    rootView.findViewById<EditText>(R.id.ssid).string(),
                                    rootView.findViewById<EditText>(R.id.password).string()
                                )
                            )
                        )
                    )

                // Two instances are created: this one goes in the child container, and a new one
                // replaces the activity's container.
                val fragment = WifiListFragment()
                childFragmentManager.beginTransaction().replace(
                    R.id.wifi_fragment,
                    fragment
                ).commit()

                (activity as AppCompatActivity).replaceFragment(
                    WifiListFragment(),
                    R.id.container
                )
            }
        }

        return rootView
    }
}
