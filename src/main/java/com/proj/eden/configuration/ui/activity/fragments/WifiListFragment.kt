/*
 * Lists nearby device access points found by a Wi-Fi scan and, when one is tapped, joins it and
 * sends the stored Wi-Fi settings to it. onCreateView binds a SimpleAdapter to arraylist, turns
 * Wi-Fi on if it is off, starts a scan and registers a WifiBroadcastReceiver that adds matching
 * SSIDs to arraylist. A tap runs connectToWiFi, which adds a WPA network, opens the system Wi-Fi
 * picker and registers a WifiConnectedBroadcastReceiver for network state changes. When that
 * receiver sees a connection to a matching SSID, App.prefs.wifiData is posted through RestApi and
 * DeviceConfigFragment replaces this screen. Each receiver is kept in a field so that
 * onDestroyView and onDestroy can unregister any receiver that is still registered.
 */
package com.proj.eden.configuration.ui.activity.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.gson.JsonObject
import com.proj.eden.App
import com.proj.eden.R
import com.proj.eden.configuration.ui.activity.ConfigurationActivity
import com.proj.eden.network.RestApi
import com.proj.eden.replaceFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WifiListFragment : Fragment() {

  /**
   * Callback the two receivers use to report back: the scan receiver calls it after each batch of
   * results, and the connect receiver calls it after a matching connection.
   */
  interface WifiConnected {
    fun onConnected(ssid: String)
  }

  companion object {
    /**
     * The one map key that holds each row's SSID; the adapter's from array and the click handler
     * both read it, so they must stay in agreement.
     */
    var ITEM_KEY = "key"

    /**
     * Shared by every instance; each scanned SSID is appended here, including duplicates and names
     * that do not match, and nothing in this file clears it.
     */
    var ssidList: MutableList<String> = mutableListOf()
  }

  /**
   * Backing rows for the list; the scan receiver changes this same instance in place and then
   * notifies the adapter, so the adapter must stay bound to it.
   */
  var arraylist = ArrayList<HashMap<String, String>>()
  lateinit var adapter: SimpleAdapter

  private lateinit var wifiManager: WifiManager

  private var scanReceiver: WifiBroadcastReceiver? = null

  private var connectReceiver: WifiConnectedBroadcastReceiver? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_wifi_list, container, false)

    adapter = SimpleAdapter(
      activity,
      arraylist,
      R.layout.row,
      arrayOf(ITEM_KEY),
      intArrayOf(R.id.list_value)
    )
    view.findViewById<ListView>(R.id.list).adapter = adapter

    view.findViewById<ListView>(R.id.list).onItemClickListener =
      object : AdapterView.OnItemClickListener {
        override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
          // The row at position p2 is a HashMap, and its ITEM_KEY entry is the SSID to join.
          connectToWiFi((adapter.getItem(p2) as Map<*, *>)[ITEM_KEY].toString())
        }
      }
    wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (!wifiManager.isWifiEnabled) {
      context?.let {
        Toast.makeText(
          it,
          "wifiManager is disabled..making it enabled",
          Toast.LENGTH_SHORT
        ).show()
      }
      wifiManager.isWifiEnabled = true
    }
    wifiManager.startScan()
    // Declared before the callback so the callback can capture it and unregister the receiver once
    // results arrive.
    var wifiBroadcastReceiver: WifiBroadcastReceiver? = null

    val wifiConnected = object : WifiConnected {
      override fun onConnected(ssid: String) {
        // Clearing scanReceiver here stops onDestroyView from unregistering the same receiver a
        // second time.
        context?.unregisterReceiver(wifiBroadcastReceiver)
        scanReceiver = null
      }
    }
    wifiBroadcastReceiver =
      WifiBroadcastReceiver(arraylist, wifiManager, adapter, wifiConnected)
    context?.registerReceiver(
      wifiBroadcastReceiver,
      IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    )
    scanReceiver = wifiBroadcastReceiver
    return view
  }

  override fun onDestroyView() {
    scanReceiver?.let { context?.unregisterReceiver(it) }
    scanReceiver = null
    super.onDestroyView()
  }

  override fun onDestroy() {
    // The connect receiver is registered on the activity, so it is unregistered there and outlives
    // the view until the fragment itself is destroyed.
    connectReceiver?.let { activity?.unregisterReceiver(it) }
    connectReceiver = null
    super.onDestroy()
  }

  private fun connectToWiFi(ssid: String) {

    // Stays on screen until the settings push succeeds or fails.
    val dialog = ProgressDialog(context)
    dialog.setTitle("Connecting to device")
    dialog.show()

    val wifiConfig = getWifiConfiguration(ssid)

    wifiManager.addNetwork(wifiConfig)

    val service = RestApi.localService("http://192.168.4.1/rpc/")

    val intentFilter = IntentFilter()
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)

    // lateinit lets the listener refer to its own receiver so it can unregister itself on the
    // first matching connection.
    lateinit var connectedReceiver: WifiConnectedBroadcastReceiver
    connectedReceiver =
      WifiConnectedBroadcastReceiver(object : WifiConnected {
          var reboot = JsonObject()
        override fun onConnected(ssid: String) {
          context?.unregisterReceiver(connectedReceiver)
          connectReceiver = null
          reboot.addProperty("reboot", true)
          (activity as ConfigurationActivity).currentSsid = ssid.replace("Mongoose_", "")
          // On error the request is re-subscribed up to ten more times before the error branch
          // runs; it runs on the io scheduler and its result is handled on the main thread.
          service.pushWifiSettings(App.prefs.wifiData)
            .retry(10).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                  dialog.dismiss()
                  (activity as AppCompatActivity).replaceFragment(DeviceConfigFragment(), R.id.container)
                }, {
                dialog.dismiss()
                Toast.makeText(context, it.localizedMessage, Toast.LENGTH_LONG).show()
              })
        }
      })

    // The system picker completes the join; the receiver registered below detects the outcome.
    startActivity(Intent("android.net.wifi.PICK_WIFI_NETWORK"))

    // Drops the receiver left over from an earlier tap, so at most one connect receiver is
    // registered at a time.
    connectReceiver?.let { activity?.unregisterReceiver(it) }
    activity?.registerReceiver(connectedReceiver, intentFilter)
    connectReceiver = connectedReceiver
  }

  class WifiConnectedBroadcastReceiver(
    private val listener: WifiConnected
  ) : BroadcastReceiver() {

    override fun onReceive(
      context: Context,
      intent: Intent
    ) {
      // NETWORK_STATE_CHANGED_ACTION carries a NetworkInfo, and intents without one are ignored.
      val parcelableExtra =
        intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
      if (null != parcelableExtra) {
        val networkInfo = parcelableExtra
        val isConnected = networkInfo.state == NetworkInfo.State.CONNECTED
        if (isConnected) {
          val wm =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
          val connectionInfo = wm.connectionInfo
          val ssid = connectionInfo.ssid

          // The case-insensitive check lets only device access points trigger the listener, not
          // other networks the phone joins.
          if (ssid.contains("mongoose", true)) {
            listener.onConnected(ssid)
          }
        }
      }
    }
  }

  fun enableNework(
    ssid: String,
    netId: Int,
    wm: WifiManager
  ) {
    if (wm.setWifiEnabled(true)) {
      for (config in wm.configuredNetworks) {
        // Every saved network except ssid is disabled, so netId is the only candidate when
        // reconnecting.
        if (config.SSID != ssid) {
          wm.disableNetwork(config.networkId)
        }
      }
      wm.disconnect()
      wm.enableNetwork(netId, true)
      wm.reconnect()
    }
  }

  fun getWifiConfiguration(ssid: String): WifiConfiguration? {
    val wifiConfig = WifiConfiguration()
    // SSID and key are wrapped in double quotes, as WifiConfiguration expects for plain-text
    // values; for example, Net1 becomes "Net1".
    wifiConfig.SSID = String.format("\"%s\"", ssid)
    wifiConfig.preSharedKey = String.format("\"%s\"", "Mongoose")
    wifiConfig.allowedProtocols[WifiConfiguration.Protocol.RSN] = true
    wifiConfig.status = WifiConfiguration.Status.ENABLED
    wifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.TKIP] = true
    wifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.CCMP] = true
    // Allows WPA-PSK with TKIP and CCMP ciphers over both the WPA and RSN protocols, so both WPA
    // and WPA2 access points can be joined.
    wifiConfig.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK] = true
    wifiConfig.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.TKIP] = true
    wifiConfig.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.CCMP] = true
    wifiConfig.allowedProtocols[WifiConfiguration.Protocol.RSN] = true
    wifiConfig.allowedProtocols[WifiConfiguration.Protocol.WPA] = true
    return wifiConfig
  }

  class WifiBroadcastReceiver(private val arrayList: ArrayList<HashMap<String, String>>,private val wifi: WifiManager, private val adapter: SimpleAdapter, private val listener: WifiConnected) :
    BroadcastReceiver() {
    override fun onReceive(
      context: Context,
      intent: Intent
    ) {
      val results = wifi.scanResults

      for (result in results) {
        val item = HashMap<String, String>()

        ssidList.add(result.SSID)

        val connectionInfo = wifi.connectionInfo
        connectionInfo.networkId

        // Only SSIDs containing the marker, ignoring case, become rows; rows are only ever
        // appended, so a repeated broadcast adds the same SSIDs again.
        if (result.SSID.contains("Mongoose", true)) {
          item[ITEM_KEY] = result.SSID
          arrayList.add(item)
        }
      }
      // The fragment's callback ignores the SSID argument and unregisters this receiver, so only
      // the first scan broadcast fills the list.
      listener.onConnected(" ")
      adapter.notifyDataSetChanged()
    }
  }
}
