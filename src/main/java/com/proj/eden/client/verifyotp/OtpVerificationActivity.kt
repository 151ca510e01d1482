/*
 * Verifies a one-time code sent to a phone number. On success it stores the account's identifiers
 * in SharedPrefs, subscribes to three Firebase nodes that refill the Realm store and the saved
 * location, and then opens MainActivity. The phone number arrives as an intent extra written by
 * start and is read once in onCreate into mobileNumber, which both click handlers send. Verify and
 * resend each show a modal full-screen dialog and post a JSON body through RestApi, and every
 * branch of their callbacks dismisses that dialog. A successful resend disables the resend link,
 * and setTimer enables it again after 30 seconds.
 */
package com.proj.eden.client.verifyotp

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.network.RestApi
import java.net.NetworkInterface
import java.util.Collections
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtpVerificationActivity : AppCompatActivity() {

    /**
     * Used only after a successful verification, where three listeners each read a child of the
     * node keyed by the server's uniqueIdentifier.
     */
    val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Assigned in onCreate before either click handler can run, so both handlers can read it.
     */
    lateinit var mobileNumber : String
    companion object {
        const val MOBILE = "Mobile"
        @JvmStatic
        fun start(context: Context, mobileNumber: String) {
            // Stores the number under MOBILE, the same key onCreate reads back, so callers should
            // open this screen through start.
            context.startActivity(Intent(context, OtpVerificationActivity::class.java)
                    .putExtra(MOBILE, mobileNumber))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)

        // These MainActivity flags are set to true every time this screen is created.
        MainActivity.notify_check = true
        MainActivity.frag_selected = true

        mobileNumber = intent.getStringExtra(MOBILE)
        val etMobile = findViewById<TextView>(R.id.etMobile)
        etMobile.text = mobileNumber
        // A single SharedPrefs instance is captured by the verify callback and by the location
        // listener below.
        val sharedPref = SharedPrefs(applicationContext)

        val btnVerify = findViewById<MaterialButton>(R.id.btnVerifyOtp)
        btnVerify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The field is looked up on each press, so the current text is read; empty text
                // only shows a toast and sends no request.
                val etOtp = findViewById<EditText>(R.id.etOtp)
                if (TextUtils.isEmpty(etOtp.text.toString())) {
                    Toast.makeText(this@OtpVerificationActivity, "Please enter otp", Toast.LENGTH_SHORT).show()
                } else {

                    val requestBody = JsonObject()
                    requestBody.addProperty("phone", mobileNumber)
                    requestBody.addProperty("OTP", etOtp.text.toString())
                    // The country code is fixed to "+91" for both verify and resend requests.
                    requestBody.addProperty("countryCode","+91")

                    // The full-screen dialog is not cancelable, so it blocks input until a
                    // callback branch dismisses it; on success that happens only after the 5000 ms
                    // delay below.
                    val mBuilder = Dialog(this@OtpVerificationActivity, android.R.style.Theme_Black)
                    val mView = LayoutInflater.from(this@OtpVerificationActivity).inflate(R.layout.remove_border, null)
                    mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    mBuilder.setCancelable(false)
                    mBuilder.window?.setBackgroundDrawableResource(R.color.transparent1) //background
                    mBuilder.setContentView(mView)
                    mBuilder.show()

                    RestApi.localService("https://otp-api.example/prod/")
                        .verifyOtp(requestBody).enqueue(object : Callback<JsonObject>{
                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                // An HTTP error status dismisses the dialog without any message,
                                // as onFailure does.
                                if (response.isSuccessful) {

                                    val responsecode = response.body()!!["responseCode"]
                                    // Only a responseCode of 11100 leads into the login steps; any
                                    // other code shows the server's responseMessage as a toast.
                                    if(responsecode.asInt == 11100) {
                                        // A missing field makes JsonObject.get return null, so the
                                        // following as... call throws. The catch then shows the
                                        // wentwrong string and dismisses the dialog, skips the
                                        // remaining steps and keeps the SharedPrefs writes made
                                        // before the throw.
                                        try {
                                            var myresponse = response.body()!!["responseMessage"]
                                            myresponse.asString

                                            myresponse = response.body()!!["phone"]
                                            var homeid = myresponse.asString

                                            // The "phone" field serves as the home id. If the
                                            // saved id is "A" and the server returns "B", Realm
                                            // scenario data is cleared before "B" is saved; when
                                            // the two match, nothing is cleared.
                                            val id = sharedPref.gethomeid()
                                            if (!id.contentEquals(homeid)) {
                                                RealmController.getInstance().clearScenarioData()
                                            }

                                            sharedPref.puthomeid(homeid)
                                            // The value saved through putimei is the wlan0 MAC
                                            // text from getMacAddr or its fallback.
                                            sharedPref.putimei(getMacAddr())

                                            myresponse = response.body()!!["existingUser"]
                                            var existingUser = myresponse.asBoolean

                                            sharedPref.setExistingUser(existingUser)
                                            myresponse = response.body()!!["phoneVerified"]
                                            var isValidUser = myresponse.asBoolean
                                            sharedPref.setMobileVerified(isValidUser)

                                            myresponse = response.body()!!["uniqueIdentifier"]
                                            var uniqueIdentifier = myresponse.asString

                                            myresponse = response.body()!!["awsIdentifier"]
                                            var awsIdentifier = myresponse.asString

                                            sharedPref.setUniqueIdentifier(uniqueIdentifier)
                                            sharedPref.setAwsIdentifier(awsIdentifier)


                                            // This runs only after every identifier above has been
                                            // read and saved, so a missing field leaves the login
                                            // flag unwritten.
                                            sharedPref.putCurrentLogin(true)

                                            // A value listener fires once with the current data
                                            // and again on every later change. Each time,
                                            // clearUserData runs before saveAllRoom receives the
                                            // snapshot's toString text, so the stored rooms are
                                            // replaced, not merged.
                                            database.getReference(uniqueIdentifier).child("info")
                                                .addValueEventListener(object : ValueEventListener {

                                                    override fun onDataChange(p0: DataSnapshot) {
                                                        if (p0.exists()) {

                                                            Log.d("homeid3 :", homeid)
                                                            RealmController.getInstance().clearUserData()
                                                            RealmController.getInstance()
                                                                .saveAllRoom(p0.value.toString())
                                                        }
                                                    }

                                                    // Read errors are ignored and nothing is written.
                                                    override fun onCancelled(p0: DatabaseError) {

                                                    }

                                                })

                                            // Same pattern as info: camera data is cleared and
                                            // then rebuilt from the snapshot text on each change.
                                            database.getReference(uniqueIdentifier).child("camerainfo")
                                                .addValueEventListener(object : ValueEventListener {

                                                    override fun onDataChange(p0: DataSnapshot) {
                                                        if (p0.exists()) {
                                                            RealmController.getInstance().clearCameraUserData()
                                                            RealmController.getInstance()
                                                                .saveAllCameraRoom(p0.value.toString())
                                                        }
                                                    }

                                                    override fun onCancelled(p0: DatabaseError) {

                                                    }

                                                })

                                            // Each change saves the node's text as the location.
                                            // When the node does not exist, "Asia/Kolkata" is
                                            // saved as the default.
                                            database.getReference(uniqueIdentifier).child("location")
                                                .addValueEventListener(object : ValueEventListener {

                                                    override fun onDataChange(p0: DataSnapshot) {
                                                        if (p0.exists()) {
                                                            Log.d("location fetched",p0.value.toString())
                                                            sharedPref.putLocation(p0.value.toString())
                                                        }
                                                        else{
                                                            sharedPref.putLocation("Asia/Kolkata")
                                                        }
                                                    }

                                                    override fun onCancelled(p0: DatabaseError) {

                                                    }

                                                })


                                            // Navigation happens 5000 ms after the listeners are
                                            // attached, whether or not they have delivered data
                                            // yet. The finish call removes this screen from the
                                            // back stack.
                                            Handler().postDelayed({
                                                mBuilder.dismiss()
                                                Toast.makeText(this@OtpVerificationActivity, "Mobile number verified successfuly", Toast.LENGTH_SHORT).show()
                                                val Intent = Intent(
                                                    this@OtpVerificationActivity,
                                                    MainActivity::class.java
                                                )
                                                startActivity(Intent)
                                                finish()

                                            }, 5000)


                                        }
                                        catch (e : Exception){
                                            Toast.makeText(this@OtpVerificationActivity, R.string.wentwrong, Toast.LENGTH_SHORT).show()
                                            mBuilder.dismiss()
                                        }

                                    }
                                    else{
                                        // A non-11100 code skips every SharedPrefs write and
                                        // leaves the user here to retry.
                                        mBuilder.dismiss()
                                        val myresponse = response.body()!!["responseMessage"]
                                        val msg = myresponse.asString
                                        Toast.makeText(this@OtpVerificationActivity, msg, Toast.LENGTH_SHORT).show()

                                    }
                                } else {
                                    mBuilder.dismiss()
                                }


                            }

                            // On a network failure only the dialog is dismissed, with no message.
                            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                mBuilder.dismiss()
                            }

                        })
                }
            }
        })

        // The resend button sends the same phone and country code without an OTP, through
        // generateOtp.
        val tvResendOtp = findViewById<TextView>(R.id.tvResendOtp)
        tvResendOtp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val requestBody = JsonObject()
                requestBody.addProperty("phone", mobileNumber)
                requestBody.addProperty("countryCode", "+91")

                val mBuilder = Dialog(this@OtpVerificationActivity, android.R.style.Theme_Black)
                val mView = LayoutInflater.from(this@OtpVerificationActivity).inflate(R.layout.remove_border, null)
                mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
                mBuilder.setCancelable(false)
                mBuilder.window?.setBackgroundDrawableResource(R.color.transparent1) //background
                mBuilder.setContentView(mView)
                mBuilder.show()

                RestApi.localService("https://otp-api.example/prod/").generateOtp(requestBody)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            mBuilder.dismiss()
                        }

                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            // Any successful HTTP status disables the resend link before
                            // responseCode is checked. This happens even when the server reports
                            // an error, and setTimer enables the link again 30 seconds later.
                            if (response.isSuccessful) {
                                val tvResend = findViewById<TextView>(R.id.tvResendOtp)
                                tvResend.isEnabled = false
                                setTimer()

                                val responsecode = response.body()!!["responseCode"]
                                // Both branches behave the same way: they dismiss the dialog and
                                // show responseMessage.
                                if(responsecode.asInt == 11100) {
                                    mBuilder.dismiss()
                                    val myresponse = response.body()!!["responseMessage"]
                                    val msg = myresponse.asString
                                    Toast.makeText(this@OtpVerificationActivity, msg, Toast.LENGTH_SHORT).show()
                                }
                                else {
                                    mBuilder.dismiss()
                                    val myresponse = response.body()!!["responseMessage"]
                                    val msg = myresponse.asString
                                    Toast.makeText(this@OtpVerificationActivity, msg, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // After an HTTP error the link stays enabled and no timer starts,
                                // so the user can retry at once.
                                mBuilder.dismiss()
                            }

                        }
                    })
            }
        })
    }

    fun setTimer(){
        // The timer runs 30000 ms and ticks every 1000 ms. Since onTick is empty, only onFinish
        // has an effect.
        object : CountDownTimer(30000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // The view is looked up by id again because this runs long after the resend
                // callback has returned.
                val tvResend = findViewById<TextView>(R.id.tvResendOtp)
                tvResend.isEnabled = true
            }
        }.start()
    }

    // Returns the wlan0 MAC address, or a placeholder address when it cannot be read
    fun getMacAddr(): String {
        // Collections.list turns the interface enumeration into a list. Any exception thrown here
        // or while reading a hardware address is swallowed, and the method falls through to the
        // final return.
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // Only interfaces named wlan0 are read. The first match always returns, so later
                // interfaces are never examined.
                if (!nif.name.contentEquals("wlan0")) continue
                // If wlan0 has no readable hardware address, the method returns an empty string,
                // not the final fallback.
                val macBytes: ByteArray = nif.hardwareAddress ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits followed by a colon, so bytes
                    // 0x0A and 0xFF give "0A:FF:".
                    res1.append(String.format("%02X:",b))
                }
                if (res1.isNotEmpty()) {
                    // This drops the trailing colon, turning "0A:FF:" into "0A:FF". An empty byte
                    // array gives "".
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {}
        // This is reached when no interface is named wlan0 or when listing the interfaces throws.
        return "02:00:00:00:00:00"
    }
}
