/*
 * Shows steps for joining a device's own Wi-Fi access point, then checks the phone's connection
 * when the user comes back from the system Wi-Fi settings. start packs the home SSID, password,
 * room id and device type into the intent, and onCreate copies them into the fields. When the
 * activity restarts, onRestart compares the connected SSID with the device type. On a match it
 * passes the device id taken from the SSID and the phone's IP address on to
 * DeviceConfigStatusActivity; otherwise it shows a toast.
 */
package com.proj.eden.client.configurationinstruction

import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.proj.eden.R
import com.proj.eden.client.deviceconfigstatus.DeviceConfigStatusActivity

class ConfigurationInstructionActivity : AppCompatActivity() {
    /**
     * These fields hold the intent extras set in onCreate, and onRestart later reads them.
     */
    var homessid = ""
    var pwd = ""
    var roomId = ""
    var deviceType = ""

    companion object {
        const val SSID = "SSID"
        const val PWD = "PWD"
        const val ROOM_ID = "ROOM_ID"
        const val DEVICE_TYPE="DEVICE_TYPE"

        @JvmStatic
        fun start(context: Context,ssid:String,pwd:String,roomID:String,deviceId:String){
            val intent= Intent(context,ConfigurationInstructionActivity::class.java)
                .putExtra(SSID,ssid)
                .putExtra(PWD,pwd)
                .putExtra(ROOM_ID,roomID)
            .putExtra(DEVICE_TYPE,deviceId)
            Log.e(DeviceConfigStatusActivity.TAG, "start: $deviceId")
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_instruction)
        // The !! throws if any extra is missing, so callers must go through start with all four
        // values.
        homessid=intent.getStringExtra(SSID)!!
        pwd=intent.getStringExtra(PWD)!!
        roomId= intent.getStringExtra(ROOM_ID)!!
        deviceType= intent.getStringExtra(DEVICE_TYPE)!!

        // Opening Wi-Fi settings stops this activity, so onRestart runs when the user returns.
        findViewById<MaterialButton>(R.id.btnOpenWifi).setOnClickListener {
            val intent= Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

    }

    override fun onRestart() {
        val wifiManager=applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val wifiInfo=wifiManager.connectionInfo
        val supInfo=wifiInfo.supplicantState
        // The SSID is only checked once association has completed; in any other state nothing is
        // shown.
        if(supInfo == SupplicantState.COMPLETED) {
            // Android reports the SSID wrapped in quotes, so they are stripped before comparing.
            val connecteSsid = wifiInfo.ssid?.replace("\"","")
            // The device's access point is named "<deviceType>_<deviceId>"
            if (connecteSsid != null && connecteSsid.contains(deviceType, true) && connecteSsid.contains("_")) {
                // The text before the last underscore must equal deviceType, ignoring case:
                // "Plug_AB12" with deviceType "plug" gives "Plug" and matches, while "Plug_X_AB12"
                // gives "Plug_X" and fails.
                val lastSlashIndex=connecteSsid.lastIndexOf("_")
                val connectedDeviceId=connecteSsid.substring(0,lastSlashIndex)
                if(connectedDeviceId.equals(deviceType,true)) {
                    val  ipAddress: String = Formatter.formatIpAddress(wifiInfo.ipAddress)
                    // The device id is the SSID with "<deviceType>_" removed, ignoring case, so
                    // "Plug_AB12" gives "AB12". The IP integer is formatted as dotted text.
                    DeviceConfigStatusActivity.start(this, homessid, pwd, roomId,deviceType, connecteSsid.replace(
                        "${deviceType}_", "", true),ipAddress)

                    // The early return skips the mismatch toast and the second super.onRestart
                    // call below.
                    super.onRestart()
                    return
                }
            }
            Toast.makeText(this, "Device connected with $connecteSsid Please connect with device started with name $deviceType", Toast.LENGTH_LONG).show()
        }


        super.onRestart()
    }
}
