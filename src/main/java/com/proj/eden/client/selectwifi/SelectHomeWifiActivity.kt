/*
 * Lets the user pick a home Wi-Fi network and enter its password, then hands the SSID, password,
 * room id and device type to the configuration instruction screen. onCreate reads the extras,
 * wires the back, refresh, autofill and submit controls, and either shows the GPS dialog or scans.
 * onRestart repeats that GPS check and scan when the activity comes back to the front.
 * searchDevice requests location permissions, scans, fills the spinner and preselects the network
 * recorded in connectedWifi. selectedSSid is the shared choice: the spinner listener and saved
 * credentials set it, and submit checks it.
 */
package com.proj.eden.client.selectwifi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.proj.eden.R
import com.proj.eden.client.configurationinstruction.ConfigurationInstructionActivity
import com.proj.eden.client.deviceconfigstatus.DeviceConfigStatusActivity
import com.proj.eden.client.selectdevice.GpsDialogListener
import com.proj.eden.dialog.GpsDialog
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.util.AppUtil
import com.thanosfisherman.wifiutils.WifiUtils
import kotlinx.android.synthetic.main.activity_select_home_wifi.*

import java.util.ArrayList

class SelectHomeWifiActivity : AppCompatActivity() {

    lateinit var sharedPrefs: SharedPrefs
    /**
     * SSID of the current connection with its quotes removed. It stays empty when the phone is not
     * associated or the SSID reads as unknown, and the spinner uses it to preselect an entry.
     */
    var connectedWifi: String = ""
    lateinit var roomId: String
    lateinit var deviceType: String
    /**
     * An empty string means no network is chosen, and submit refuses to continue. The spinner
     * listener or the autofill checkbox sets it, and unchecking autofill clears it.
     */
    var selectedSSid: String = ""
    var connectedWifiSSid: String = ""

    companion object {
        @JvmStatic
        fun start(context: Context, roomId: String, deviceType:String)
        {
            // The extra keys must match the ones onCreate reads with !!, because a missing extra
            // makes onCreate throw.
            val intent = Intent(context, SelectHomeWifiActivity::class.java).putExtra("ROOM_ID",roomId).putExtra("DEVICE_TYPE",deviceType)
            Log.e(DeviceConfigStatusActivity.TAG, "start: "+deviceType )
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_home_wifi)

        roomId = intent.getStringExtra("ROOM_ID")!!
        deviceType = intent.getStringExtra("DEVICE_TYPE")!!
        sharedPrefs = SharedPrefs(this)

        ivBack.setOnClickListener { finish() }

        ivRefresh.setOnClickListener {
            if (AppUtil.getGpsEnabledStatus(this)) {
                searchDevice()
            } else {
                openGpsDialog()
            }
        }

        // Checking the box shows the saved SSID instead of the spinner. If the saved SSID is
        // "N/A", the UI is reverted and the box is unchecked, which runs this listener again
        // through the else branch.
        cb_autofill.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                spinner_wifi.visibility = View.GONE
                ivRefresh.visibility = View.GONE
                tvSelectedWifi.visibility = View.VISIBLE
                // "N/A" is what this code treats as no saved credentials.
                if (!sharedPrefs.getWifiSSid().equals("N/A", ignoreCase = true)) {
                    selectedSSid = sharedPrefs.getWifiSSid()
                    tvSelectedWifi.text = selectedSSid
                    wifipassword.setText(sharedPrefs.getWifiPwd())
                } else {
                    ivRefresh.visibility = View.VISIBLE
                    spinner_wifi.visibility = View.VISIBLE
                    tvSelectedWifi.visibility = View.GONE
                    cb_autofill.isChecked = false
                    Toast.makeText(this, "No saved credentials", Toast.LENGTH_SHORT).show()
                }
            } else {
                ivRefresh.visibility = View.VISIBLE
                spinner_wifi.visibility = View.VISIBLE
                tvSelectedWifi.visibility = View.GONE
                // Unchecking clears the password and selection, then replays the spinner's
                // listener for its current position so selectedSSid returns to the spinner's
                // network. For example, with index 2 selected it becomes wifis[2].SSID.
                spinner_wifi.setPrompt("")
                wifipassword.setText("")
                selectedSSid = ""
                val position = spinner_wifi.selectedItemPosition
                // Before a scan has filled the spinner there is no valid position, so selectedSSid
                // stays empty and submit asks the user to pick a network.
                if (position != AdapterView.INVALID_POSITION) {
                    spinner_wifi.onItemSelectedListener?.onItemSelected(
                        spinner_wifi,
                        spinner_wifi.selectedView,
                        position,
                        spinner_wifi.selectedItemId
                    )
                }
            }
        }

        // Validation order is network first, then a non-empty password. Only when both pass does
        // the flow move on.
        btnSubmit.setOnClickListener {
            if (selectedSSid == "") {
                Toast.makeText(this, "Please select a wifi", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(wifipassword.getText().toString())) {
                Toast.makeText(this, "Please enter wifi password", Toast.LENGTH_SHORT).show()
            } else {
                // Credentials are stored only when cb_save is checked. The autofill branch above
                // reads these same values later.
                if (cb_save.isChecked) {
                    sharedPrefs.putWIfiPWD(wifipassword.getText().toString())
                    sharedPrefs.putWIfiSSid(selectedSSid)
                }
                ConfigurationInstructionActivity.start(
                    this,
                    selectedSSid,
                    wifipassword.getText().toString(),
                    roomId,deviceType
                )
            }
        }

        // Initial scan. Without GPS the dialog is shown instead, and the scan happens after the
        // user returns through onRestart.
        if (!AppUtil.getGpsEnabledStatus(this)) {
            openGpsDialog()
        } else {
            searchDevice()
        }

        val wifiManager = applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // The SSID is read only once association has finished. Otherwise connectedWifi stays empty
        // and nothing is preselected.
        if (SupplicantState.COMPLETED == wifiInfo.supplicantState) {
            // the reported SSID is wrapped in quotes
            var ssId: String? = wifiInfo.ssid
            ssId = ssId?.replace("\"", "")
            // The "<unknown ssid>" placeholder is skipped so that it can never match a scan
            // result.
            if (!ssId!!.contains("<unknown ssid>", ignoreCase = true)) {
                connectedWifi = ssId
            }
        }
    }

    /**
     * Runs on return from location settings or any other screen. The GPS check and scan are
     * repeated so the list reflects the current state.
     */
    override fun onRestart() {
        if (!AppUtil.getGpsEnabledStatus(this)) {
            openGpsDialog()
        } else {
            searchDevice()
        }
        super.onRestart()
    }

    /**
     * Shows a non-cancelable GPS prompt. "Open settings" dismisses it and launches the location
     * settings screen, and the later onRestart triggers the scan. If showing the dialog throws,
     * the code falls back to scanning directly.
     */
    fun openGpsDialog() {
        try {
            val gpsDialog = GpsDialog.newInstance()
            gpsDialog.setGpsListener(object : GpsDialogListener {
                override fun onOpenSetting() {
                    try {
                        gpsDialog.dismiss()
                        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(intent)
                    } catch (e: Exception) {
                    }
                }

                override fun calcel() {
                    gpsDialog.dismiss()
                }
            })
            gpsDialog.isCancelable = false
            val supportFragmentManager: FragmentManager? = supportFragmentManager
            if (supportFragmentManager != null) {
                gpsDialog.show(supportFragmentManager, "GpsDialog")
            }

        } catch (e: Exception) {
            searchDevice()
            Log.e("TAG", "openGpsDialog: ${e.message}")
        }
    }


    /**
     * Requests both location permissions through Dexter, since Wi-Fi scan results are tied to
     * location access. It then scans and rebuilds the spinner from the results.
     */
    @SuppressLint("MissingPermission")
    fun searchDevice() {
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    Log.e("TAG", "onPermissionsChecked: ${report?.areAllPermissionsGranted()}")
                    // If the report is null or any permission is denied, nothing further happens
                    // and the current UI is left as it is.
                    if (report != null && report.areAllPermissionsGranted()) {
                        // The progress view is shown while scanning. The callback hides it and
                        // shows the list and instructions again.
                        rlProgressbar.visibility = View.VISIBLE
                        tvWifiInstruction.visibility = View.GONE
                        llWifiInfo.visibility = View.GONE
                        WifiUtils.withContext(this@SelectHomeWifiActivity)
                            .scanWifi { scanResults ->
                                rlProgressbar.visibility = View.GONE
                                llWifiInfo.visibility = View.VISIBLE
                                tvWifiInstruction.visibility = View.VISIBLE
                                // An empty scan leaves the spinner's previous adapter and
                                // selection untouched.
                                if (scanResults.size > 0) {
                                    // networks without an SSID are not offered
                                    val wifis = ArrayList<ScanResult>()
                                    for (result in scanResults) {
                                        if (!TextUtils.isEmpty(result.SSID)) {
                                            wifis.add(result)
                                        }
                                    }
                                    // The adapter and the listener share the same filtered list,
                                    // so spinner position i always maps to wifis[i].
                                    val wifiSpinnerAdapter = WifiSpinnerAdapter(
                                        applicationContext,
                                        wifis
                                    )
                                    spinner_wifi.adapter = wifiSpinnerAdapter
                                    spinner_wifi.onItemSelectedListener = object :
                                        AdapterView.OnItemSelectedListener {
                                        override fun onItemSelected(
                                            adapterView: AdapterView<*>?,
                                            view: View?,
                                            i: Int,
                                            l: Long
                                        ) {
                                            selectedSSid = wifis[i].SSID
                                        }
                                        override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                                    }

                                    // preselect the network the phone is connected to
                                    for ((index, result) in wifis.withIndex()) {
                                        if (connectedWifi
                                                .contentEquals(result.SSID)
                                        ) {
                                            // Moving the selection lets the listener above report
                                            // it, which sets selectedSSid to the connected
                                            // network.
                                            spinner_wifi.setSelection(index, true)
                                        }
                                    }
                                }
                            }.start()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // The request continues without showing any rationale UI.
                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener(object : PermissionRequestErrorListener {
                // Permission request errors are only logged, and no scan takes place.
                override fun onError(error: DexterError?) {
                    Log.e("TAG", "onError: ${error?.name}")
                }

            })
            .check()
    }

}
