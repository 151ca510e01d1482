/*
 * Guides the user through joining a device's own Wi-Fi network and then sends that device the home
 * network name and password. The fragment reads the device id and credentials from its arguments,
 * and its button opens the system Wi-Fi settings so the user can pick the device network. The
 * first onResume only records the phone's current network id. Each later resume checks whether the
 * phone is now joined to a network whose name contains the device id, and if so calls
 * connecttolocal. That method posts the credentials as JSON through RestApi, then leaves the
 * device network and rejoins the recorded network, or restarts Wi-Fi if none was recorded.
 */
package com.proj.eden.usersettings.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.client.MainActivity
import com.proj.eden.client.deviceconfigstatus.DeviceConfigStatusActivity
import com.proj.eden.network.RestApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WifiInstructionsFragment : Fragment() {

    /**
     * Set from arguments in onCreateView before any onResume; onResume looks for it inside the
     * connected SSID.
     */
    lateinit var deviceId: String
    lateinit var wifiId: String
    lateinit var wifiPwd: String
    /**
     * True means the coming onResume is the initial one, which records the current network instead
     * of checking the connection.
     */
    var isFirstTime: Boolean = true
    /**
     * Network id to rejoin after configuration; if it is still 10101, no network was recorded and
     * the restore paths switch Wi-Fi off instead.
     */
    var netid: Int = 10101


    companion object {
        fun newInstance(deviceId: String, wifiId:String, wifiPwd: String):WifiInstructionsFragment{
            val args = Bundle()
            val fragment = WifiInstructionsFragment()
            args.putString(KEY_DEVICE_ID,deviceId)
            args.putString(KEY_WIFI_ID,wifiId)
            args.putString(KEY_WIFI_PASSWORD,wifiPwd)
            fragment.arguments = args
            return fragment
        }

        const val KEY_DEVICE_ID = "DEVICE_ID"
        const val KEY_WIFI_ID = "WIFI_ID"
        const val KEY_WIFI_PASSWORD = "WIFI_PASSWORD"
        const val WIFI_SELECTOR_CODE = 100
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_wifi_instruction, container, false)
        // The casts throw if an argument is missing, so newInstance must be used to create this
        // fragment.
        deviceId = requireArguments().getString(KEY_DEVICE_ID) as String
        wifiId = requireArguments().getString(KEY_WIFI_ID) as String
        wifiPwd = requireArguments().getString(KEY_WIFI_PASSWORD) as String

        // Reset whenever the view is rebuilt, so the next resume records the network again rather
        // than sending credentials.
        isFirstTime = true

        view.findViewById<MaterialButton>(R.id.btnOpenWifi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The user leaves the app here; coming back triggers onResume with isFirstTime
                // already false.
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        })

        return view
    }

    override fun onResume() {
        Log.e("SimpleDialog", "onResume: $isFirstTime")
        if (!isFirstTime) {
            val wifiManager: WifiManager =
                this.requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo: WifiInfo = wifiManager.connectionInfo
            // Only a finished association counts; in any other supplicant state the resume does
            // nothing.
            if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                var ssid = wifiInfo.ssid
                // Android returns the SSID wrapped in double quotes, so they are stripped before
                // matching.
                ssid = ssid?.replace("\"", "")
                Log.e("SimpleDialog", "onResume: $ssid")
                // The match ignores case, so deviceId "ab12" matches an SSID such as "Eden-AB12".
                if (ssid?.contains(deviceId, true) == true) {
                    //now connected to device wifi
                    //send wifi credentials to the device and save configuration
                    var ipAddress = wifiInfo.ipAddress
                    // Id of the device network, passed on so it can be disabled once the request
                    // ends.
                    val deviceNetId = wifiInfo.networkId
                    var IP_Address = Formatter.formatIpAddress(ipAddress)
                    connecttolocal(wifiId, wifiPwd, wifiManager, deviceNetId)


                } else
                    Toast.makeText(requireContext(), "Device connected with $ssid ", Toast.LENGTH_LONG).show()
            }
        }
        else {
            // An id of -1 means no network is joined, in which case netid keeps 10101.
            val currentNetId = (this.requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.networkId
            if (currentNetId != -1)
                netid = currentNetId
            isFirstTime=false
        }
        super.onResume()

    }

    /**
     * Shows a cancelable progress dialog, sends ssid and pass to the device's rpc endpoint, and in
     * every outcome disables the device network netwrk before restoring the phone's connection.
     */
    fun connecttolocal(ssid: String, pass: String, wm: WifiManager, netwrk: Int) {
        var dialog =
            Dialog(this.requireContext(), android.R.style.Theme_Black)
        var inflter = LayoutInflater.from(this.requireContext())
        val view1 = inflter.inflate(R.layout.remove_border, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent1)
        dialog.setTitle("Saving wifi configuration")
        dialog.setContentView(view1)
        dialog.show()

        var json = JsonObject()
        json.addProperty("ssid", ssid)
        json.addProperty("pass", pass)
        Log.d("json :", "ssid=$ssid")
        var ipadd = "http://192.168.4.1/rpc/"
        val service = RestApi.localService(ipadd)
        val call = service.invokerpc(json)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>?) {
                Log.e(
                    DeviceConfigStatusActivity.Companion.TAG,
                    "onResponse:res " + response?.body().toString()
                )
                Log.e(
                    DeviceConfigStatusActivity.Companion.TAG,
                    "onResponse:res " + response?.errorBody()?.string()
                )

                // Success requires a body with a "type" field; a missing body or field throws and
                // is handled by the catch below.
                if (response != null)
                    try {
                        var fileDataResponse = response.body()!!.get("type")
                        if (fileDataResponse.asString != null) {
                            // Leave the device network first, then rejoin the recorded network
                            // with priority.
                            wm!!.disableNetwork(netwrk)
                            if (netid != 10101)
                                wm!!.enableNetwork(netid, true)
                            else {
                                // With no recorded network, switching Wi-Fi off and on lets the
                                // system reconnect on its own.
                                wm!!.setWifiEnabled(false)
                                wm.setWifiEnabled(true)
                            }


                            // After one second the toast and navigation run; the two MainActivity
                            // flags are cleared before MainActivity is started again.
                            Handler().postDelayed({
                                Toast.makeText(context, "Configuration saved", Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                                MainActivity.scenario_check = false
                                MainActivity.frag_selected = false

                                startActivity(Intent(requireContext(), MainActivity::class.java))


                            }, 1000)
                        }
                    } catch (e: Exception) {
                        Log.e(DeviceConfigStatusActivity.Companion.TAG, "onResponse: " + e.message)
                        // Restores the connection as on success, except that Wi-Fi is left off
                        // when no network was recorded.
                        wm.disableNetwork(netwrk)
                        if (netid != 10101)
                            wm.enableNetwork(netid, true)
                        else
                            wm.setWifiEnabled(false)
                        Toast.makeText(context, "Configuration Failed. Please Try Again", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                else {
                    // A null response gets the same restore and failure toast.
                    wm!!.disableNetwork(netwrk)
                    if (netid != 10101)
                        wm!!.enableNetwork(netid, true)
                    else
                        wm!!.setWifiEnabled(false)
                    Toast.makeText(context, "Configuration Failed. Please Try Again", Toast.LENGTH_SHORT).show()
                }

            }

            override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                // Transport errors such as a timeout restore the connection in the same way as a
                // failed response.
                wm!!.disableNetwork(netwrk)
                if (netid != 10101)
                    wm!!.enableNetwork(netid, true)
                else
                    wm!!.setWifiEnabled(false)
                Toast.makeText(context, "Configuration Failed. Please Try Again", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                Log.e(DeviceConfigStatusActivity.Companion.TAG, "onFailure: " + t!!.message)
            }
        })

    }



}
