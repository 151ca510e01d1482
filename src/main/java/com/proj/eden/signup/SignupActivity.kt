/*
 * Runs the signup screen. It checks the form fields in a fixed order, builds a JSON body, shows a
 * blocking dialog and posts the body through Retrofit. The checkbox listener enables the register
 * button only while the terms box is ticked, and the click handler checks the box again. On the
 * success code, the mobile number and a login flag are saved and the screen hands off to OTP
 * verification. Every other outcome just dismisses the dialog, with a toast for only one code.
 */
package com.proj.eden.signup

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.proj.eden.R
import com.proj.eden.client.verifyotp.OtpVerificationActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.login.LoginActivity
import com.proj.eden.network.RestApi
import com.proj.eden.web.WebActivity
import kotlinx.android.synthetic.main.activity_signup.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class SignupActivity : AppCompatActivity() {
    /**
     * These fields are filled from the form on each register tap, and reading them before the
     * first tap throws because they are lateinit.
     */
    lateinit var name: String
    lateinit var email: String
    lateinit var pwd: String
    lateinit var mobile: String
    lateinit var conPwd: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        val prefs = SharedPrefs(applicationContext)

        tvLogin.setOnClickListener {
            val intent = Intent(this@SignupActivity, LoginActivity::class.java)
            // REORDER_TO_FRONT brings an existing login screen from the back stack to the front
            // instead of stacking a new one, and finish removes signup.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finish()
        }

        cb_tnc.setOnCheckedChangeListener { compoundButton, b ->
            register.isEnabled = b
        }

        tvtnc.setOnClickListener {
            val intent = Intent(this@SignupActivity, WebActivity::class.java)
            intent.putExtra("url", "https://app.example/terms-and-conditions/home")
            startActivity(intent)
        }

        tvpolicy.setOnClickListener {
            val intent = Intent(this@SignupActivity, WebActivity::class.java)
            intent.putExtra("url", "https://app.example/privacy-policy/home")
            startActivity(intent)
        }

        register.setOnClickListener {
            Log.e("TAG", "onClick: county code is "+ codePicker.selectedCountryCodeWithPlus )
            if (cb_tnc.isChecked) {
                name = etname.text.toString()
                email = etemail.text.toString()
                pwd = etpassword.text.toString()
                mobile = etmobile.text.toString()
                conPwd = etconfpassword.text.toString()
                // The checks run in this order, and only the first one that fails shows a toast.
                // For example, an empty name with a bad email reports only the name. The mobile
                // number has no separate empty check, so an empty number fails Patterns.PHONE and
                // is reported as invalid.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this@SignupActivity, "Name can't be empty ", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(email)) {
                    Toast.makeText(this@SignupActivity, "Email can't be empty", Toast.LENGTH_SHORT).show()
                } else if (!validateEmail(email)) {
                    Toast.makeText(this@SignupActivity, "Please enter valid email", Toast.LENGTH_SHORT).show()
                } else if (!isValidMobile(mobile)) {
                    Toast.makeText(this@SignupActivity, "Please enter valid mobile number", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(this@SignupActivity, "Password can't be empty", Toast.LENGTH_SHORT).show()
                } else if (pwd.length < 6) {
                    Toast.makeText(this@SignupActivity, "Password must be atleast 6 digit", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(conPwd)) {
                    Toast.makeText(this@SignupActivity, "Confirm password can't be empty", Toast.LENGTH_SHORT).show()
                } else if (!pwd.equals(conPwd)) {
                    Toast.makeText(this@SignupActivity, "Password and confirm password must be same", Toast.LENGTH_SHORT).show()
                } else {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("name", name)
                    // Only the email is lowercased before sending, while name and phone go as
                    // typed. The phone excludes the picker's country code, which is sent as its
                    // own property.
                    jsonObject.addProperty("email", email.lowercase(Locale.getDefault()))
                    jsonObject.addProperty("phone", mobile)
                    jsonObject.addProperty("password", pwd)
                    jsonObject.addProperty("homeId", "")
                    jsonObject.addProperty("countryCode", codePicker.selectedCountryCodeWithPlus)

                    // The dialog is not cancelable, so the user cannot close it; each branch of
                    // the callback below must dismiss it.
                    val dialog = Dialog(this@SignupActivity, android.R.style.Theme_Black)
                    val inflater = LayoutInflater.from(this@SignupActivity)
                    val dialogView = inflater.inflate(R.layout.remove_border, null)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCancelable(false)
                    dialog.window?.setBackgroundDrawableResource(R.color.transparent1)
                    dialog.setContentView(dialogView)
                    dialog.show()

                    val apiService = RestApi.localService("https://api.example/prod/")
                    val signupCall = apiService.doSignup(jsonObject)

                    // enqueue runs the request in the background, and on Android Retrofit delivers
                    // these callbacks on the main thread, so the toasts, activity start and finish
                    // can run here.
                    signupCall.enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful) {
                                // The app-level outcome comes from the body's responseCode, which
                                // is separate from the HTTP status checked above.
                                val responseCode = response.body()!!.get("responseCode")
                                val responseCodeInt = responseCode.asInt
                                if (responseCodeInt == 11100) {
                                    val message = response.body()!!.get("responseMessage")
                                    val messageText = message.asString
                                    dialog.dismiss()
                                    Toast.makeText(this@SignupActivity, "Account created successfully.Please verify your mobile number", Toast.LENGTH_SHORT).show()

                                    // Both prefs are written before the OTP screen starts and this
                                    // activity finishes, so pressing back from OTP does not return
                                    // to signup.
                                    prefs.setMobile(mobile)
                                    prefs.putCurrentLogin(true)
                                    OtpVerificationActivity.start(this@SignupActivity, mobile)
                                    finish()
                                } else if (responseCodeInt == 11102) {
                                    dialog.dismiss()
                                    val message = response.body()!!.get("responseMessage")
                                    val messageText = message.asString
                                    Toast.makeText(this@SignupActivity, messageText, Toast.LENGTH_SHORT).show()
                                } else {
                                    dialog.dismiss()
                                }
                            } else {
                                dialog.dismiss()
                            }
                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            dialog.dismiss()
                        }
                    })
                }
            } else {
                Toast.makeText(this@SignupActivity, "Please accept the policy before proceed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * matches() applies the platform EMAIL_ADDRESS pattern to the whole string, so leading or
     * trailing spaces fail.
     */
    fun validateEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Patterns.PHONE needs at least two digits and allows plus, brackets, dashes, dots and spaces,
     * so for example "98765 43210" matches.
     */
    internal fun isValidMobile(phone: String): Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }
}
