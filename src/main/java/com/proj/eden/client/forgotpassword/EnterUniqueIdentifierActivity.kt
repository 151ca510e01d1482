/*
 * Collects a mobile number for the forgot-password flow, checks it locally, and asks the backend
 * to send an OTP to it. The send button validates the input with isValidMobile, builds a JSON body
 * with the number and a fixed country code, shows a blocking progress dialog, and enqueues the
 * generateOtp call. A reply with responseCode 11100 opens ResetPasswordActivity with the same
 * number. Other outcomes dismiss the dialog and show the server's message when there is one.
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.Splash
import com.proj.eden.network.RestApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

class EnterUniqueIdentifierActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_unique_identifier)
        // Sets the shared flag on Splash each time this screen is created, before any input is
        // handled.
        Splash.splash_state = true
        findViewById<MaterialButton>(R.id.sendCode).setOnClickListener {
            val number = findViewById<EditText>(R.id.etmobile).text.toString()
            if (TextUtils.isEmpty(number)) {
                Toast.makeText(this, "Mobile can't be empty" , Toast.LENGTH_SHORT).show()
            } else if (!isValidMobile(number)){
                Toast.makeText(this, "Please enter valid mobile number" , Toast.LENGTH_SHORT).show()
            } else {
                val jsonObject = JsonObject()
                jsonObject.addProperty("phone", number)
                jsonObject.addProperty("countryCode", "+91")
                // This full-screen dialog can't be cancelled by back or outside taps, so input is
                // blocked until a callback branch dismisses it; every branch below calls dismiss.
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
                        // Only a 2xx reply is parsed, and its responseCode decides between moving
                        // on and just showing responseMessage; a non-2xx reply or a network
                        // failure dismisses the dialog with no message.
                        if (response.isSuccessful) {
                            if (response.body()!!["responseCode"].asInt == 11100) {
                                builder.dismiss()
                                val message = response.body()!!["responseMessage"].asString
                                Toast.makeText(this@EnterUniqueIdentifierActivity, message, Toast.LENGTH_SHORT).show()
                                // Passes the typed number on unchanged; ResetPasswordActivity
                                // reads it back from its intent extra.
                                ResetPasswordActivity.start(this@EnterUniqueIdentifierActivity, number)
                            } else {
                                builder.dismiss()
                                val message = response.body()!!["responseMessage"].asString
                                Toast.makeText(this@EnterUniqueIdentifierActivity, message, Toast.LENGTH_SHORT).show()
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

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Returns false when the whole string is letters or its length is not exactly 10; e.g.
     * "9876543210" passes, "abcdefghij" fails the pattern, and "987654321" fails on length.
     */
    fun isValidMobile(phone: String): Boolean {
        return (!Pattern.matches("[a-zA-Z]+", phone)) && phone.length == 10
    }

    companion object{
        @JvmStatic
        public fun start(context : Context){
            val intent = Intent(context, EnterUniqueIdentifierActivity::class.java)
            context.startActivity(intent)
        }
    }
}
