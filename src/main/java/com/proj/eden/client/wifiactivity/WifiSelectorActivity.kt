/*
 * Lets the user pick a nearby Wi-Fi network and hands its SSID back to the activity that started
 * this one. searchDevice asks for Wi-Fi and location permissions through Dexter, shows a progress
 * bar, and after 500 ms either shows a toast when Wi-Fi is off or starts a WifiUtils scan. Scan
 * results with a non-empty SSID fill a WifiListAdapter, which forwards a tapped row through
 * WifiSelectedListener. The activity then puts that SSID under the "data" extra with RESULT_OK and
 * finishes. The refresh icon repeats the whole permission check and scan, and the back icon
 * finishes without setting a result.
 */
package com.proj.eden.client.wifiactivity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.wifi.ScanResult
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.proj.eden.R
import com.proj.eden.util.AppUtil
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener

class WifiSelectorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_selector)

        // The first scan starts as soon as the layout is set, before either click listener exists.
        searchDevice()

        findViewById<ImageView>(R.id.ivRefresh).setOnClickListener {
            searchDevice()

        }
        // No result is set on this path, so the caller gets Activity's default RESULT_CANCELED and
        // no "data" extra.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()

        }


    }

    fun searchDevice() {

        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .withListener(object : MultiplePermissionsListener {
                // The report is not read here, so the scan path below runs whatever the user
                // granted or denied.
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // The list is hidden and the progress bar shown before the delay, giving a
                    // loading state while the scan runs.
                    findViewById<RecyclerView>(R.id.rvWifiList).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    Handler().postDelayed(Runnable {
                        // When Wi-Fi is off only the toast appears; the progress bar stays visible
                        // and the list stays hidden until refresh is tapped.
                        if (!AppUtil.getWifiEnabledStatus(this@WifiSelectorActivity)) {
                            Toast.makeText(
                                this@WifiSelectorActivity,
                                "Please turn on mobile wifi",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            WifiUtils.withContext(this@WifiSelectorActivity).enableWifi()
                            WifiUtils.withContext(this@WifiSelectorActivity)
                                .scanWifi(object : ScanResultsListener {
                                    // The list is shown and the progress bar hidden before
                                    // filtering, so a scan with no named networks still reveals
                                    // the RecyclerView with whatever adapter it had before.
                                    override fun onScanResults(scanResults: MutableList<ScanResult>) {
                                        findViewById<RecyclerView>(R.id.rvWifiList).visibility =
                                            View.VISIBLE
                                        findViewById<ProgressBar>(R.id.progress).visibility =
                                            View.GONE
                                        // Keep only networks with a visible SSID
                                        val wifiList: MutableList<ScanResult> = java.util.ArrayList()
                                        for (scanResult in scanResults){
                                            if (!TextUtils.isEmpty(scanResult.SSID)){
                                                wifiList.add(scanResult)
                                            }
                                        }

                                        // Example: three results, one with an empty SSID, give a
                                        // two-row list; if every SSID is empty, the layout manager
                                        // and adapter are not replaced.
                                        if (wifiList.size>0){
                                            findViewById<RecyclerView>(R.id.rvWifiList).layoutManager =
                                                LinearLayoutManager(
                                                    this@WifiSelectorActivity,
                                                    RecyclerView.VERTICAL,
                                                    false
                                                )
                                            // Each scan builds a new adapter around the filtered
                                            // list rather than updating the old one.
                                            val adapter = WifiListAdapter(
                                                wifiList,
                                                object : WifiSelectedListener {
                                                    override fun onWifiSelected(scanResult: ScanResult) {
                                                        val returnIntent = Intent()
                                                        returnIntent.putExtra(
                                                            "data",
                                                            scanResult.SSID
                                                        )
                                                        // The caller reads the chosen SSID from the "data"
                                                        // extra when the result is RESULT_OK.
                                                        setResult(Activity.RESULT_OK, returnIntent)
                                                        finish()
                                                    }

                                                })

                                            findViewById<RecyclerView>(R.id.rvWifiList).adapter =
                                                adapter
                                            if (scanResults.size>0){
                                                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

                                            }
                                        }

                                    }

                                })
                                .start()

                        }

                    }, 500L)


                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continuing without an explanation lets Dexter show the system permission
                    // dialog again.
                    token?.continuePermissionRequest()
                }


            })
            .check()
    }

    override fun onResume() {
        super.onResume()

    }


    /**
     * Shows one row per network and forwards taps to the listener; it works directly on the list
     * it is given, so removals here also change the caller's list.
     */
    class WifiListAdapter(
        val wifinetworks: MutableList<ScanResult>,
        val wifiSelectedListener: WifiSelectedListener
    ) :
        RecyclerView.Adapter<WifiListAdapter.WifiViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
            return WifiViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_wifi_list_item, parent, false)
            )
        }

        /**
         * A row whose SSID is empty is hidden and its entry is removed from wifinetworks, so
         * getItemCount drops by one; the activity already filters such entries, so normally the
         * visible branch runs.
         */
        override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
            val wifinetwork = wifinetworks.get(position);
            if (!TextUtils.isEmpty(wifinetwork.SSID)){
                Log.e("TAG", "onBindViewHolder: "+wifinetwork.SSID )
                holder.itemView.visibility = View.VISIBLE
                holder.cardWifi.visibility = View.VISIBLE
                holder.tvDeviceSsid.text = wifinetwork.SSID
            }else{
                holder.itemView.visibility = View.GONE
                holder.cardWifi.visibility = View.GONE
                wifinetworks.removeAt(position)
            }

            // The click handler captures the ScanResult read at bind time, so a tap reports the
            // network that was shown in that row.
            holder.itemView.setOnClickListener {
                wifiSelectedListener.onWifiSelected(wifinetwork)

            }


        }

        /**
         * The count follows the current list size, including any removals made while binding.
         */
        override fun getItemCount(): Int {
            return wifinetworks.size
        }

        /**
         * Holds the SSID text and the card wrapping it, both looked up once per inflated row.
         */
        class WifiViewHolder(itemsView: View) : RecyclerView.ViewHolder(itemsView) {
            val tvDeviceSsid: TextView = itemsView.findViewById(R.id.tvSSid)
            val cardWifi: CardView = itemsView.findViewById(R.id.cardWifi)


        }

    }

    /**
     * Carries the chosen ScanResult from the adapter back to the activity, which decides what to
     * return.
     */
    interface WifiSelectedListener {
        fun onWifiSelected(scanResult: ScanResult)

    }

}
