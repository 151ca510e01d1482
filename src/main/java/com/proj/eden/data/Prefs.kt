/*
 * Keeps a login flag and a WiFiModel in one SharedPreferences file; setters use apply(), so writes
 * land in memory at once and reach disk in the background.
 */
package com.proj.eden.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.proj.eden.model.WiFiModel

class Prefs(context: Context) {

    val PREFS_FILENAME = "com.proj.eden"
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, 0)
    private val bearer = "bearer"
    private val loggedin = "loggedin"
    private val WIFI_KEY = "wifi"

    fun isLoggedIn(): Boolean {
        return prefs.getBoolean(loggedin, false)
    }

    fun setLoggedIn(value: Boolean) {
        prefs.edit().putBoolean(loggedin, value).apply()
    }


    /**
     * The model is stored as one Gson JSON string under a single key, so every read parses the
     * whole object anew.
     */
    var wifiData: WiFiModel
        get() = Gson().fromJson(prefs.getString(WIFI_KEY, ""), WiFiModel::class.java)
        set(value) {
            prefs.edit().putString(WIFI_KEY, Gson().toJson(value)).apply()
        }
}
