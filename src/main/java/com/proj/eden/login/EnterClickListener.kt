/*
 * Reads the id and password fields into the activity, refuses an empty one locally, then posts
 * both as JSON to the login endpoint while a dialog blocks the screen. The Retrofit callback
 * dismisses that dialog on every outcome: an HTTP error, a transport failure, another
 * responseCode, a parse error, or the delayed hand-off. On success the account values go into
 * SharedPrefs before the three Firebase listeners are attached under the returned
 * uniqueIdentifier.
 */
package com.proj.eden.login

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.Toast

import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.network.RestApi
import com.proj.eden.string

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logs in with the id and password typed on the login screen. On responseCode 11100 the account
 * details are stored as after OTP verification, the Firebase listeners that restore rooms, cameras
 * and location are attached, and the main screen opens once they have had 5000 ms to deliver.
 * Any other code shows the server's responseMessage.
 */
class EnterClickListener(private val activity: LoginActivity, private val prefs: SharedPrefs) : View.OnClickListener {
    override fun onClick(v: View?) {
        v?.startAnimation(activity.buttonClick)
        activity.home_id = activity.findViewById<EditText>(R.id.house_id).string()
        activity.password = activity.findViewById<EditText>(R.id.passcode).string()
        // When either field is empty, nothing is sent and no dialog opens.
        if (TextUtils.isEmpty(activity.home_id) || TextUtils.isEmpty(activity.password)) {
            Toast.makeText(activity, "Invalid Credentials", Toast.LENGTH_SHORT).show()
            return
        }

        val requestBody = JsonObject()
        // The typed id goes out under the key "phone".
        requestBody.addProperty("phone", activity.home_id)
        requestBody.addProperty("password", activity.password)

        // A full-screen, non-cancelable dialog; the callbacks below dismiss it.
        val mBuilder = Dialog(activity, android.R.style.Theme_Black)
        val mView = LayoutInflater.from(activity).inflate(R.layout.remove_border, null)
        mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBuilder.setCancelable(false)
        mBuilder.window?.setBackgroundDrawableResource(R.color.transparent1)
        mBuilder.setContentView(mView)
        mBuilder.show()

        // localService trims this base URL and, when the eden.host setting is set, swaps the URL's
        // scheme and host for it. The callback runs later, on the main thread.
        RestApi.localService("https://api.example/prod/").doLogin(requestBody)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // A non-2xx status stops here, before the body is read.
                    if (!response.isSuccessful) {
                        mBuilder.dismiss()
                        Toast.makeText(activity, "Try Again", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // A null body, a missing key or a value of the wrong type throws in here and
                    // ends in the catch below.
                    try {
                        val body = response.body()!!
                        if (body["responseCode"].asInt != 11100) {
                            mBuilder.dismiss()
                            Toast.makeText(activity, body["responseMessage"].asString, Toast.LENGTH_SHORT).show()
                            return
                        }
                        val homeid = body["phone"].asString
                        // Scenario data is cleared only when the returned phone differs from the
                        // stored home id, so logging in again to the same account keeps it.
                        if (!prefs.gethomeid().contentEquals(homeid)) {
                            RealmController.getInstance().clearScenarioData()
                        }
                        prefs.puthomeid(homeid)
                        prefs.putimei(activity.getMacAddr())
                        prefs.setExistingUser(body["existingUser"].asBoolean)
                        prefs.setMobileVerified(body["phoneVerified"].asBoolean)
                        val uniqueIdentifier = body["uniqueIdentifier"].asString
                        prefs.setUniqueIdentifier(uniqueIdentifier)
                        prefs.setAwsIdentifier(body["awsIdentifier"].asString)
                        // The password stored is the typed one, not a value from the response.
                        prefs.putpasscode(activity.password)
                        prefs.putCurrentLogin(true)

                        // addValueEventListener keeps each listener firing on later changes, not
                        // just once.
                        activity.database.getReference(uniqueIdentifier).child("info")
                            .addValueEventListener(InfoValueListener(uniqueIdentifier))
                        activity.database.getReference(uniqueIdentifier).child("camerainfo")
                            .addValueEventListener(CameraInfoValueListener(uniqueIdentifier))
                        activity.database.getReference(uniqueIdentifier).child("location")
                            .addValueEventListener(LocationValueListener(prefs))

                        // This is a fixed 5000 ms wait, not a signal. MainActivity opens whether
                        // or not the listeners have delivered yet.
                        Handler(Looper.getMainLooper()).postDelayed({
                            mBuilder.dismiss()
                            Toast.makeText(activity, "Logging in...", Toast.LENGTH_SHORT).show()
                            activity.startActivity(Intent(activity, MainActivity::class.java))
                            activity.finish()
                        }, 5000)
                    } catch (e: Exception) {
                        mBuilder.dismiss()
                        Toast.makeText(activity, R.string.wentwrong, Toast.LENGTH_SHORT).show()
                    }
                }

                // Retrofit also lands here when the body cannot be converted, so such a response
                // ends the same way as a dropped connection.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    mBuilder.dismiss()
                    Toast.makeText(activity, "Try Again", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
