package com.proj.eden.usersettings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.proj.eden.R
import com.proj.eden.usersettings.fragments.ChangeWifiSetting

/**
 * Hosts the change-Wi-Fi steps for the device in the "deviceId" extra; the fragments replace each
 * other in R.id.container.
 */
class ChangeWifiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_wifi)

        if (savedInstanceState == null) {
            val deviceId = intent.getStringExtra("deviceId").toString()
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ChangeWifiSetting.newInstance(deviceId))
                .commit()
        }
    }
}
