/*
 * Runs a password change screen in stages. The user enters a mobile number and country code, which
 * are posted to sendOtp; on response code 11100 the mobile form is hidden and the passcode form is
 * shown. tvResendCode repeats that request using the stored number. updatePassword checks the new
 * and confirm fields, then posts the old and new passwords with the awsIdentifier from
 * SharedPrefs, and on 11100 clears RealmController data and opens LoginActivity. Each request
 * shows a blocking dialog that its callback dismisses, and an RxBus subscription keeps the latest
 * EmailSubsClass otp until the lifecycle hooks dispose it.
 */
package com.proj.eden.client

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.hbb20.CountryCodePicker
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.login.LoginActivity
import com.proj.eden.network.RestApi
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.email.CloudAwsEmailService
import com.proj.eden.service.email.EmailSubsClass
import com.proj.eden.string
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdatePasswordActivity : AppCompatActivity() {
    /**
     * Overwritten by every EmailSubsClass event from the RxBus subscription in onCreate, and stays
     * empty until the first event arrives.
     */
    var generatedotp = ""
    /**
     * Holds the RxBus subscription. onDestroy always disposes it, and onStop may dispose it
     * earlier when MainActivity.pass_check is true; a disposed CompositeDisposable also disposes
     * anything added to it later.
     */
    var compositeDisposable = CompositeDisposable()
    /**
     * Set from etmobile on each generate_otp tap, before the validity check; tvResendCode reuses
     * this value and does not read the field again.
     */
    var mobile=""

    /**
     * Eye-button state for the three password fields: 0 means masked and 1 means shown. Each
     * button's handler flips only its own counter.
     */
    var old_count = 0
    var main_count = 0
    var copy_count = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        val sharedPrefs = SharedPrefs(this)
        sharedPrefs.uniqueIdentifier
        findViewById<ImageView>(R.id.ivBack).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<MaterialButton>(R.id.generate_otp).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {

                // Assigned before validation, so even a rejected entry is what a later resend
                // would send.
                mobile = findViewById<EditText>(R.id.etmobile).text.toString()
                // isValidMobile accepts exactly ten characters that are not all letters, so
                // "9876543210" passes, while "98765" and "abcdefghij" both fail and get this
                // toast.
                if(!isValidMobile(mobile)) {
                    Toast.makeText(
                        this@UpdatePasswordActivity,
                        "Please enter valid mobile number",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else{
                    val obj = JsonObject()
                    obj.addProperty("phone", mobile)
                    obj.addProperty(
                        "countryCode",
                        findViewById<CountryCodePicker>(R.id.codePicker).selectedCountryCodeWithPlus
                    )
                    // The full-screen Theme_Black dialog, inflated from remove_border, blocks the
                    // screen while the request runs. Because setCancelable(false) keeps back
                    // presses from closing it, every callback path has to call dismiss.
                    val dialog = Dialog(this@UpdatePasswordActivity, android.R.style.Theme_Black)
                    val dialogView = LayoutInflater.from(this@UpdatePasswordActivity)
                        .inflate(R.layout.remove_border, null)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCancelable(false)
                    val window = dialog.window
                    window?.setBackgroundDrawableResource(R.color.transparent1);
                    dialog.setContentView(dialogView)
                    dialog.show()
                    // The e-mail address is verified too: its code comes back as EmailSubsClass
                    startService(Intent(this@UpdatePasswordActivity, CloudAwsEmailService::class.java)
                        .putExtra("emailId", findViewById<EditText>(R.id.emailid).text.toString()))
                    // enqueue runs the call asynchronously, and Retrofit on Android delivers the
                    // callbacks on the main thread. That is why the view changes below can be made
                    // directly.
                    RestApi.localService("https://api.service.example/prod/")
                        .sendOtp(obj).enqueue(object : Callback<JsonObject?> {
                            override fun onResponse(
                                call: Call<JsonObject?>,
                                response: Response<JsonObject?>
                            ) {
                                // Dismissing first means any answer ends the overlay, including an
                                // HTTP error that skips the branch below.
                                dialog.dismiss()
                                // The body is read only for 2xx responses; other status codes just
                                // close the dialog without a message.
                                if (response.isSuccessful) {
                                    val responseCode: Int =
                                        response.body()!!.get("responseCode").asInt
                                    // 11100 moves the screen to its second stage: the generate
                                    // button, email field and mobile container are hidden, and
                                    // containerPasscode is shown.
                                    if (responseCode == 11100) {
                                        val responseMessage =
                                            response.body()!!["responseMessage"].asString
                                        dialog.dismiss()
                                        findViewById<MaterialButton>(R.id.generate_otp).visibility =
                                            View.GONE
                                        findViewById<EditText>(R.id.emailid).visibility = View.GONE
                                        findViewById<LinearLayout>(R.id.containerMobile).visibility =
                                            View.GONE
                                        findViewById<RelativeLayout>(R.id.containerPasscode).visibility =
                                            View.VISIBLE
                                    } else if (responseCode == 11102) {
                                        // On 11102 the server's responseMessage is toasted and the
                                        // mobile form stays visible for another attempt. Any other
                                        // code leaves the screen unchanged and shows no message.
                                        dialog.dismiss()
                                        val message =
                                            response.body()!!["responseMessage"].asString
                                        Toast.makeText(
                                            this@UpdatePasswordActivity,
                                            message,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                            // A transport or conversion failure only closes the overlay; the user
                            // sees no message.
                            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                                dialog.dismiss()
                            }

                        })

                }
            }
        })

        // observeOn(mainThread) means generatedotp is written on the main thread, the same thread
        // the click handlers use. The subscription lives in compositeDisposable so that onStop or
        // onDestroy can end it.
        RxBus.listen(
            EmailSubsClass::class.java
        ).observeOn(AndroidSchedulers.mainThread()).subscribe { esc ->

            generatedotp = esc.otp

        }.let { compositeDisposable?.add(it) }

        // Builds the same body as generate_otp from the stored mobile and the picker's current
        // code. Unlike generate_otp, it does not validate the number or start the email service,
        // and on 11100 it shows the server message instead of switching views.
        findViewById<TextView>(R.id.tvResendCode).setOnClickListener( object :View.OnClickListener{
            override fun onClick(v: View?) {
                val obj = JsonObject()
                obj.addProperty("phone", mobile)
                obj.addProperty(
                    "countryCode",
                    findViewById<CountryCodePicker>(R.id.codePicker).selectedCountryCodeWithPlus
                )
                val dialog = Dialog(this@UpdatePasswordActivity, android.R.style.Theme_Black)
                val dialogView = LayoutInflater.from(this@UpdatePasswordActivity)
                    .inflate(R.layout.remove_border, null)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                val window = dialog.window
                window?.setBackgroundDrawableResource(R.color.transparent1);
                dialog.setContentView(dialogView)
                dialog.show()
                RestApi.localService("https://api.service.example/prod/")
                    .sendOtp(obj).enqueue(object : Callback<JsonObject?> {
                        override fun onResponse(
                            call: Call<JsonObject?>,
                            response: Response<JsonObject?>
                        ) {
                            dialog.dismiss()
                            if (response.isSuccessful) {
                                val responseCode: Int =
                                    response.body()!!.get("responseCode").asInt
                                // The views are not touched here, so the passcode form keeps
                                // whatever the user has already typed.
                                if (responseCode == 11100) {
                                    val message = response.body()!!["responseMessage"].asString
                                    dialog.dismiss()
                                    Toast.makeText(
                                        this@UpdatePasswordActivity,
                                        message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else if (responseCode == 11102) {
                                    dialog.dismiss()
                                    val message =
                                        response.body()!!["responseMessage"].asString
                                    Toast.makeText(
                                        this@UpdatePasswordActivity,
                                        message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                            dialog.dismiss()
                        }

                    })

            }

        } )


        // Runs four local checks in a fixed order and then posts to updatePassword. The old
        // password is sent exactly as typed, with no local check.
        findViewById<MaterialButton>(R.id.updatePassword).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {

                val etPasscodeold = findViewById<EditText>(R.id.etOldPassword).text.toString()
                val etPasscode = findViewById<EditText>(R.id.etPassword).text.toString()
                val etconfPasscode = findViewById<EditText>(R.id.etconfpassword).text.toString()

                // Each check returns after its own toast, so only the first failure is reported;
                // for example, "abc12" with an empty confirm field shows only the length message.
                if (TextUtils.isEmpty(etPasscode)) {
                    Toast.makeText(
                        this@UpdatePasswordActivity,
                        "Password can't be empty",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // length counts characters of any kind, so a six-character entry such as "abc123"
                // passes.
                if(!(etPasscode.length >= 6)) {
                    Toast.makeText(
                        this@UpdatePasswordActivity,
                        "Password must be atleast 6 digit",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (TextUtils.isEmpty(etconfPasscode)) {
                    Toast.makeText(
                        this@UpdatePasswordActivity,
                        "Confirm password can't be empty",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // equals is an exact, case-sensitive comparison, so "Secret1" and "secret1" are
                // rejected as different.
                if(!etPasscode.equals(etconfPasscode)){
                    Toast.makeText(
                        this@UpdatePasswordActivity,
                        "Password and confirm password must be same",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                val obj = JsonObject()
                // The account is identified by sharedPrefs.awsIdentifier, not by the number typed
                // on this screen.
                obj.addProperty("phone", sharedPrefs.awsIdentifier)
                obj.addProperty("newPassword", etPasscode)
                obj.addProperty("oldPassword", etPasscodeold)
                val dialog = Dialog(this@UpdatePasswordActivity, android.R.style.Theme_Black)
                val dialogView = LayoutInflater.from(this@UpdatePasswordActivity)
                    .inflate(R.layout.remove_border, null)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                val window = dialog.window
                window?.setBackgroundDrawableResource(R.color.transparent1);
                dialog.setContentView(dialogView)
                dialog.show()
                RestApi.localService("https://api.service.example/prod/")
                    .updatePassword(obj).enqueue(object : Callback<JsonObject?> {
                        override fun onResponse(
                            call: Call<JsonObject?>,
                            response: Response<JsonObject?>
                        ) {
                            // Dismissed before any parsing, so the overlay closes whatever the
                            // response holds.
                            dialog.dismiss()
                            if (response.isSuccessful) {
                                val responseCode: Int =
                                    response.body()!!.get("responseCode").asInt
                                // Only 11100 completes the change. Any other code in a 2xx
                                // response shows that response's responseMessage and leaves the
                                // user on this screen.
                                if (responseCode == 11100) {
                                    val message = response.body()!!["responseMessage"].asString
                                    dialog.dismiss()
                                    Toast.makeText(
                                        this@UpdatePasswordActivity,
                                        message,
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    // On success, puttype(false) is stored and both
                                    // RealmController clears run before the login screen opens.
                                    sharedPrefs.puttype(false)
                                    RealmController.getInstance().clearUserData()
                                    RealmController.getInstance().clearIRUserData()
                                    var intent =
                                        Intent(this@UpdatePasswordActivity, LoginActivity::class.java)
                                    // Setting pass_check to false before finish matters for
                                    // onStop: its delayed check then sees false and skips
                                    // disposing the subscription and stopping AwsIRServiceClass
                                    // and AwsServiceClass.
                                    MainActivity.pass_check =false
                                    startActivity(intent)
                                    finish()

                                } else {
                                    dialog.dismiss()
                                    val message =
                                        response.body()!!["responseMessage"].asString
                                    Toast.makeText(
                                        this@UpdatePasswordActivity,
                                        message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                        // Failures only close the dialog, leaving the typed passwords in place for
                        // a retry.
                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                            dialog.dismiss()
                        }

                    })
            }
        })

        // Toggles masking of etOldPassword between TYPE_TEXT_VARIATION_PASSWORD and
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and swaps the icon to match. The two handlers below
        // follow the same pattern for etPassword and etconfpassword.
        findViewById<ImageButton>(R.id.passcode_old_show).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d("click_count",old_count.toString())
                // A tap on an empty field is ignored, and old_count stays as it was.
                if(!findViewById<EditText>(R.id.etOldPassword).string().equals("")) {
                    // With old_count 0 the text becomes visible and the counter moves to 1; the
                    // next tap masks it again and sets 0.
                    if (old_count == 0) {
                        //shown
                        findViewById<EditText>(R.id.etOldPassword).inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        findViewById<ImageButton>(R.id.passcode_old_show).setImageResource(R.drawable.ic_passcode_on)
                        old_count = 1
                    }
                    else if(old_count == 1){
                        findViewById<EditText>(R.id.etOldPassword).inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                        findViewById<ImageButton>(R.id.passcode_old_show).setImageResource(R.drawable.ic_passcode_off)
                        old_count = 0
                    }
                    // After the input type changes, the cursor is placed explicitly at the end of
                    // the text.
                    findViewById<EditText>(R.id.etOldPassword).setSelection(findViewById<EditText>(R.id.etOldPassword).length())

                }
            }
        })


        findViewById<ImageButton>(R.id.passcode_show).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d("click_count",main_count.toString())
                // Same empty-field guard as the old-password toggle, applied to etPassword with
                // main_count.
                if(!findViewById<EditText>(R.id.etPassword).string().equals("")) {
                    if (main_count == 0) {
                        //shown
                        findViewById<EditText>(R.id.etPassword).inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        findViewById<ImageButton>(R.id.passcode_show).setImageResource(R.drawable.ic_passcode_on)
                        main_count = 1
                    }
                    else if(main_count == 1){
                        findViewById<EditText>(R.id.etPassword).inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                        findViewById<ImageButton>(R.id.passcode_show).setImageResource(R.drawable.ic_passcode_off)
                        main_count = 0
                    }
                    findViewById<EditText>(R.id.etPassword).setSelection(findViewById<EditText>(R.id.etPassword).length())

                }
            }
        })

        findViewById<ImageButton>(R.id.passcode_show_copy).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View?) {
                Log.d("click_count",copy_count.toString())
                // Same empty-field guard, applied to etconfpassword with copy_count.
                if(!findViewById<EditText>(R.id.etconfpassword).string().equals("")) {
                    if (copy_count == 0) {
                        //shown
                        findViewById<EditText>(R.id.etconfpassword).inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        findViewById<ImageButton>(R.id.passcode_show_copy).setImageResource(R.drawable.ic_passcode_on)
                        copy_count = 1
                    }
                    else if(copy_count == 1){
                        findViewById<EditText>(R.id.etconfpassword).inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                        findViewById<ImageButton>(R.id.passcode_show_copy).setImageResource(R.drawable.ic_passcode_off)
                        copy_count = 0
                    }
                    findViewById<EditText>(R.id.etconfpassword).setSelection(findViewById<EditText>(R.id.etconfpassword).length())

                }
            }
        })

    }


    /**
     * matches() must match the whole string against Android's EMAIL_ADDRESS pattern, so text
     * around a valid address makes it return false.
     */
    fun validateEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * super.onStop runs right away, while the cleanup runs 100 ms later on the main looper. The
     * runnable reads MainActivity.pass_check when it runs, not when onStop was called, and it
     * keeps a reference to this activity until then.
     */
    override fun onStop() {
        Log.d("beforeclose-->",MainActivity.pass_check.toString())
        Handler(Looper.getMainLooper()).postDelayed(Runnable {

            Log.d("adddevicenotify-->",MainActivity.pass_check.toString())
            if (MainActivity.pass_check) {
                try {
                    // Disposing is guarded by isDisposed. Any exception from disposing or stopping
                    // either service is caught and printed, so it cannot crash the callback.
                    if (!compositeDisposable!!.isDisposed) compositeDisposable?.dispose()
                    stopService(Intent(this@UpdatePasswordActivity, AwsIRServiceClass::class.java))
                    stopService(Intent(this@UpdatePasswordActivity, AwsServiceClass::class.java))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                Log.d("loggingg-->","executed")
            }

        }, 100)
        super.onStop()
    }

    /**
     * Disposes unconditionally; in RxJava, disposing a CompositeDisposable that onStop has already
     * disposed has no further effect.
     */
    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
    /**
     * Pattern.matches needs the whole string to be letters, so only an all-letter input is
     * rejected outright. Everything else is judged by length alone: "12345" gives false and
     * "0123456789" gives true.
     */
    internal fun isValidMobile(phone: String): Boolean {
        return if (!Pattern.matches("[a-zA-Z]+", phone)) {
            phone.length == 10
        } else false
    }

}
