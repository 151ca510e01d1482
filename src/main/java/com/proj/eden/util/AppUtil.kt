/*
 * Static helpers that check device radio and network state, hide the soft keyboard, read the
 * screen height and measure the gap between two Calendar times. Each function looks up its system
 * service from the passed context on every call and keeps no state between calls.
 * getMobileDataConnectionStatus reports whether mobile data is switched on by delegating to
 * isInternetIsConnected; it only logs the result of getConnectionType.
 */
package com.proj.eden.util

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import java.util.Calendar

class AppUtil {
    companion object {
        fun getMobileDataConnectionStatus(context: Context): Boolean {
            Log.e("TAG", "getMobileDataConnectionStatus: " + getConnectionType(context))
            Log.e("TAG", "getMobileDataConnectionStatus: " + isInternetIsConnected(context))
            return isInternetIsConnected(context)
        }


        /**
         * Returns true only when the active network carries cellular transport. Wi-Fi, no active
         * network, a null manager or any other transport give false. Cellular is checked first, so
         * a network reporting both transports counts as true. API 23 and later read
         * NetworkCapabilities; older releases use the legacy NetworkInfo type.
         */
        fun getConnectionType(context: Context): Boolean {
            var result = false
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cm != null) {
                    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                    if (capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            result = true
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            result = false
                        }
                    }
                }
            } else {
                if (cm != null) {
                    val activeNetwork = cm.activeNetworkInfo
                    if (activeNetwork != null) {
                        if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
                            result = true
                        } else if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                            result = false
                        }
                    }
                }
            }
            return result
        }


        fun isInternetIsConnected(context: Context): Boolean {
            val conman =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Reports whether the mobile data setting is on, not whether a connection is
                // actually up.
                return manager.isDataEnabled
            } else {
                // Older versions expose the mobile data state only through a hidden method
                val conman =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    val conmanClass = Class.forName(conman.javaClass.name)
                    val getMobileDataEnabledMethod =
                        conmanClass.getDeclaredMethod("getMobileDataEnabled")
                    getMobileDataEnabledMethod.isAccessible = true
                    return getMobileDataEnabledMethod.invoke(conman) as Boolean
                } catch (e: java.lang.Exception) {
                    // This path shows a Toast, so the call must run on a thread with a Looper. It
                    // then returns true, so callers treat an unknown state as mobile data being
                    // on.
                    Toast.makeText(
                        context,
                        "Failed to check mobile data status.Please turn OFF mobile data for further step",
                        Toast.LENGTH_LONG
                    ).show()
                    return true
                }
            }

        }




        fun getWifiEnabledStatus(context: Context): Boolean {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // True whenever the Wi-Fi radio is switched on, even if no network is joined.
            return wifiManager.isWifiEnabled
        }

        fun getGpsEnabledStatus(context: Context): Boolean {
            val service =
                context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked; network-based location is not considered.
            return service.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // True when an active network exists and reports itself connected; activeNetworkInfo
            // is read twice.
            return (cm.activeNetworkInfo != null
                    && cm.activeNetworkInfo!!
                .isConnected)
        }

        fun hideKeyboard(activity: Activity) {
            val view: View?
            val inputManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = activity.currentFocus
            // When nothing has focus, a new View stands in so a window token can still be read.
            view = if (currentFocus == null) View(activity) else currentFocus
            inputManager.hideSoftInputFromWindow(view!!.windowToken, 0)
        }

        fun hideKeyboardFrom(context: Context, view: View) {
            val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun getScreenHeight(context: Activity): Int {
            val displayMetrics = DisplayMetrics()
            val width: Int
            val height: Int
            context.windowManager.defaultDisplay.getMetrics(displayMetrics)
            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels

            return height
        }

        fun getHoursDiff(c1: Calendar, c2: Calendar): Int {
            val d1 = c1.time
            val d2 = c2.time
            // Whole hours from c2 to c1, truncated toward zero and negative when c1 is earlier.
            // For example, c1 at 10:45 and c2 at 08:00 are 165 minutes apart, giving 2.
            return ((d1.time - d2.time) / (60 * 60 * 1000)).toInt()
        }

        fun getMinuteDiff(c1: Calendar, c2: Calendar): Int {
            val d1 = c1.time
            val d2 = c2.time
            // Only the minutes left over after whole hours: the same 165 minutes give 45. Kotlin's
            // % keeps the dividend's sign, so an earlier c1 yields 0 to -59, which pairs with
            // getHoursDiff to form hours plus minutes.
            return ((d1.time - d2.time) / (60 * 1000) % 60).toInt()
        }
    }
}
