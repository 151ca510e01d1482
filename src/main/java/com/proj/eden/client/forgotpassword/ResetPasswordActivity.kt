/*
 * Second step of the forgot-password flow: takes the OTP and a new password for the mobile number
 * passed in by start, and sends them to the backend's resetPassword call. The number is read once
 * in onCreate into mobile and reused by both the update and the resend handlers. The update
 * handler validates the fields, shows a blocking progress dialog, and on responseCode 11100 opens
 * LoginActivity and finishes. The resend handler repeats the generateOtp request and stays on the
 * screen, and every callback branch dismisses its dialog.
 */
package com.proj.eden.client.forgotpassword

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.login.LoginActivity
import com.proj.eden.network.RestApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the MOBILE_NUMBER extra and read by both click handlers; reading it
     * before onCreate runs throws.
     */
    lateinit var mobile: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        // The !! requires the launching intent to carry MOBILE_NUMBER, which start always adds;
        // launching this screen without that extra throws here.
        mobile = intent.getStringExtra(MOBILE_NUMBER)!!

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        findViewById<MaterialButton>(R.id.updatePassword).setOnClickListener {
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            val confPassword = findViewById<EditText>(R.id.etconfpassword).text.toString()
            val otp = findViewById<EditText>(R.id.etOtp).text.toString()

            // Checks run in this order, and the first failure shows its toast and returns before
            // any request; e.g. a 5-character password with an empty confirm field reports the
            // length rule, not the missing confirmation, while a 6-character password passes the
            // length check.
            if (TextUtils.isEmpty(otp)) {
                Toast.makeText(this, "Please enter OTP" , Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "Password can't be empty" , Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (password.length<6) {
                Toast.makeText(this, "Password must be atleast 6 digit" , Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (TextUtils.isEmpty(confPassword)) {
                Toast.makeText(this, "Confirm password can't be empty" , Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (!password.equals(confPassword)) {
                Toast.makeText(this, "Password and confirm password must be same" , Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The request body carries the number from the first screen, the new password, the
            // typed OTP and the same fixed country code used when the OTP was requested.
            val jsonObject = JsonObject()
            jsonObject.addProperty("phone", mobile)
            jsonObject.addProperty("password", password)
            jsonObject.addProperty("otp", otp)
            jsonObject.addProperty("countryCode", "+91")
            // This non-cancellable full-screen dialog covers the form until a callback dismisses
            // it, so the buttons can't be tapped while the request is in flight.
            val builder = Dialog(this, android.R.style.Theme_Black)
            val v = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            builder.setCancelable(false)
            builder.window?.setBackgroundDrawableResource(R.color.transparent1)
            builder.setContentView(v)
            builder.show()

            RestApi.localService("https://backend.example/prod/").resetPassword(jsonObject).enqueue(object :
                Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (response.isSuccessful) {
                        // Success needs a 2xx reply whose responseCode is 11100; a non-2xx reply
                        // or onFailure only dismisses the dialog, with no message, and leaves the
                        // form filled for another try.
                        if (response.body()!!["responseCode"].asInt == 11100) {
                            val responseMessage = response.body()!!["responseMessage"].asString
                            builder.dismiss()
                            // On success this shows fixed text rather than the server's message.
                            Toast.makeText(this@ResetPasswordActivity, "Password updated successfully", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this@ResetPasswordActivity, LoginActivity::class.java)
                            // CLEAR_TOP removes any activities above an existing LoginActivity in
                            // the task, and finish() removes this screen, so back does not return
                            // to the reset form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            finish()
                        } else {
                            builder.dismiss()
                            val message = response.body()!!["responseMessage"].asString
                            Toast.makeText(this@ResetPasswordActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        builder.dismiss()
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    builder.dismiss()
                }
            })
        }

        // Requests a fresh OTP for the same number with the same body as the first screen; success
        // and error codes both just show the server's message, so the user stays here to enter the
        // new code.
        findViewById<TextView>(R.id.tvResendCode).setOnClickListener {
            val jsonObject = JsonObject()
            jsonObject.addProperty("phone", mobile)
            jsonObject.addProperty("countryCode", "+91")
            val builder = Dialog(this, android.R.style.Theme_Black)
            val v = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            builder.setCancelable(false)
            builder.window?.setBackgroundDrawableResource(R.color.transparent1)
            builder.setContentView(v)
            builder.show()

            RestApi.localService("https://backend.example/prod/").generateOtp(jsonObject).enqueue(object :
                Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (response.isSuccessful) {
                        if (response.body()!!["responseCode"].asInt == 11100) {
                            builder.dismiss()
                            val message = response.body()!!["responseMessage"].asString
                            Toast.makeText(this@ResetPasswordActivity, message, Toast.LENGTH_SHORT).show()
                        } else {
                            builder.dismiss()
                            val message = response.body()!!["responseMessage"].asString
                            Toast.makeText(this@ResetPasswordActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        builder.dismiss()
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    builder.dismiss()
                }
            })
        }
    }

    companion object{
        const val MOBILE_NUMBER = "mobile_number"

        @JvmStatic
        public fun start(context: Context, mobile: String) {
            val intent = Intent(context, ResetPasswordActivity::class.java)
            intent.putExtra(MOBILE_NUMBER, mobile)
            context.startActivity(intent)
        }
    }
}
