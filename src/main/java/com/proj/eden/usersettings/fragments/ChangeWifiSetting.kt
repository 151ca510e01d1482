/*
 * Lets the user choose a Wi-Fi network and password for the device in its arguments, then hands
 * them on to WifiIntroPanel. onCreateView fills the SSID field from the current connection.
 * Tapping the SSID row opens WifiSelectorActivity, and onActivityResult writes the chosen name
 * back into tvSSid. Helper methods scan for networks whose SSID contains deviceId, join such a
 * network, and then post the home credentials to it with connecttolocal. Afterwards they restore
 * the earlier connection saved in netid, and two receivers report scan results through
 * WifiConnected.
 */
package com.proj.eden.usersettings.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.proj.eden.R
import com.proj.eden.client.MainActivity
import com.proj.eden.client.wifiactivity.WifiSelectorActivity
import com.proj.eden.network.RestApi
import com.proj.eden.replaceFragment
import com.proj.eden.util.AppUtil
import com.thanosfisherman.wifiutils.WifiUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * deviceId and tvSSid are set in onCreateView, so the other methods may only run after the view
 * exists.
 */
class ChangeWifiSetting : Fragment() {
    /**
     * Comes from the arguments bundle, and SSIDs are matched against it as a substring.
     */
    lateinit var deviceId: String
    /**
     * searchDevice rewrites this for each scan result it checks.
     */
    var isDeviceFound: Boolean = false

    lateinit var tvSelectedDevice: TextView
    lateinit var tvSSid: TextView

    /**
     * connectToWPAWiFi dismisses this field only if it was set, while connecttolocal builds and
     * dismisses its own local dialog with the same name.
     */
    lateinit var pd: Dialog
    /**
     * Holds the id of the network in use before the module network was joined. If it still has its
     * starting value when connecttolocal finishes, Wi-Fi is turned off instead of re-enabling a
     * network.
     */
    var netid = 10101

    companion object {
        /**
         * The id is stored under KEY_DEVICE_ID, and onCreateView reads it back with
         * requireArguments, which throws if there is no bundle.
         */
        fun newInstance(deviceId: String): ChangeWifiSetting = ChangeWifiSetting().apply {
            val args = Bundle()
            args.putString(KEY_DEVICE_ID, deviceId)
            this.arguments = args
        }

        const val KEY_DEVICE_ID = "DEVICE_ID"
        /**
         * Request code that onActivityResult checks for.
         */
        const val WIFI_SELECTOR_CODE=100
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_change_wifi_setting, container, false)
        // If the key is missing, getString gives null and toString turns that into the text
        // "null".
        deviceId = requireArguments().getString(KEY_DEVICE_ID).toString()
        Log.e("SimpleDialog", "onCreateView: $deviceId")

        view.findViewById<LinearLayout>(R.id.containerSSid).setOnClickListener {
            // The selector opens only when AppUtil reports Wi-Fi as on, and otherwise a toast asks
            // the user to turn it on.
            if (AppUtil.getWifiEnabledStatus(requireContext())) {
                startActivityForResult(Intent(context, WifiSelectorActivity::class.java),
                    WIFI_SELECTOR_CODE)
            } else {
                Toast.makeText(requireContext(), "Please TURN ON wifi", Toast.LENGTH_SHORT).show()
            }
        }

        // Set Default SSID
        val wifiManager =
            requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifiManager.connectionInfo
        // The field is prefilled only after the supplicant has finished associating. Quotes are
        // stripped, so "\"Home\"" becomes Home, and the "<unknown ssid>" placeholder leaves the
        // field empty.
        if (connectionInfo.supplicantState == SupplicantState.COMPLETED) {
            var ssid = connectionInfo.ssid?.replace("\"", "")
            if (!ssid!!.contains("<unknown ssid>", true)) {
                val ssidd: TextView = view.findViewById(R.id.ssidd)
                ssidd.text = ssid
            }
        }

        // This is the same view filled above, and onActivityResult later replaces its text with
        // the selector's choice.
        tvSSid=view.findViewById<TextView>(R.id.ssidd)

        tvSelectedDevice=view.findViewById<TextView>(R.id.tvSelectedDevice)
        view.findViewById<MaterialButton>(R.id.submitt).setOnClickListener {


            // The SSID is checked before the password, so only the first missing value is
            // reported.
            if (TextUtils.isEmpty(tvSSid.text.toString())){
                Toast.makeText(requireContext(), "Please select a wifi network", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val passwd: EditText = view.findViewById(R.id.passwordd)
            if (TextUtils.isEmpty(passwd.text.toString())){
                Toast.makeText(requireContext(), "Please enter the wifi password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Both values are read when tapped and passed to WifiIntroPanel, which replaces this
            // fragment in R.id.container.
            val ssid = view.findViewById<TextView>(R.id.ssidd).text.toString()
            val pass = view.findViewById<EditText>(R.id.passwordd).text.toString()
            (activity as AppCompatActivity).replaceFragment(
                WifiIntroPanel.newInstance(deviceId, ssid, pass),
                R.id.container
            )
        }

        view.findViewById<MaterialButton>(R.id.back).setOnClickListener {
            val fragmentManager = fragmentManager
            // Pops a back-stack entry if there is one, and otherwise finishes the host activity.
            if (fragmentManager!!.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity?.finish()
            }
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("SimpleDialog", "onActivityResult: $requestCode$resultCode", )
        // Only a RESULT_OK reply to WIFI_SELECTOR_CODE is used, and the SSID comes from the "data"
        // extra.
        if(requestCode==WIFI_SELECTOR_CODE && resultCode== Activity.RESULT_OK){

           val ssid= data!!.getStringExtra("data")
            tvSSid.text=ssid

        }
    }


    /**
     * The permissions are requested through Dexter, and the scan starts from the listener without
     * reading the report.
     */
    fun searchDevice(rootView: View) {
        Dexter
            .withContext(requireContext())
            .withPermissions(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    WifiUtils.withContext(requireContext()).scanWifi {
                        // Each result that does not match sets the not-found text. The first SSID
                        // containing deviceId, ignoring case, is shown and stops the loop. With
                        // results [Home, Dev-ABC] and deviceId "abc", the label shows the
                        // not-found text and then "Dev-ABC".
                        for (scanResult in it) {

                            Log.e("SimpleDialog", "onScanResults: ${scanResult.SSID}")

                            if (!scanResult.SSID.contains(deviceId, true)) {
                                isDeviceFound = false
                                rootView.findViewById<TextView>(R.id.tvSelectedDevice).text =
                                    "Device not found. Tap to retry"
                            } else {
                                isDeviceFound = true
                                rootView.findViewById<TextView>(R.id.tvSelectedDevice).text =
                                    scanResult.SSID
                                break
                            }
                        }
                    }.start()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?,
                ) {
                    // Continuing goes straight to the system permission prompt, with no custom
                    // explanation.
                    token?.continuePermissionRequest()
                }

            })
            .check()
    }


    /**
     * Callbacks the two receivers use to report what they find.
     */
    interface WifiConnected {
        fun onConnected(ssid: String)
        fun onDeviceFound(found: Boolean)
    }


    /**
     * ssid and pass are for the module network joined here, while wifiid and wifipass are only
     * passed on to connecttolocal. WifiConfiguration expects the SSID and key wrapped in quotes.
     */
    fun connectToWPAWiFi(
        ssid: String,
        pass: String,
        wifiid: String,
        wifipass: String,
    ) {
        val conf = WifiConfiguration()
        conf.SSID = "\"" + ssid + "\""
        conf.preSharedKey = "\"" + pass + "\""
        Log.d("keys--->", conf.SSID)
        val wm = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        wm!!.isWifiEnabled = true
        val netwrk = wm.addNetwork(conf)
        val wmiinfo = wm.connectionInfo
        // A networkId of -1 means no current network, so in that case netid keeps its previous
        // value.
        if (wmiinfo.networkId != -1) netid = wmiinfo.networkId
        // The current network is disabled so the system switches to the newly added one.
        wm.disableNetwork(wmiinfo.networkId)
        wm.enableNetwork(netwrk, true)
        val handler = Handler(Looper.getMainLooper())
        // Give the module network time to connect before checking the result
        handler.postDelayed(object : Runnable {
            override fun run() {
                val info = wm.connectionInfo
                // connectionInfo also reports the SSID in quotes, so it is compared with the
                // quoted conf.SSID.
                if (info.ssid == conf.SSID) {
                    Toast.makeText(context,
                        "Connected to Module.Processing Request..",
                        Toast.LENGTH_SHORT)
                        .show()

                    if (::pd.isInitialized) pd.dismiss()
                    // The module network id is passed on so connecttolocal can disable it once it
                    // is done.
                    connecttolocal(wifiid, wifipass, wm, netwrk)
                } else {
                    if (::pd.isInitialized) pd.dismiss()
                    Toast.makeText(context,
                        "Configuration Failure.Error in Connecting to Module.Please Try Again.",
                        Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }, 5000)
    }

    /**
     * Shows a full-screen dialog that cannot be cancelled, then sends {"ssid","pass"} as JSON to
     * the local RPC service.
     */
    fun connecttolocal(ssid: String, pass: String, wm: WifiManager, netwrk: Int) {
        val pd = Dialog(requireContext(), android.R.style.Theme_Black)
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.remove_border, null)
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pd.setCancelable(false)
        pd.window?.setBackgroundDrawableResource(R.color.transparent1)
        pd.setContentView(v)
        pd.show()


        val json = JsonObject()
        json.addProperty("ssid", ssid)
        json.addProperty("pass", pass)


        Log.d("json :", "ssid=$ssid")
        val service = RestApi.localService("http://192.168.4.1/rpc/")
        service.invokerpc(json).enqueue(object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>?,
                response: Response<JsonObject>?,
            ) {
                if (response != null) {
                    val jso = response.body()
                    val type = jso?.get("type")
                    // Success means the body has a primitive "type" field, and any other body is
                    // treated as failure.
                    if (type != null && type.isJsonPrimitive) {
                        // Every outcome disables the module network and then re-enables netid or
                        // turns Wi-Fi off, so the device does not stay on the module network.
                        wm.disableNetwork(netwrk)
                        if (netid != 10101) wm.enableNetwork(netid,
                            true) else wm.isWifiEnabled = false
                        Toast.makeText(context, "Saving Configuration..", Toast.LENGTH_SHORT).show()
                        pd.dismiss()
                        // After success, MainActivity is started on top of this screen.
                        startActivity(Intent(activity, MainActivity::class.java))
                    } else {
                        wm.disableNetwork(netwrk)
                        if (netid != 10101) wm.enableNetwork(netid,
                            true) else wm.isWifiEnabled = false
                        Toast.makeText(context,
                            "Configuration Failed. Please Try Again",
                            Toast.LENGTH_SHORT)
                            .show()
                        pd.dismiss()
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                wm.disableNetwork(netwrk)
                if (netid != 10101) wm.enableNetwork(netid,
                    true) else wm.isWifiEnabled = false
                Toast.makeText(context,
                    "Configuration Failed. Please Try Again",
                    Toast.LENGTH_SHORT)
                    .show()
                pd.dismiss()
            }
        })
    }

    class WifiBroadcastReceiver(
        private val deviceId: String,
        private val wifi: WifiManager,
        private val listener: WifiConnected,
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The loop does not stop at a match, so the last SSID containing deviceId is reported,
            // and the match is case-sensitive. If nothing matches, the string "null" is sent to
            // onConnected.
            var deviceSSID = "null"
            val scanResults = wifi.scanResults
            for (result in scanResults) {
                val wifiInfo = wifi.connectionInfo
                wifiInfo.networkId
                Log.d("scanresulytt", result.SSID.toString())
                if (result.SSID.contains(deviceId, false)) {
                    deviceSSID = result.SSID.toString()

                }
            }
            listener.onConnected(deviceSSID)
        }

    }

    class SelectedDeviceBroadcastReceiver(
        private val deviceId: String,
        private val wifi: WifiManager,
        private val listener: WifiConnected,
    ) : BroadcastReceiver() {
        /**
         * The match ignores case, and the loop stops after the first match. For example, [Net,
         * MyDEV, Other] with deviceId "dev" reports true after the second entry.
         */
        override fun onReceive(context: Context, intent: Intent) {
            var isDeviceFound = false
            val scanResults = wifi.scanResults
            for (result in scanResults) {
                if (isDeviceFound) break
                isDeviceFound = result.SSID.contains(deviceId, true)
            }

            listener.onDeviceFound(isDeviceFound)
        }

    }

}
