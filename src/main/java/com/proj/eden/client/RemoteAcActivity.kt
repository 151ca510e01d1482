/*
 * Drives an air-conditioner remote screen for one IR device. It loads the device from Realm and
 * makes sure the device's button keys are cached, fetching them over REST when none are stored. It
 * then restores the last temperature and mode from the Firebase node homeid/remotes/deviceUid/id.
 * Each button press updates temp and mode, looks up the matching key's cmd and type in Realm,
 * publishes them on RxBus and waits up to 4.5 s for a reply carrying the same device id. A success
 * reply copies the values onto the labels, a timeout restores them from the labels, and onStop
 * writes them back to Firebase.
 */
package com.proj.eden.client

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import club.cred.synth.views.SynthImageButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsIREventPublish
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.model.ir.Remote
import com.proj.eden.model.ir.RemoteKeys
import com.proj.eden.network.RestApi
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.system.exitProcess
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoteAcActivity : AppCompatActivity() {


    /**
     * Looked up in onCreate from the "id" intent extra; its code selects the cached key set and
     * its deviceUid and id form the Firebase path.
     */
    lateinit var deviceIR: DeviceIR
    var heatSupported: Boolean = false
    /**
     * Assigned in read_data and removed from ref1 in onStop.
     */
    lateinit var listener: ValueEventListener
    /**
     * Shared overlay shown for each button command and hidden when a reply arrives or the 4.5 s
     * timeout runs.
     */
    var progd: Dialog? = null
    lateinit var ref1: DatabaseReference
    /**
     * Lowest temperature the minus button may reach; checkButtonStatus can lower it to 16 or 17
     * depending on which cooling keys have real codes.
     */
    var minTemp = 18
    /**
     * Current set point as text; the plus and minus buttons parse it with toInt, so it must stay a
     * plain integer string.
     */
    var temp = "18"
    var mode = "cool"
    /**
     * Key-set identifier from deviceIR.code, used both for the REST fetch and for the Realm key
     * lookups.
     */
    var code = ""
    /**
     * Commands are published under this id, and only replies whose deviceid matches it are
     * accepted.
     */
    var device_id = ""
    /**
     * Realm key name for the pressed button, either a fixed name such as "on" or temp followed by
     * mode, for example "24cool".
     */
    var clicked = ""
    var selected = ""
    var compositeDisposable = CompositeDisposable()
    var buttonClick = AlphaAnimation(0F, 0F)
    /**
     * Key into map, giving the toast text shown when a command succeeds.
     */
    var map_click = ""
    var map: HashMap<String, String> = HashMap()
    var homeid = ""
    /**
     * Overwritten by read_data from the node's temperature child; the text "null" means the child
     * is absent.
     */
    var firebase_temp = "20"
    var firebase_mode = "cool"
    /**
     * Runs the 4.5 s command timeouts; a reply clears all of its pending callbacks.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ac_remote)
        var sharedprefs = SharedPrefs(this)
        intent.getStringExtra("room_name")
        intent.getStringExtra("device_name")
        val id = intent.getStringExtra("id")
        deviceIR = RealmController.getInstance().getdeviceIRbyId(id)
        Log.d("device found", deviceIR.appliance_name)
        // Full-screen, non-cancelable overlay that blocks the screen until the Firebase read
        // answers or the internet check fails.
        val dialog = Dialog(this, android.R.style.Theme_Black)
        val view = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent1)
        dialog.setContentView(view)
        dialog.show()
        homeid = sharedprefs.getUniqueIdentifier()
        Log.d("Ac Remote Homeid", homeid)
        code = deviceIR.code
        device_id = deviceIR.deviceUid
        Log.d("device_id+code->", device_id + code)
        Log.d(
            "device_id+code->",
            "" + RealmController.getInstance().getRemote(code).remotes.size
        )

        // No cached keys for this code, so they are fetched over REST, but only after the socket
        // check reports a connection.
        if (RealmController.getInstance().getRemote(code).remotes.size == 0) {

            hasInternetConnection().subscribe { hasInternet ->
                if (hasInternet!!) {
                    loadRemoteData(code)
                } else {
                    Toast.makeText(
                        this,
                        "Please check your internet connection",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        } else {
            // With a cached set, the key scan that can lower minTemp runs only when heatSupport is
            // false; heatSupported then receives that false value.
            RealmController.getInstance().getRemote(code)?.apply {
                if (!this.heatSupport) {
                    heatSupported = this.heatSupport
                    remotes.forEach {
                        checkButtonStatus(
                            buttonid = it.name,
                            code = it.code
                        )
                    }
                }
            }

        }
        // Built once here and reused for every command in clickListener, unlike the local overlay
        // in loadRemoteData.
        progd = Dialog(this, android.R.style.Theme_Black)
        val vu = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
        progd?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd?.setCancelable(false)
        progd?.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd?.setContentView(vu)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(clickListener)

        // Keys match the map_click values set in clickListener: the fixed button names plus each
        // temperature from 16 to 30.
        map.put("off", "Power OFF Pressed")
        map.put("on", "Power ON Pressed")
        map.put("mode_cool", "Mode COOL Pressed")
        map.put("mode_heat", "Mode Heat Pressed")
        map.put("more", "More Pressed ")
        map.put("speed", "Speed Pressed")
        map.put("16", "Temperature Changed to 16 °C")
        map.put("17", "Temperature Changed to 17 °C")
        map.put("18", "Temperature Changed to 18 °C")
        map.put("19", "Temperature Changed to 19 °C")
        map.put("20", "Temperature Changed to 20 °C")
        map.put("21", "Temperature Changed to 21 °C")
        map.put("22", "Temperature Changed to 22 °C")
        map.put("23", "Temperature Changed to 23 °C")
        map.put("24", "Temperature Changed to 24 °C")
        map.put("25", "Temperature Changed to 25 °C")
        map.put("26", "Temperature Changed to 26 °C")
        map.put("27", "Temperature Changed to 27 °C")
        map.put("28", "Temperature Changed to 28 °C")
        map.put("29", "Temperature Changed to 29 °C")
        map.put("30", "Temperature Changed to 30 °C")
        findViewById<SynthImageButton>(R.id.ivTempMinus).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivTempPlus).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivMode).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivSpeed).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivMore).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivOn).setOnClickListener(clickListener)
        findViewById<SynthImageButton>(R.id.ivOff).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(clickListener)

        // The catch covers only exceptions thrown while subscribing; the subscriber itself runs
        // later on the main thread.
        try {
            hasInternetConnection().subscribe { hasInternet ->
                if (hasInternet!!) {
                    // The same path that onStop writes to, so the values saved on leaving are the
                    // ones restored here.
                    ref1 = FirebaseDatabase.getInstance().getReference(homeid).child("remotes")
                        .child(deviceIR.deviceUid).child(deviceIR.id)
                    Log.d("reference1", ref1.toString())
                    read_data(ref1, object : FirebaseCallback {
                        override fun onCallback(check: Int) {


                            // A persistent listener may call back more than once; each call
                            // overwrites temp and mode with the stored values and dismisses the
                            // overlay again.
                            if (check == 1) {

                                // Kotlin's toString on a null value gives the text "null", so a
                                // node without a temperature child falls back to 18 and cool.
                                if (firebase_temp.contentEquals("null"))
                                {
                                    firebase_temp = "18"
                                    firebase_mode = "cool"
                                }

                                findViewById<TextView>(R.id.tvCurrentTemp).text = firebase_temp
                                findViewById<TextView>(R.id.tvMode).text = firebase_mode
                                temp = firebase_temp
                                mode = firebase_mode
                                dialog.dismiss()
                            } else {

                                // Node absent or read cancelled: the labels show the in-memory
                                // defaults, 18 and cool unless checkButtonStatus lowered temp.
                                findViewById<TextView>(R.id.tvCurrentTemp).text = temp
                                findViewById<TextView>(R.id.tvMode).text = mode
                                dialog.dismiss()
                            }


                        }
                    })
                } else {
                    dialog.dismiss()
                    Toast.makeText(this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            dialog.dismiss()
            Toast.makeText(this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Registers a lasting listener on ref1 and passes 1 to firebaseCallback when the node exists,
     * 0 when it does not or the read is cancelled.
     */
    fun read_data(
        ref1: DatabaseReference,
        firebaseCallback: FirebaseCallback?
    ) {

        // Captured by the listener and reset on each change, so every callback reports the state
        // of that snapshot alone.
        var check = 0
        listener = object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                Log.d("datachange", "executed")
                if (p0.exists()) {
                    Log.d("datachange", "value present")
                    // Read as text; a missing child becomes "null", which onCreate handles.
                    firebase_temp = p0.child("temperature").value.toString()
                    firebase_mode = p0.child("mode").value.toString()
                    Log.d("mode and temp", "$firebase_mode $firebase_temp")
                    check = 1
                } else {

                    check = 0
                }

                if (firebaseCallback != null) {
                    firebaseCallback.onCallback(check)

                }
            }

            override fun onCancelled(p0: DatabaseError) {
                Log.d("error", p0.details)
                firebaseCallback?.onCallback(0)
            }
        }
        ref1.addValueEventListener(listener)
    }

    /**
     * Emits true when a TCP connection to port 53 of the given host opens within 1500 ms and false
     * on any IOException; the work runs on the io scheduler and the result is delivered on the
     * main thread.
     */
    fun hasInternetConnection(): Single<Boolean> {
        return Single.fromCallable {
            try {
                // Connect to Google DNS to check for connection
                val timeoutMs = 1500
                val socket = Socket()
                val socketAddress = RestApi.address("8.8.8.8", 53)

                // use closes the socket whether connect succeeds or throws.
                socket.use { it.connect(socketAddress, timeoutMs) }

                true
            } catch (e: IOException) {
                false
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()

    }

    /**
     * Saves the current temp and mode to Firebase and detaches the listener. If ref1 was never
     * assigned, for example after a failed internet check, reading it throws and the catch logs it
     * after the writes have been issued.
     */
    override fun onStop() {
        try {
            Log.d("pushing datafirebase", "yess-->")

            FirebaseDatabase.getInstance().getReference(homeid).child("remotes")
                .child(deviceIR.deviceUid).child(deviceIR.id).apply {
                    child("temperature").setValue(temp)
                    child("mode").setValue(mode)

                }

            ref1.removeEventListener(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // After 100 ms, if MainActivity.remote_check is set, both AWS services are stopped,
            // all activities in the task are finished and the process exits.
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("changeremote-->",MainActivity.remote_check.toString())
                if (MainActivity.remote_check)
                {
                    try {
                        this@RemoteAcActivity.stopService(Intent(this@RemoteAcActivity,
                            AwsIRServiceClass::class.java))
                        this@RemoteAcActivity.stopService(Intent(this@RemoteAcActivity,
                            AwsServiceClass::class.java))
                        Log.d("Acact Stop -->","Executed")
                    }catch (e:Exception) {e.printStackTrace() }

                    Log.d("loggingg-->", "executed")
                    finishAffinity()
                    exitProcess(0)
                }
            },100)


            // Called in finally so the lifecycle call to super happens even when the Firebase
            // steps throw.
            super.onStop()
        }


    }

    override fun onDestroy() {
        // Releases any command-reply subscriptions still waiting.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        progd?.dismiss()
        super.onDestroy()
    }


    /**
     * Each press first updates local state, returning early when a limit is reached, then sends
     * the resulting key. For example, with temp "24" and mode "cool", plus gives temp "25",
     * clicked "25cool" and map_click "25", so success shows "Temperature Changed to 25 °C".
     */
    private val clickListener = View.OnClickListener { view ->

        when (view.id) {
            R.id.ivTempMinus -> {
                Log.e("TAG", ":mintemp " + temp + "   " + minTemp)
                // With minTemp 18 and temp "18" the press returns without sending anything.
                if (temp.trim().toInt() > minTemp) {
                    temp = (temp.trim().toInt() - 1).toString()
                    map_click = temp
                    clicked = this.temp + "" + this.mode
                } else return@OnClickListener


            }
            R.id.ivTempPlus -> {

                // Raising is allowed only from 29 or below, so the highest value sent is 30.
                if (temp.trim().toInt() <= 29) {
                    temp = (temp.trim().toInt() + 1).toString()
                    map_click = temp
                    clicked = this.temp + "" + this.mode

                } else return@OnClickListener

            }
            R.id.ivMode -> {

                // Toggles between cool and heat; any mode other than cool, heat included, switches
                // to cool.
                if (mode != null && mode.equals("cool")) {
                    map_click = "mode_heat"
                    mode = "heat"
                    clicked = this.temp + "" + this.mode
                } else {
                    map_click = "mode_cool"
                    mode = "cool"
                    clicked = this.temp + "" + this.mode
                }


            }
            R.id.ivMore -> {
                map_click = "more"
                clicked = "more"


            }
            R.id.ivOn -> {
                Log.e("TAG", "on: status")
                clicked = "on"
                map_click = "on"


            }
            R.id.ivOff -> {
                Log.e("TAG", "off: status")
                map_click = "off"
                clicked = "off"

            }

            R.id.ivSpeed -> {
                map_click = "speed"
                clicked = "speed"


            }
            R.id.ivBack -> {
                finish()
                return@OnClickListener
            }
        }

        Log.d("button ", clicked)
        Log.d("selected", selected)
        Log.d("selected", "" + clicked.contentEquals("on"))
        Log.d("selected", "" + clicked.contentEquals("off"))
        Log.d("button --", clicked)

        // cmd and type come from the Realm key stored under the current code with the name
        // clicked; they become the two fields of the published JSON request.
        val cmd = RealmController.getInstance()
            .getRemoteKey(this@RemoteAcActivity.code, this@RemoteAcActivity.clicked)
        val type = RealmController.getInstance()
            .getRemoteKeyType(this@RemoteAcActivity.code, this@RemoteAcActivity.clicked)

        var checkResponse = false
        // Read now, so the toast names the button that was pressed even if another press changes
        // map_click before the reply.
        var message = map.get(map_click)
        Log.d("clicked button", clicked)
        Log.e("TAG", ": cmd" + cmd)
        Log.e("TAG", ": type" + type)

        val request = JsonObject().apply {
            addProperty("cmd", cmd)
            addProperty("type", type)
        }
        progd?.show()


        // Subscribes before publishing so an immediate reply is not missed; take(1) ends the
        // subscription after the first reply for this device.
        val it = RxBus.listen(AwsIREventSubs::class.java)
            .filter { this@RemoteAcActivity.device_id.contentEquals(it.deviceid) }.take(1)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<AwsIREventSubs> {
                override fun accept(t: AwsIREventSubs?) {
                    if (this@RemoteAcActivity.device_id.contentEquals(t!!.deviceid)) {
                        checkResponse = true
                        progd?.hide()
                        // Cancels the pending timeout so it cannot roll back the values just
                        // confirmed.
                        handler.removeCallbacksAndMessages(null)
                        Log.e("TAG response", ": " + t!!.reply)
                        // Only a "success" reply copies temp and mode onto the labels; any other
                        // reply leaves the labels unchanged and hides the overlay.
                        if (t?.reply.contentEquals("success")) {


                            findViewById<TextView>(R.id.tvCurrentTemp).text = temp
                            findViewById<TextView>(R.id.tvMode).text = mode
                            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                        }
                    }

                }
            })
        RxBus.publish(
            AwsIREventPublish(
                this@RemoteAcActivity.device_id, request

            )
        )

        compositeDisposable.add(it)
        handler.postDelayed(object : java.lang.Runnable {
            override fun run() {

                // No reply within 4500 ms: temp and mode are restored from the labels, which hold
                // the last confirmed values.
                if (!checkResponse) {
                    progd?.hide()
                    temp = findViewById<TextView>(R.id.tvCurrentTemp).text.toString()
                    mode = findViewById<TextView>(R.id.tvMode).text.toString()
                }
                if (!it.isDisposed) it.dispose()

            }
        }, 4500)


    }

    /**
     * Fetches the button list for remoteKey, caches it in Realm as a Remote and applies the
     * cooling keys to minTemp. The dialog is dismissed on failure and on any response.
     */
    fun loadRemoteData(remoteKey: String) {
        // A local overlay that shadows the field progd and is dismissed on failure and on every
        // response.
        val progd = Dialog(this, android.R.style.Theme_Black)
        val vd = LayoutInflater.from(this).inflate(R.layout.remove_border, null)
        progd?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progd?.setCancelable(false)
        progd?.window?.setBackgroundDrawableResource(R.color.transparent1)
        progd?.setContentView(vd)
        progd.show()

        val call: Call<JsonObject> =
            RestApi.localService(" https://remote-api.example/prod/")
                .getRemoteData(remoteKey)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                progd?.dismiss()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                progd?.dismiss()

                if (response.isSuccessful) {
                    // Only codes 11100 and 11102 are handled; any other code leaves the screen
                    // unchanged apart from closing the overlay.
                    when (response.body()!!["responseCode"].asInt) {
                        11100 -> {
                            response.body()!!["responseMessage"].asString
                            progd?.dismiss()
                            try {

                                val listType =
                                    object : TypeToken<ArrayList<RemoteKeys?>?>() {}.type

                                val remoteKeysList = RealmList<RemoteKeys>()

                                // Each entry of the buttons array becomes a RemoteKeys built from
                                // its name, code and type, tagged with remoteKey; a missing field
                                // throws and ends in the catch below.
                                remoteKeysList.addAll(

                                    response.body()!!["buttons"].asJsonArray.map {
                                        it.asJsonObject
                                    }.map {
                                        RemoteKeys(
                                            it["name"].asString,
                                            it["code"].asString,
                                            it["type"].asString,
                                            remoteKey
                                        )
                                    }
                                )
                                heatSupported = response.body()!!["heatSupport"].asBoolean

                                Log.e("TAG", "onResponse: size 2" + remoteKeysList.size)
                                // Stores the keys with the heatSupport flag, so later launches use
                                // the cached branch in onCreate instead of this request.
                                RealmController.getInstance().saveRemoteData(
                                    Remote(
                                        remoteKeysList,
                                        remoteKey,
                                        response.body()!!["heatSupport"].asBoolean
                                    )
                                )
                                // On a fresh fetch the scan runs whatever heatSupport is, unlike
                                // the cached branch in onCreate.
                                remoteKeysList.forEach {
                                    checkButtonStatus(
                                        buttonid = it.name,
                                        code = it.code
                                    )
                                }

                                Log.e("TAG", "onResponse: " + remoteKeysList.size)


                            } catch (ex: Exception) {
                                Log.e("TAG", "onResponse: " + ex.message)
                                Toast.makeText(
                                    this@RemoteAcActivity,
                                    ex.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        // The server's responseMessage is shown as a toast, and nothing is saved
                        // to Realm.
                        11102 -> {
                            progd?.dismiss()
                            val responseMessage = response.body()!!["responseMessage"].asString
                            Toast.makeText(
                                this@RemoteAcActivity,
                                responseMessage,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                }
            }

        })
    }

    /**
     * Lowers minTemp and temp to the coolest of 16 to 19 whose cooling key has a real code,
     * meaning one not containing "NA". Only the first matching branch runs, and 17 to 19 apply
     * only when they do not raise minTemp. Example: starting at 18, keys 19cool, 17cool and 16cool
     * give no change, then 17, then 16.
     */
    fun checkButtonStatus(buttonid: String, code: String) {
        Log.e("TAG", "checkButtonStatus:buttonId-> " + buttonid + "   code " + code)
        when {
            buttonid.contains("16cool", ignoreCase = true) && !code
                .contains("NA", ignoreCase = true) -> {
                minTemp = 16
                temp = "16"
            }
            buttonid.contains("17cool", ignoreCase = true) && !code
                .contains("NA", ignoreCase = true) -> {
                if (minTemp >= 17) {
                    minTemp = 17
                    temp = "17"
                }
            }

            buttonid.contains("18cool", ignoreCase = true) && !code
                .contains("NA", ignoreCase = true) -> {
                if (minTemp >= 18) {
                    minTemp = 18
                    temp = "18"
                }
            }
            buttonid.contains("19cool", ignoreCase = true) && !code
                .contains("NA", ignoreCase = true) -> {
                if (minTemp >= 19) {
                    minTemp = 19
                    temp = "19"
                }
            }
        }


    }

    /**
     * onCallback receives 1 when the node exists, with firebase_temp and firebase_mode already
     * set, and 0 when it is absent or the read was cancelled.
     */
    interface FirebaseCallback {
        fun onCallback(check: Int)
    }

}
