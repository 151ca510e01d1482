/*
 * Persists app settings in four private SharedPreferences files, each opened once when the object
 * is built from a Context. Each setting pairs a getter with a putter. The getter reads one fixed
 * key and returns a default when that key is absent. The putter opens an editor, writes that key
 * and calls apply(), so the new value is visible in memory at once while the disk write finishes
 * in the background. Some getters are also exposed as Kotlin properties that just delegate to
 * them. No call order is required: a read before any write returns the default.
 */
package com.proj.eden.helper

import android.content.Context
import android.content.SharedPreferences

class SharedPrefs
(context: Context) {
    // These are file names, not keys. PREFNAME3 ("sharedpref") backs preference3 and
    // PREFERENCE_NAME3 ("servicepreference") backs preference4.
    val PREFERENCE_NAME1 = "sharedpreference"
    val PREFERENCE_NAME2 = "sharedprefer"
    val PREFNAME3 = "sharedpref"
    //IMEI
    val PREFERENCE_NAME3 = "servicepreference"

    // A key belongs to one file, so the same key written through two different preference objects
    // would be two separate values.
    val preference1: SharedPreferences = context.getSharedPreferences(
            PREFERENCE_NAME1, Context.MODE_PRIVATE)

    val preference2: SharedPreferences = context.getSharedPreferences(
            PREFERENCE_NAME2, Context.MODE_PRIVATE
    )

    val preference3: SharedPreferences = context.getSharedPreferences(
            PREFNAME3, Context.MODE_PRIVATE
    )

    val preference4: SharedPreferences = context.getSharedPreferences(
            PREFERENCE_NAME3, Context.MODE_PRIVATE
    )

    // Key in preference1 for the home id, which reads back as the empty default until puthomeid
    // has run.
    val Pref_House_id = "home_id"

    //shared preference for home id
    fun gethomeid(): String =
        preference1.getString(Pref_House_id, "").toString()

    // apply() returns without waiting for the disk write and reports no failure, unlike commit().
    fun puthomeid(home_id: String) {
        val editor = preference1.edit()
        editor.putString(Pref_House_id, home_id)
        editor.apply()
    }

    //get Wifi SSid from SharedPreference
    fun getWifiSSid(): String =
        preference1.getString("WIFISSID", "N/A").toString()

    //put WifiSSid to SharedPreference
    fun putWIfiSSid(ssid: String) {
        val editor = preference1.edit()
        editor.putString("WIFISSID", ssid)
        editor.apply()
    }

    //get Wifi pwd from SharedPreference
    fun getWifiPwd(): String =
        preference1.getString("WIFIPWD", "N/A").toString()

    //put WifiPWD to SharedPreference
    fun putWIfiPWD(ssid: String) {
        // The argument is stored under WIFIPWD and read back by getWifiPwd, which returns "N/A"
        // until it is set.
        val editor = preference1.edit()
        editor.putString("WIFIPWD", ssid)
        editor.apply()
    }

    //get stored time zone location
    fun getLocation(): String =
        preference1.getString(
                "Location", "Asia/Kolkata").toString()
    // JvmName renames this getter because its default JVM name, getLocation, would clash with the
    // getLocation() function above. Reading location delegates to that function and yields
    // "Asia/Kolkata" when nothing is stored.
    @get:JvmName("locationValue") val location: String get() = getLocation()

    //put time zone location
    fun putLocation(location: String) {
        val editor = preference1.edit()
        editor.putString("Location", location)
        editor.apply()
    }

    //get Boolean state
    fun gettype(): Boolean =
        preference2.getBoolean("state", false)

    //put Boolean state
    fun puttype(state: Boolean) {
        // The state flag lives in preference2, not preference1, and reads false until
        // puttype(true) runs.
        val editor = preference2.edit()
        editor.putBoolean("state", state)
        editor.apply()
    }

    //get Boolean var flag
    fun getvar(): Boolean =
        preference2.getBoolean("var", false)

    //put Boolean var flag
    fun putvar(state: Boolean) {
        val editor = preference2.edit()
        editor.putBoolean("var", state)
        editor.apply()
    }

    fun getlatest(): String =
        preference2.getString("latest", "").toString()

    fun putlatest(state: String) {
        val editor = preference2.edit()
        editor.putString("latest", state)
        editor.apply()
    }

    // Read-only view of the loggedInOnCurrent key, false until putCurrentLogin(true) is called.
    val currentLogin: Boolean
        get() = preference2.getBoolean("loggedInOnCurrent", false)

    //put Boolean state for login on current device
    fun putCurrentLogin(state: Boolean) {
        val editor = preference2.edit()
        editor.putBoolean("loggedInOnCurrent", state)
        editor.apply()
    }

    // preference3 holds only this one_time flag, which stays false until putcheck stores true.
    fun getcheck(): Boolean =
        preference3.getBoolean("one_time", false)

    fun putcheck(service_check: Boolean) {
        val editor = preference3.edit()
        editor.putBoolean("one_time", service_check)
        editor.apply()
    }

    // Unlike the other string getters, the default here is the four-character text "null", so an
    // unset IMEI reads as that string and not as a Kotlin null.
    fun getimei(): String =
        preference4.getString("imei", "null").toString()
    // No JvmName is needed because the generated getter getImei differs in case from getimei, and
    // JVM names are case-sensitive.
    val imei: String get() = getimei()

    fun putimei(imei: String) {
        val editor = preference4.edit()
        editor.putString("imei", imei)
        editor.apply()
    }

    // Declared as String?, but the toString() call means the returned value is never null.
    fun getfirebasepasscode(): String?{
        return preference1.getString("firebase_passcode","").toString()
    }

    fun putfirebasepasscode(code:String){
        val editor = preference1.edit()
        editor.putString("firebase_passcode", code)
        editor.apply()
    }

    //get passcode
    fun getpasscode(): String? {
        return preference1.getString("passcode", "").toString()
    }

    //put passcode
    fun putpasscode(code: String) {
        val editor = preference1.edit()
        editor.putString("passcode", code)
        editor.apply()
    }

    fun setUniqueIdentifier(identifier: String) {
        val editor = preference1.edit()
        editor.putString("unique_identifier", identifier)
        editor.apply()
    }

    fun getUniqueIdentifier(): String {
        return preference1.getString("unique_identifier", "").toString()
    }
    // Renamed for the same reason as location, since getUniqueIdentifier() already exists as a
    // function.
    @get:JvmName("uniqueIdentifierValue") val uniqueIdentifier: String get() = getUniqueIdentifier()

    fun setAwsIdentifier(identifier: String) {
        val editor = preference1.edit()
        editor.putString("aws_identifier", identifier)
        editor.apply()
    }

    fun getAwsIdentifier(): String {
        return preference1.getString("aws_identifier", "").toString()
    }
    @get:JvmName("awsIdentifierValue") val awsIdentifier: String get() = getAwsIdentifier()

    fun setMobile(identifier: String) {
        val editor = preference1.edit()
        editor.putString("mobile_number", identifier)
        editor.apply()
    }

    fun getMobile(): String {
        return preference1.getString("mobile_number", "").toString()
    }
    // Both accessors are renamed because getMobile and setMobile already exist with the same JVM
    // signatures. Reading or assigning mobile runs through those functions.
    var mobile: String @JvmName("mobileValue") get() = getMobile()
        @JvmName("mobileValue") set(value) = setMobile(value)

    fun setExistingUser(existingUser: Boolean) {
        val editor = preference1.edit()
        editor.putBoolean("existing_user", existingUser)
        editor.apply()
    }

    fun getExistingUser(): Boolean {
        return preference1.getBoolean("existing_user", false)
    }
    // The same renaming applies as for mobile, and the property reads false until a true value is
    // stored.
    var existingUser: Boolean @JvmName("existingUserValue") get() = getExistingUser()
        @JvmName("existingUserValue") set(value) = setExistingUser(value)

    fun setMobileVerified(mobileVerified: Boolean) {
        val editor = preference1.edit()
        editor.putBoolean("mobile_verified", mobileVerified)
        editor.apply()
    }

    fun getMobileVerified(): Boolean {
        return preference1.getBoolean("mobile_verified", false)
    }
    @get:JvmName("mobileVerifiedValue") val mobileVerified: Boolean get() = getMobileVerified()

    // Returns 20 while ac_temp has never been written, and puttemp stores any Int with no range
    // check.
    fun gettemp(): Int {
        return preference1.getInt("ac_temp", 20)
    }

    fun puttemp(temp: Int) {
        val editor = preference1.edit()
        editor.putInt("ac_temp", temp)
        editor.apply()
    }

    // Returns 0 until putmodecount runs.
    fun getmodecount(): Int {
        return preference1.getInt("mode_count", 0)
    }

    fun putmodecount(count: Int) {
        val editor = preference1.edit()
        editor.putInt("mode_count", count)
        editor.apply()
    }

    // Reads false until putRemoteDeleteStatus(true) runs. Like every key here, it stays set until
    // it is overwritten, since nothing in this class removes or clears keys.
    fun getRemoteDeleteStatus(): Boolean{
        return preference2.getBoolean("deleted", false)
    }

    fun putRemoteDeleteStatus(state: Boolean){
        val editor = preference2.edit()
        editor.putBoolean("deleted", state)
        editor.apply()
    }
}
