/*
 * Gives every subclassing activity a shared isConnected flag and a toast whenever internet
 * reachability changes while the activity is in the foreground. onResume seeds the flag from
 * AppUtil.isNetworkConnected and registers connectivityCallback for networks with the internet
 * capability, and onPause unregisters that same callback, so monitoring lasts only from resume to
 * pause. Callback events never set the flag directly: each one waits 200 ms, checks again, and
 * shows a toast only when that check disagrees with the stored flag.
 */
package com.proj.eden.base

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.proj.eden.util.AppUtil

@SuppressLint("Registered")
abstract class BaseActivity : AppCompatActivity() {

    val TAG = "BaseActivity"

    /**
     * Open to subclasses. It starts true, so no "resumed" toast can fire before the first check.
     * Within this class it changes only in checkConnectivity and in the callbacks' delayed
     * re-checks.
     */
    var isConnected = true

    private var monitoringConnectivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        // This uses the same version check as onPause, so the callback is registered and
        // unregistered as a pair. Registration happens before super.onResume.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            checkConnectivity()
        }
        super.onResume()
    }

    override fun onPause() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(connectivityCallback)
        }
        super.onPause()
    }

    private fun checkConnectivity() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        // Seeding the flag from a fresh check means a change that happened while the activity was
        // paused gives no toast. Only changes after this point are announced.
        isConnected = AppUtil.isNetworkConnected(this)

        Log.d(TAG, " NO NETWORK!")

        // Watch for connectivity changes
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()

        connectivityManager.registerNetworkCallback(request, connectivityCallback)
        this.monitoringConnectivity = true
    }

    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "INTERNET CONNECTED" + isConnected)
            // Comparing the re-check with the stored flag means several onAvailable calls, one per
            // network, give at most one toast for each false-to-true change.
            Handler().postDelayed({
                val connected = AppUtil.isNetworkConnected(this@BaseActivity)
                if (connected && !isConnected) {
                    isConnected = true
                    Toast.makeText(this@BaseActivity,
                        "Internet connection resumed", Toast.LENGTH_SHORT).show()
                }
            }, 200)
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "INTERNET LOST" + isConnected)
            Handler().postDelayed({
                val connected = AppUtil.isNetworkConnected(this@BaseActivity)
                // If one network is lost while another still gives internet, for example Wi-Fi
                // drops while mobile data stays up, connected stays true and no toast is shown.
                if (!connected && isConnected) {
                    isConnected = false
                    Toast.makeText(this@BaseActivity,
                        "Internet connection lost", Toast.LENGTH_SHORT).show()
                }
            }, 200)
        }
    }

    override fun onStop() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        super.onStop()
    }
}
