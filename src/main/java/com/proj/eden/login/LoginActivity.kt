/*
 * Login screen that either skips straight to the main screen for an already logged-in user or sets
 * up the login form. For a stored login it clears track data and, when RealmController reports
 * empty, attaches persistent Firebase listeners under the stored identifier before opening
 * MainActivity. Otherwise, unless offline mode is on, it builds an AWS IoT client and loads the
 * client keystore from app storage, or starts key generation on a background thread when no
 * keystore file exists. The home_id and password fields are shared state that read_data and
 * fetchDataFromFirebase read. read_data reports the passcode check as 1 or 0 through
 * FirebaseCallback, while fetchDataFromFirebase reads the config list and opens the configuration
 * screen.
 */
package com.proj.eden.login

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.amazonaws.regions.Region
import com.amazonaws.services.iot.AWSIotClient
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.proj.eden.App
import com.proj.eden.AwsManager
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.Splash
import com.proj.eden.client.MainActivity
import com.proj.eden.client.forgotpassword.EnterUniqueIdentifierActivity
import com.proj.eden.configuration.ui.activity.ConfigurationActivity
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.FirebaseConfigModel
import com.proj.eden.signup.SignupActivity
import com.proj.eden.string

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.NetworkInterface
import java.security.KeyStore
import java.util.Collections

class LoginActivity : AppCompatActivity() {
    /**
     * Alias for this activity, passed to Dexter as its context.
     */
    val context = this@LoginActivity

    /**
     * Passcode visibility toggle state: 0 means masked and 1 means shown.
     */
    var click_count: Int = 0
    /**
     * Stays null unless a keystore that holds the certificate alias is found and loaded in
     * onCreate.
     */
    var clientKeyStore: KeyStore? = null
    /**
     * Assigned only inside the online branch of onCreate, so reading it in offline mode, or after
     * setup threw before assignment, throws UninitializedPropertyAccessException.
     */
    lateinit var mIotAndroidClient: AWSIotClient
    /**
     * Root key of the Firebase node that read_data and fetchDataFromFirebase read; it is empty
     * until set.
     */
    var home_id: String = ""
    /**
     * Plain value compared against the stored passcode in read_data.
     */
    var password = ""
    var buttonClick = AlphaAnimation(1f, 0.5f)

    val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    var TAG = "LoginActivity"

    var compositeDisposable = CompositeDisposable()

    /**
     * The anonymous TypeToken subclass captures the full generic type, so a call like
     * fromJson<List<X>>(json) keeps the element type instead of the erased List.
     */
    inline fun <reified T> Gson.fromJson(json: String): T = fromJson<T>(json, object : TypeToken<T>() {}.type)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT > 8) {
            val policy = StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        Splash.splash_state = true
        Log.d("splash state-->", Splash.splash_state.toString())

        val prefs = SharedPrefs(applicationContext)

        val loginSate = prefs.gettype()
        Log.d("loginState", loginSate.toString())

        // With a stored login, the user is sent to MainActivity without seeing the form.
        if (loginSate) {
                Log.d("LoginState", "executed")
                RealmController.getInstance().clearTrackData()
                // Listeners are re-attached only when RealmController reports empty.
                if (RealmController.getInstance().checkempty()) {

                    prefs.puttype(false)

                    val uniqueIdentifier= prefs.uniqueIdentifier

                    // addValueEventListener fires once with the current data and again on every
                    // change until removed, and nothing here removes these three listeners.
                    database.getReference(uniqueIdentifier).child("info").addValueEventListener(
                        InfoValueListener(
                            uniqueIdentifier
                        )
                    )
                    database.getReference(uniqueIdentifier).child("camerainfo").addValueEventListener(
                        CameraInfoValueListener(
                            uniqueIdentifier
                        )
                    )
                    database.getReference(uniqueIdentifier).child("location").addValueEventListener(
                        LocationValueListener(prefs)
                    )

                }
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                // finish only schedules closing, so the rest of onCreate below still runs in this
                // call.
                finish()
        }

        setContentView(R.layout.activity_login)
        // mutate gives this field its own drawable, so the white filter does not tint other views
        // that share the same background state.
        findViewById<EditText>(R.id.house_id).background
            .mutate()
            .setColorFilter(resources.getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP)
        findViewById<EditText>(R.id.passcode).background
            .mutate()
            .setColorFilter(resources.getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP)
        // In offline mode no IoT client or keystore is prepared at all.
        if (!App.offline_mode) {
            try {
                val region =
                    Region.getRegion(AwsManager.MY_REGION)
                val credentialsProvider = CognitoCachingCredentialsProvider(
                    applicationContext,
                    AwsManager.COGNITO_POOL_ID,
                    AwsManager.MY_REGION
                )
                mIotAndroidClient =
                    AWSIotClient(credentialsProvider)
                mIotAndroidClient.endpoint
                Log.e(TAG, "onCreate: " + mIotAndroidClient.endpoint)
                mIotAndroidClient.setRegion(region)
                // The keystore lives in the app's private files directory.
                val keystorePath = filesDir?.path
                val keystoreName = AwsManager.KEYSTORE_NAME
                val keystorePassword = AwsManager.KEYSTORE_PASSWORD
                val certificateId = AwsManager.CERTIFICATE_ID
                    // To load cert/key from keystore on filesystem
                    if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName)) {
                        // The !! throws if the helper returns null, and the outer catch turns that
                        // into the toast. If the file exists but lacks the alias, clientKeyStore
                        // stays null and no key is generated.
                        if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateId, keystorePath, keystoreName, keystorePassword)!!) {
                            Log.i("TAG", "Certificate " + certificateId + " found in keystore - using for MQTT.")
                            // load keystore from file into memory to pass on connection
                            clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certificateId, keystorePath, keystoreName, keystorePassword)
                        }
                    }else{
                        Log.i(TAG, "onCreate: key store not present")
                        try {
                            // generateKey only starts a thread, so this catch sees failures in
                            // starting it, not failures inside the generation work.
                            generateKey(certificateId,keystoreName,keystorePassword,keystorePath)
                        }catch (e:Exception){
                            e.printStackTrace()
                            Log.e(TAG, "onCreate: ${e.cause}", )
                        }
                    }
            }catch(e: Exception){
                // Any failure during AWS setup only shows a toast, and the login screen stays
                // usable.
                Toast.makeText(this, "Something went wrong please try again ",
                    Toast.LENGTH_SHORT).show()
            }
        }
        Dexter.withContext(context)
            .withPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>, token: PermissionToken
                ) {
                    // Continuing lets the system permission dialog appear again after a rationale
                    // would be due.
                    token.continuePermissionRequest()
                }
            }).check()

        Log.d("homeid1 :", home_id)

        findViewById<ImageButton>(R.id.passcode_show).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d("click_count", click_count.toString())
                Log.d("passcodeentered", "executed")
                // The toggle does nothing while the passcode field is empty.
                if (findViewById<EditText>(R.id.passcode).string().contentEquals("")) {

                }else {
                    if (click_count == 0) {
                        findViewById<EditText>(R.id.passcode).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        findViewById<ImageButton>(R.id.passcode_show).setImageResource(R.drawable.ic_passcode_on)
                        click_count = 1
                    } else if (click_count == 1) {
                        findViewById<EditText>(R.id.passcode).inputType =
                            InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT
                        findViewById<ImageButton>(R.id.passcode_show).setImageResource(R.drawable.ic_passcode_off)
                        click_count = 0
                    }
                    // Changing inputType can move the cursor, so it is put back at the end of the
                    // text.
                    findViewById<EditText>(R.id.passcode).setSelection(findViewById<EditText>(R.id.passcode).length())
                }
            }
        })

        findViewById<MaterialButton>(R.id.enter).setOnClickListener(
            EnterClickListener(
                this,
                prefs
            )
        )

        findViewById<ImageView>(R.id.settings).setOnClickListener(SettingsClickListener)

        // Sign up
        findViewById<TextView>(R.id.tvSignUp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity, SignupActivity::class.java)
                // If SignupActivity already exists in the task, it is brought forward instead of a
                // second copy being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }
        })
        //Forgot Password
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                EnterUniqueIdentifierActivity.start(this@LoginActivity)
            }
        })
    }
    /**
     * True only when the whole string matches Android's PHONE pattern, not just part of it.
     */
    internal fun isValidMobile(phone: String): Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }
    /**
     * Returns at once; the keystore work runs on a new thread so onCreate does not wait for it.
     */
    fun generateKey(certificateId:String, keystoreName:String, keystorePassword:String, keystorePath: String?){
        Log.i(TAG, "onCreate: inside generate key store")
        Thread(KeyGenerationRunnable(this,certificateId, keystorePath, keystoreName, keystorePassword)).start()
    }
    @Override
    override fun onDestroy() {
        // Cancels any Rx subscriptions added to the composite before the activity is torn down.
        compositeDisposable.dispose()

        super.onDestroy()
    }

    @Override
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 with RESULT_OK triggers a fresh GPS check.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                isGpsEnabled()
            }
        }
    }


   fun isGpsEnabled(): Boolean {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Checks only the GPS provider, so network-based location being on does not count.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    //Verifies user with the password from firebase
    fun read_data(firebaseCallback: FirebaseCallback?) {
        // Captured by the listener below and set only once the Firebase answer arrives.
        var check=0
        val database = FirebaseDatabase.getInstance();
        val reference = database.getReference(home_id)
        Log.d("reference1", reference.toString())
        val id = reference.key
        Log.d("check id",id)

        // Case-insensitive prefix test: "home_12" passes, while "H12" is rejected with no network
        // read and the callback gets 0 immediately.
        if(id!!.startsWith("Home", true)){
            val dataref= reference.child("pass").child("code")
            Log.d("reference2", dataref.toString())

            // Reads home_id/pass/code once; later changes to it do not call this listener again.
            dataref.addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onCancelled(dataSnapshot: DatabaseError) {
                    Log.d("error", dataSnapshot.details)
                    Toast.makeText(applicationContext, "Try Again", Toast.LENGTH_SHORT).show()
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d("datachange","executed")
                    if(dataSnapshot.exists()){
                        // The stored value is compared through its text form, so a code stored as
                        // the number 1234 becomes "1234" and matches a typed "1234".
                        val value : String = dataSnapshot.value.toString()
                        Log.d("passcodefirebase", "received")
                        if(value.contentEquals(password)){
                            Log.d("Authenticated", "passcode matched")
                            SharedPrefs(applicationContext).putpasscode(value)
                            Toast.makeText(applicationContext, "Logging in...", Toast.LENGTH_SHORT).show()
                            check=1
                            Log.d("check true", check.toString())
                        }else{
                            Toast.makeText(applicationContext, "Invalid Password", Toast.LENGTH_SHORT).show()
                            check=0
                            Log.d("check false", check.toString())
                        }
                    }else{
                        // A missing passcode node leaves check at 0.
                        Toast.makeText(applicationContext, "Invalid Credentials", Toast.LENGTH_SHORT).show()
                    }
                    // Reached after every existing or missing snapshot, passing 1 for a match and
                    // 0 otherwise.
                    firebaseCallback?.onCallback(check)
                }
            })
        }else{
            Log.d("homeid", "not exist")
            Toast.makeText(this, "Invalid Home Id",Toast.LENGTH_SHORT).show()
            check=0
            firebaseCallback?.onCallback(check)
            Log.d("check incorrect", check.toString())
        }
    }

    //Fetches the current configuration data and opens the configuration screen
    fun fetchDataFromFirebase() {

        val list = ArrayList<FirebaseConfigModel>()
        val database = FirebaseDatabase.getInstance()
        Log.d("homeid6 :", home_id)
        // Each child under home_id/config becomes one entry in the list.
        val myRef = database.getReference(home_id).child("config")
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Fetching data..")
        // The dialog is dismissed on every path below: error, missing node, or after the list is
        // built.
        progressDialog.show()

        myRef.addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onCancelled(dataSnapshot: DatabaseError) {
                Log.d("error", dataSnapshot.details)
                progressDialog.dismiss()
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // With no config node, the dialog closes and no screen is opened.
                if(!dataSnapshot.exists()) progressDialog.dismiss()
                if(dataSnapshot.exists()){
                    for (snapshot in dataSnapshot.children) {

                        // The cast throws if a child cannot be mapped to FirebaseConfigModel.
                        val model = snapshot.getValue(FirebaseConfigModel::class.java) as FirebaseConfigModel

                        val id = snapshot.key

                        // Removes "esp8266_" case-insensitively anywhere in the key, so
                        // "ESP8266_a1b2" becomes "a1b2".
                        model.deviceId = id!!.replace("esp8266_", "", true)

                        list.add(model)
                    }
                    progressDialog.dismiss()


                    val intent = Intent(this@LoginActivity, ConfigurationActivity::class.java)
                    // The whole list is handed to ConfigurationActivity under the "firebasedata"
                    // key.
                    intent.putParcelableArrayListExtra("firebasedata", list)
                    startActivity(intent)
                }
            }

        })
    }

    //Function to get mac address of the device
    fun getMacAddr(): String {
        // Only the interface named wlan0 is read, and every other interface is skipped.
        try {
            val all: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.getName().contentEquals("wlan0")) continue
                // An interface that exposes no hardware address gives an empty string instead of
                // the fallback.
                val macBytes = nif.getHardwareAddress() ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, with negative bytes
                    // printed unsigned, so the bytes 0x0A and -1 give "0A:FF:".
                    res1.append(String.format("%02X:", b))
                }
                if (res1.length > 0) {
                    // Drops the trailing colon, turning "0A:FF:" into "0A:FF".
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        // Returned when no wlan0 interface exists or any step throws.
        return "02:00:00:00:00:00"
    }


    //Interface for firebase callback after password verification
    interface FirebaseCallback{
        /**
         * check is 1 when the passcode matched and 0 for a wrong passcode, a missing node or a
         * rejected home_id.
         */
        fun onCallback(check:Int)
    }

    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable { true }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun onStop() {
        // Only logs before the standard stop handling.
        Log.d("login onstop", "executed")

        super.onStop()
    }
}
