/*
 * Collects a name, email and mobile number, validates them in a fixed order, and posts them with
 * the stored passcode, home id and chosen country code to the profile-update endpoint. The home id
 * comes from an intent extra that start sets and onCreate reads, so the activity must be launched
 * with that extra. While the request runs, a non-cancelable full-screen dialog blocks input, and
 * each callback path dismisses it. Depending on responseCode, the user moves on to OTP
 * verification, is sent back to login with local data cleared, or sees the server's message. Back
 * navigation is refused while the prefs mark an existing user whose mobile is not yet verified.
 */
package com.proj.eden.client.updateprofile

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.hbb20.CountryCodePicker
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.client.MainActivity
import com.proj.eden.client.verifyotp.OtpVerificationActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.login.LoginActivity
import com.proj.eden.network.RestApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateProfileActivity : AppCompatActivity() {
    /**
     * Built in onCreate from the application context and read by both the update handler and
     * onBackPressed, so both rely on onCreate having run first.
     */
    lateinit var sharedPref: SharedPrefs
    /**
     * Filled from the HOME_ID extra and sent as home_id in the request body.
     */
    lateinit var homeId: String

    companion object {
        /**
         * Extra key shared by start, which writes it, and onCreate, which reads it.
         */
        const val HOME_ID = "home_id"

        @JvmStatic
        fun start(context: Context, homeId: String) {
            val intent = Intent(context, UpdateProfileActivity::class.java)
                .putExtra(HOME_ID, homeId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)
        // The !! throws if the extra is missing, so launching without HOME_ID crashes during
        // creation.
        homeId = intent.getStringExtra(HOME_ID)!!
        sharedPref = SharedPrefs(applicationContext)
        // Sets two static flags on MainActivity each time this screen is created.
        MainActivity.notify_check = true
        MainActivity.frag_selected = true

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {

            // Calls the override below, so the existing-user guard also applies to the back icon.
            onBackPressed()
        }
        findViewById<MaterialButton>(R.id.update).setOnClickListener {

            val email = findViewById<EditText>(R.id.etEmail).text.toString()
            val mobile = findViewById<EditText>(R.id.etmobile).text.toString()
            val name = findViewById<EditText>(R.id.etName).text.toString()
            // The checks run top to bottom and stop at the first failure, so only one toast shows;
            // for example, an empty name with a bad email reports only the name.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this@UpdateProfileActivity, "Name can't be empty", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(email)) {
                Toast.makeText(this@UpdateProfileActivity, "Email can't be empty", Toast.LENGTH_SHORT).show()
            } else if (!validateEmail(email)) {
                Toast.makeText(this@UpdateProfileActivity, "Please enter valid email address", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(mobile)) {
                Toast.makeText(this@UpdateProfileActivity, "Mobile number can't be empty", Toast.LENGTH_SHORT).show()
            } else if (!isValidMobile(mobile)) {
                Toast.makeText(this@UpdateProfileActivity, "Please enter valid mobile number", Toast.LENGTH_SHORT).show()
            } else {


                // The body carries home_id, name, email, phone, password taken from the stored
                // passcode, and countryCode.
                val jsonObject = JsonObject()
                jsonObject.addProperty("home_id", homeId)
                jsonObject.addProperty("name", name)
                jsonObject.addProperty("email", email)
                jsonObject.addProperty("phone", mobile)
                jsonObject.addProperty("password", sharedPref.getpasscode())
                val cp = findViewById<CountryCodePicker>(R.id.codePicker)

                // The code is sent with a leading plus, such as "+91", while phone holds only the
                // number as typed.
                jsonObject.addProperty("countryCode", cp.selectedCountryCodeWithPlus)

                // A transparent full-screen dialog serves as a blocking overlay;
                // setCancelable(false) means only the callbacks below can close it.
                val dialog = Dialog(this@UpdateProfileActivity, android.R.style.Theme_Black)
                val view = LayoutInflater.from(this@UpdateProfileActivity)
                    .inflate(R.layout.remove_border, null)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                val window = dialog.window
                window?.setBackgroundDrawableResource(R.color.transparent1)
                dialog.setContentView(view)
                dialog.show()

                RestApi
                    .localService("https://eden-api.example/prod/")
                    .updateExistingProfile(jsonObject)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                            call: Call<JsonObject>?,
                            response: Response<JsonObject>?
                        ) {
                            // Non-2xx responses skip the body and show the generic message in the
                            // else branch.
                            if (response!!.isSuccessful) {
                                // Any exception while reading the body, such as a null body or a
                                // missing responseCode or responseMessage key, lands in the catch
                                // and shows the generic message.
                                try {


                                    val code: Int = response.body()!!["responseCode"].asInt
                                    // Code 11100 clears existingUser, which lifts the back guard,
                                    // stores the mobile and opens OTP verification for it; this
                                    // activity stays in the back stack.
                                    if (code == 11100) {
                                        val responseMessage =
                                            response.body()!!["responseMessage"].asString
                                        dialog.dismiss()
                                        sharedPref.existingUser = false
                                        Toast.makeText(
                                            this@UpdateProfileActivity,
                                            "Profile updated successfully",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        sharedPref.mobile = mobile
                                        OtpVerificationActivity.start(
                                            this@UpdateProfileActivity,
                                            mobile
                                        )
                                    } else if (code == 11105) {
                                        // Code 11105 shows the server message, calls
                                        // puttype(false), clears both Realm user stores and
                                        // restarts at the login screen.
                                        dialog.dismiss()
                                        val responseMessage =
                                            response.body()!!["responseMessage"].asString

                                        Toast.makeText(
                                            this@UpdateProfileActivity,
                                            responseMessage,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        SharedPrefs(applicationContext).puttype(false)
                                        RealmController.getInstance().clearUserData()
                                        RealmController.getInstance().clearIRUserData()

                                        startActivity(
                                            Intent(
                                                this@UpdateProfileActivity,
                                                LoginActivity::class.java
                                            )
                                        )
                                        // finishAffinity closes this activity and the ones below
                                        // it in the task, so going back from login cannot return
                                        // here.
                                        this@UpdateProfileActivity.finishAffinity()
                                    } else {
                                        // Any other code only shows the server message and leaves
                                        // the form filled in for another try.
                                        dialog.dismiss()
                                        val responseMessage =
                                            response.body()!!["responseMessage"].asString
                                        Toast.makeText(
                                            this@UpdateProfileActivity,
                                            responseMessage,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }


                                } catch (e: Exception) {
                                    dialog.dismiss()
                                    Toast.makeText(
                                        this@UpdateProfileActivity,
                                        "Something went wrong.Please try again",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                dialog.dismiss()
                                Toast.makeText(
                                    this@UpdateProfileActivity,
                                    "Something went wrong.Please try again",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        override fun onFailure(
                            call: Call<JsonObject>?,
                            t: Throwable?
                        ) {
                            // After a transport failure the overlay closes so the form can be used
                            // again; no toast is shown on this path.
                            dialog.dismiss()
                        }
                    })
            }
        }
    }

    fun validateEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun isValidMobile(phone: String?): Boolean {
        // Android's phone pattern allows digits separated by spaces, dashes or dots, plus an
        // optional leading plus and a bracketed group, so "555-1234" passes and "abc" fails.
        return Patterns.PHONE.matcher(phone).matches()
    }

    override fun onBackPressed() {
        // Blocks leaving while existingUser is true and mobileVerified is false; a 11100 response
        // sets existingUser to false, after which back works normally.
        if (sharedPref.existingUser && !sharedPref.mobileVerified) {
            Toast.makeText(this, "Please update the profile", Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }
}
