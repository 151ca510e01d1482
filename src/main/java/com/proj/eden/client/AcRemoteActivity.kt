/*
 * Drives an infrared air-conditioner remote screen for one stored appliance. onCreate loads the
 * appliance from Realm and covers the screen with a loading dialog. It then checks connectivity
 * and reads the last temperature and mode from a Firebase node keyed by home id, device uid and
 * appliance id. Each button click changes temp, mode_count or power_count at once, starts
 * CloudIRService with the resulting command string, and waits up to 4.5 seconds on RxBus for an
 * AwsIREventSubs reply from the same device; without a matching reply the change is rolled back.
 * onStop writes temp and mode back to the same node and may end the whole process.
 */
package com.proj.eden.client

import com.proj.eden.network.RestApi
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import com.proj.eden.service.irconfig.ir.CloudIRService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.HashMap

/**
 * Keeps the remote's state in mutable fields shared by onCreate, the click listener, its reply
 * consumers and timeout runnables, and onStop. Replies and timeouts are delivered on the main
 * thread through AndroidSchedulers.mainThread and the main Looper.
 */
class AcRemoteActivity : AppCompatActivity() {

    /**
     * Index into mode: 0 is "cool" and 1 is "heat". The mode button and the timeout rollback
     * toggle it between these two values.
     */
    var mode_count: Int = 0
    /**
     * Set true by a click that turned the AC on as a side effect, when power_count was 0. It is
     * reset at the start of every click and read through sentPowerCheck by the timeout, so a
     * failed command also turns the power back off.
     */
    var power_check: Boolean = false
    /**
     * Index into power: 0 shows "off" and 1 shows "on". It also selects the text colour:
     * orange-tinted for 1, grey for 0.
     */
    var power_count: Int = 0
    /**
     * The buttons keep it within 18..30 in steps of one. A value loaded from Firebase is used as
     * read.
     */
    var temp = 20
    val power = arrayOf("off", "on")
    val mode = arrayOf("cool", "heat")
    /**
     * IR code of the appliance, sent to CloudIRService as the "key" extra.
     */
    var code = ""
    var device_id = ""
    /**
     * Command string for the current click. It is the temperature followed by the mode name, such
     * as "21cool", or the literal "power" when switching off. It is "error" when a limit was hit,
     * and then nothing is sent.
     */
    var clicked = ""
    /**
     * Names the button whose change the timeout must undo. A click that hits a temperature limit
     * leaves its previous value in place.
     */
    var selected = ""
    /**
     * Collects every per-click RxBus subscription so onDestroy can dispose the ones still live.
     */
    var compositeDisposable = CompositeDisposable()
    /**
     * Alpha goes from 0 to 0, so the button is drawn fully transparent while this animation runs.
     */
    var buttonClick = AlphaAnimation(0f, 0f)
    /**
     * Key into map for the current click, used to find the toast label and the shimmer to stop.
     */
    var map_click = ""
    /**
     * Maps "power", "tempUp", "tempDown" and "mode" to that button's toast label and shimmer
     * layout.
     */
    var map = HashMap<String, Pair<String, ShimmerFrameLayout>>()
    var homeid = ""
    lateinit var deviceIR: DeviceIR
    /**
     * Filled as strings by read_data. A missing child yields "null" through toString.
     */
    var firebase_temp = "20"
    var firebase_mode = "cool"
    /**
     * Node watched by read_data. It is assigned only after the connectivity check succeeds, so it
     * stays uninitialized when offline.
     */
    lateinit var ref1: DatabaseReference
    /**
     * Kept so onStop can detach it from ref1.
     */
    lateinit var listener: ValueEventListener

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.proj.eden.R.layout.activity_ac_remote)
        val context = this
        val prefs = SharedPrefs(context)
        val devname = intent.getStringExtra("device_name")
        // Looks up the appliance by the "device_name" extra. deviceIR supplies the name, IR code,
        // uid and Firebase path used below.
        deviceIR = RealmController.getInstance().getdeviceIR(devname)
        Log.d("device found", deviceIR.appliance_name)
        // Full-screen, non-cancelable loading dialog. Each branch of the connectivity result and
        // of the Firebase callback dismisses it.
        var dialog = Dialog(context, android.R.style.Theme_Black)
        var customView = LayoutInflater.from(context).inflate(com.proj.eden.R.layout.remove_border, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(com.proj.eden.R.color.transparent1)
        dialog.setContentView(customView)
        dialog.show()
        // Root key of the Firebase path built here and in onStop.
        homeid = prefs.uniqueIdentifier
        Log.d("Ac Remote Homeid",homeid)
        code = deviceIR.code
        device_id = deviceIR.deviceUid
        Log.d("device_id+code->",device_id+code)
        findViewById<TextView>(com.proj.eden.R.id.remote_name).text = deviceIR.appliance_name
        // These entries must exist before any click, since the click listener dereferences
        // map.get(map_click) with !!.
        map.put("power", Pair("Power", findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_power)))
        map.put("tempUp", Pair("Temperature increased", findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_tempUp)))
        map.put("tempDown", Pair("Temperature decreased", findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_tempDown)))
        map.put("mode", Pair("Mode changed", findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_mode)))

        try {
            // The socket probe runs on the io scheduler, and this consumer is called on the main
            // thread. The dialog stays up until it answers.
            hasInternetConnection().subscribe(object : Consumer<Boolean> {
                override fun accept(aBoolean: Boolean?) {
                    if (aBoolean ?: false) {
                        // Same path that onStop writes to: homeid/remotes/deviceUid/id.
                        val ref =
                            FirebaseDatabase.getInstance().getReference(homeid).child("remotes")
                                .child(deviceIR.deviceUid).child(deviceIR.id)

                        ref1 = ref
                        Log.d("reference1", ref1.toString())
                        // read_data attaches a persistent listener, so this callback runs on the
                        // first read and again on each later change to the node until onStop
                        // removes it. Each time, it resets temp and mode from the stored values.
                        read_data(ref1, object : FirebaseCallback {
                            override fun onCallback(check: Int) {
                                if (check == 1) {
                                    // A missing temperature child reads as "null". Then
                                    // temperature and mode both fall back: for example, no
                                    // temperature and stored mode "heat" gives 18 cool.
                                    if (firebase_temp.contentEquals("null")) {
                                        firebase_temp = "18"
                                        firebase_mode = "cool"
                                    }
                                    temp = firebase_temp.toInt()
                                    // indexOf maps "cool" to 0 and "heat" to 1.
                                    mode_count = mode.indexOf(firebase_mode)
                                    Log.d("temp and mode", "$firebase_temp $firebase_mode")
                                    findViewById<TextView>(com.proj.eden.R.id.dis_temp).text =
                                          temp.toString()
                                    findViewById<TextView>(com.proj.eden.R.id.dis_mode).text =
                                        mode[mode_count]
                                    dialog.dismiss()
                                } else {
                                    // Node absent or read cancelled: start from 18 and cool,
                                    // leaving power_count untouched.
                                    temp = 18
                                    mode_count = 0
                                    findViewById<TextView>(com.proj.eden.R.id.dis_temp).text =
                                        temp.toString()
                                    findViewById<TextView>(com.proj.eden.R.id.dis_mode).text =
                                        mode[mode_count]
                                    dialog.dismiss()
                                }
                            }
                        })
                    } else {
                        dialog.dismiss()
                        Toast.makeText(
                            this@AcRemoteActivity,
                            "Check Your Internet Connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        } catch (e: Exception) {
            dialog.dismiss()
            Toast.makeText(context, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()
        }
        // All four control buttons share clickListener, which branches on the view id.
        findViewById<ImageButton>(com.proj.eden.R.id.tempUp).setOnClickListener(clickListener)
        findViewById<ImageButton>(com.proj.eden.R.id.tempDown).setOnClickListener(clickListener)
        findViewById<ImageButton>(com.proj.eden.R.id.ac_power).setOnClickListener(clickListener)
        findViewById<Button>(com.proj.eden.R.id.ac_mode).setOnClickListener(clickListener)
        findViewById<ImageButton>(com.proj.eden.R.id.back_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(it: View?) {
               // Only finishes here; onStop then saves the state.
               finish()
            }
        })
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * Applies the button's change to the fields at once, sends the command and listens for the
     * device's reply. A 4500 ms timer on the main Looper undoes the change when no matching reply
     * arrives.
     */
    @SuppressLint("SetTextI18n")
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Cleared on every click, so only a click that itself turned the AC on is rolled back
            // to off.
            power_check = false
            when (view.id) {

                com.proj.eden.R.id.tempUp -> {
                    map_click = "tempUp"
                    findViewById<ImageButton>(com.proj.eden.R.id.tempUp).startAnimation(buttonClick)
                    val view = findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_tempUp)
                    var height = view.relativeHeight
                    findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_tempUp).startShimmerAnimation()
                    // Upper limit 30: at temp 30 the click only shows a toast and sets clicked to
                    // "error".
                    if (temp < 30) {
                        selected = "tempUp"
                        temp += 1
                        // Example: temp 20 in cool becomes 21, and clicked is "21cool".
                        clicked = "" + temp + mode[mode_count]
                        // Raising the temperature while off also turns the AC on. power_count goes
                        // to 1 and power_check records this for the rollback.
                        if (power_count == 0) {
                            Toast.makeText(
                                this@AcRemoteActivity,
                                "AC Turning On and Increasing Temperature..",
                                Toast.LENGTH_SHORT
                            ).show()
                            power_count = 1
                            power_check = true
                        }
                    } else {
                        Toast.makeText(
                            this@AcRemoteActivity,
                            "Maximum Temperature Reached",
                            Toast.LENGTH_SHORT
                        ).show()
                        clicked = "error"
                    }
                }

                com.proj.eden.R.id.tempDown -> {
                    findViewById<ImageButton>(com.proj.eden.R.id.tempDown).startAnimation(
                        buttonClick
                    )
                    val view = findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_tempDown)
                    var height = view.relativeHeight
                    findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_tempDown).startShimmerAnimation()
                    map_click = "tempDown"
                    // Lower limit 18 mirrors the upper one; at 18, clicked becomes "error".
                    if (temp > 18) {
                        selected = "tempDown"
                        temp -= 1
                        clicked = "" + temp + mode[mode_count]
                        if (power_count == 0) {
                            Toast.makeText(
                                this@AcRemoteActivity,
                                "AC Turning On and Decreasing Temperature..",
                                Toast.LENGTH_SHORT
                            ).show()
                            power_count = 1
                            power_check = true
                        }
                    } else {
                        Toast.makeText(
                            this@AcRemoteActivity,
                            "Minimum Temperature Reached",
                            Toast.LENGTH_SHORT
                        ).show()
                        clicked = "error"
                    }
                }

                // Mode has no limit, so this branch never produces "error".
                com.proj.eden.R.id.ac_mode -> {
                    findViewById<Button>(com.proj.eden.R.id.ac_mode).startAnimation(buttonClick)
                    selected = "mode"
                    map_click = "mode"
                    val view = findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_mode)
                    var height = view.relativeHeight
                    findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_mode).startShimmerAnimation()
                    // Toggles between 0 and 1. Example: temp 24 in cool switches to mode 1, giving
                    // clicked "24heat".
                    if (mode_count == 1) mode_count = 0 else if (mode_count == 0) mode_count = 1
                    clicked = "" + temp + mode[mode_count]
                    if (power_count == 0) {
                        Toast.makeText(
                            this@AcRemoteActivity,
                            "AC Turning On and Changing Mode..",
                            Toast.LENGTH_SHORT
                        ).show()
                        power_check = true
                        power_count = 1
                    }
                }

                // power_check stays false here, so a failed power click is undone only by toggling
                // power_count back.
                com.proj.eden.R.id.ac_power -> {
                    findViewById<ImageButton>(com.proj.eden.R.id.ac_power).startAnimation(
                        buttonClick
                    )
                    map_click = "power"
                    selected = "power"
                    val view = findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_power)
                    var height = view.relativeHeight
                    findViewById<ShimmerFrameLayout>(com.proj.eden.R.id.shimmer_power).startShimmerAnimation()
                     // Turning on sends the full state, for example "20cool"; turning off sends
                     // the literal "power".
                     if(power_count==0){
                         power_count=1
                         clicked = "" + temp + mode[mode_count]
                    }else if (power_count==1){
                         power_count=0
                         clicked = "power"
                    }
                }
            }
            Log.d("button ", clicked)
            Log.d("selected", selected)
            // Copies are taken now because later clicks may change the fields before this click's
            // reply or timeout.
            val sentClicked = clicked
            val sentSelected = selected
            val sentPowerCheck = power_check

            // "error" means a limit was hit and no command is sent. The listener and timer below
            // still run, and the timer redraws the display without rolling anything back.
            if (!clicked.contentEquals("error")) {
                val intent = Intent(this@AcRemoteActivity, CloudIRService::class.java)
                intent.putExtra("key", code)
                intent.putExtra("button", clicked)
                intent.putExtra("deviceid", device_id)
                this@AcRemoteActivity.startService(intent)
            }
            // Local flags shared by this click's reply consumer and timeout. checkResponse marks a
            // matching reply; falseResponse marks a reply from this device with a different
            // payload.
            var checkResponse = false
            var falseResponse = false
            // The !! relies on map_click having been set by one of the four branches above.
            val shimmerframe = map.get(map_click)!!
            val pdes = shimmerframe.first
            val shimmLayout = shimmerframe.second
            Log.d("value display", pdes)
            // Each click creates its own subscription, and every AwsIREventSubs posted on RxBus
            // reaches it. It therefore filters by device id and compares the reply with this
            // click's command.
            val disposable = RxBus.listen(AwsIREventSubs::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<AwsIREventSubs> {
                    @SuppressLint("SetTextI18n")
                    override fun accept(aws: AwsIREventSubs) {
                        if (device_id.contentEquals(aws.deviceid)) {
                            checkResponse = true
                            // Success only when the device echoes exactly sentClicked, for example
                            // "21cool". The display is then redrawn from the current fields.
                            if (aws.reply.contentEquals(sentClicked)) {
                                shimmLayout.stopShimmerAnimation()
                                findViewById<TextView>(com.proj.eden.R.id.dis_temp).text =
                                    temp.toString()
                                findViewById<TextView>(com.proj.eden.R.id.dis_mode).text =
                                    mode[mode_count]
                                findViewById<TextView>(com.proj.eden.R.id.dis_power).text =
                                    power[power_count]
                                if (power_count == 1) {

                                    // "#bff2784b" is parsed as ARGB, with bf as the alpha.
                                    findViewById<TextView>(com.proj.eden.R.id.dis_temp).setTextColor(
                                        Color.parseColor(
                                            "#bff2784b"
                                        )
                                    )
                                    findViewById<TextView>(com.proj.eden.R.id.dis_mode).setTextColor(
                                        Color.parseColor(
                                            "#bff2784b"
                                        )
                                    )
                                    findViewById<TextView>(com.proj.eden.R.id.dis_power).setTextColor(
                                        Color.parseColor(
                                            "#bff2784b"
                                        )
                                    )
                                    findViewById<TextView>(com.proj.eden.R.id.degrees).setTextColor(
                                        Color.parseColor(
                                            "#bff2784b"
                                        )
                                    )

                                } else if (power_count == 0) {
                                    findViewById<TextView>(com.proj.eden.R.id.dis_temp).setTextColor(
                                        Color.parseColor(
                                            "#808080"
                                        )
                                    )
                                    findViewById<TextView>(com.proj.eden.R.id.dis_mode).setTextColor(
                                        Color.parseColor(
                                            "#808080"
                                        )
                                    )
                                    findViewById<TextView>(com.proj.eden.R.id.dis_power).setTextColor(
                                        Color.parseColor(
                                            "#808080"
                                        )
                                    )
                                    findViewById<TextView>(com.proj.eden.R.id.degrees).setTextColor(
                                        Color.parseColor(
                                            "#808080"
                                        )
                                    )
                                }
                                Toast.makeText(
                                    applicationContext,
                                    pdes + " Pressed",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            else{
                                // A reply that does not echo the command counts as an unsupported
                                // feature. checkResponse is cleared so the timeout still rolls the
                                // change back, and falseResponse suppresses the timeout's
                                // connection toast.
                                shimmLayout.stopShimmerAnimation()
                                checkResponse=false
                                falseResponse = true
                                Toast.makeText(
                                    applicationContext,
                                    "Remote Doesn't support this feature",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            compositeDisposable.add(disposable)
            // Runs 4500 ms after the click whatever happened. Apart from onDestroy, this is the
            // only place this click's subscription is disposed.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                @SuppressLint("SetTextI18n")
                override fun run() {
                    // Taken when no reply from this device arrived, or when the last one did not
                    // match.
                    if (!checkResponse) {
                        shimmLayout.stopShimmerAnimation()
                        if (!sentClicked.contentEquals("error")) {
                            if (!falseResponse) {
                                Toast.makeText(
                                    applicationContext,
                                    "Check your internet Connection",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // Undo steps act on the current fields rather than restoring saved
                            // values: tempUp subtracts one, tempDown adds one, mode toggles back.
                            // Example: at 20 cool and off, a failed tempUp goes 21 then back to
                            // 20, and since sentPowerCheck is true, power returns to off.
                            when (sentSelected) {

                                "tempUp" -> {
                                    temp -= 1
                                    if (sentPowerCheck) {
                                        power_check = false
                                        power_count = 0
                                    }
                                }

                                "tempDown" -> {
                                    temp += 1
                                    if (sentPowerCheck) {
                                        power_check = false
                                        power_count = 0
                                    }
                                }
                                "mode" -> {
                                    if (mode_count == 0) mode_count = 1
                                    else mode_count = 0
                                    if (sentPowerCheck) {
                                        power_check = false
                                        power_count = 0
                                    }
                                }
                                "power"->{
                                    // Reverses the toggle made by the power click.
                                    if (power_count==0) power_count=1 else power_count=0
                                }
                            }
                        }
                        // Redraws from the fields in every no-match case, including "error", so
                        // the screen shows the rolled-back state.
                        findViewById<TextView>(com.proj.eden.R.id.dis_temp).text = temp.toString()
                        findViewById<TextView>(com.proj.eden.R.id.dis_mode).text = mode[mode_count]
                        findViewById<TextView>(com.proj.eden.R.id.dis_power).text = power[power_count]
                        if (power_count == 1) {
                            findViewById<TextView>(com.proj.eden.R.id.dis_temp).setTextColor(Color.parseColor("#bff2784b"))
                            findViewById<TextView>(com.proj.eden.R.id.dis_mode).setTextColor(Color.parseColor("#bff2784b"))
                            findViewById<TextView>(com.proj.eden.R.id.dis_power).setTextColor(Color.parseColor("#bff2784b"))
                            findViewById<TextView>(com.proj.eden.R.id.degrees).setTextColor(Color.parseColor("#bff2784b"))
                        } else if (power_count == 0) {
                            findViewById<TextView>(com.proj.eden.R.id.dis_temp).setTextColor(Color.parseColor("#808080"))
                            findViewById<TextView>(com.proj.eden.R.id.dis_mode).setTextColor(Color.parseColor("#808080"))
                            findViewById<TextView>(com.proj.eden.R.id.dis_power).setTextColor(Color.parseColor("#808080"))
                            findViewById<TextView>(com.proj.eden.R.id.degrees).setTextColor(Color.parseColor("#808080"))
                        }
                    }
                    // From here on, this click ignores any late reply.
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }, 4500)
        }
    }

    /**
     * check is 1 when the node exists, with firebase_temp and firebase_mode read as strings, and 0
     * when it is absent or the read is cancelled.
     */
    fun read_data(ref1: DatabaseReference, firebaseCallback: FirebaseCallback?) {
        // Stored in the field before attaching, so onStop can remove exactly this listener.
        listener = object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                Log.d("error", p0.details)
                firebaseCallback?.onCallback(0)
            }

            // Firebase calls this once with the current data on attach and again after every
            // change to the node.
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.d("datachange", "executed")
                var check = 0
                if (snapshot.exists()) {
                    Log.d("datachange", "value present")
                    // Values are turned into strings. A missing child becomes "null", which
                    // onCreate checks only for temperature.
                    firebase_temp = snapshot.child("temperature").value.toString()
                    firebase_mode = snapshot.child("mode").value.toString()
                    Log.d("mode and temp", "$firebase_mode $firebase_temp")
                    check = 1
                } else {
                    check = 0
                }
                firebaseCallback?.onCallback(check)
            }
        }
        // Stays attached after the first callback until onStop removes it.
        ref1.addValueEventListener(listener)
    }

    /**
     * Single-method callback through which read_data reports 1 or 0 to onCreate.
     */
    interface FirebaseCallback {
        fun onCallback(check: Int)
    }

    /**
     * Each subscription opens a new TCP connection to port 53 of the address built by
     * RestApi.address, with a 1500 ms connect timeout, on the io scheduler. It delivers true on
     * success, or false on any IOException including a timeout, on the main thread. Other
     * exceptions reach the subscriber as an error.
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

    /**
     * Disposing stops the reply consumers of clicks whose 4500 ms timer has not fired yet. A
     * disposed CompositeDisposable also disposes anything added to it later at once.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

    /**
     * Saves the temperature as an Int and the mode name to the node read in onCreate, then
     * detaches the Firebase listener.
     */
    override fun onStop() {
        try {
            try {
                Log.d("pushing datafirebase", "yess-->")
                val ref = FirebaseDatabase.getInstance().getReference(homeid)
                    .child("remotes")
                    .child(deviceIR.deviceUid)
                    .child(deviceIR.id)
                ref.child("temperature").setValue(temp)
                ref.child("mode").setValue(mode[mode_count])
                // When the connectivity check failed or has not yet answered, ref1 and listener
                // are uninitialized. This access then throws and the catch prints it, after the
                // two writes above have already been issued.
                ref1.removeEventListener(listener)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }finally{
            // Runs 100 ms later whether or not saving succeeded. super.onStop sits in this finally
            // block, so it runs either way.
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                Log.d("changeremote-->",MainActivity.remote_check.toString())
                // When MainActivity.remote_check is set, stops the two AWS services, finishes
                // every activity in the task and ends the process with System.exit(0).
                if (MainActivity.remote_check) {
                    try {
                        //stop service
                        this@AcRemoteActivity.stopService(
                            Intent(
                                this@AcRemoteActivity,
                                AwsIRServiceClass::class.java
                            )
                        )
                        this@AcRemoteActivity.stopService(
                            Intent(
                                this@AcRemoteActivity,
                                AwsServiceClass::class.java
                            )
                        )
                        Log.d("Acact Stop -->","Executed")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Log.d("loggingg-->","executed")
                    this@AcRemoteActivity.finishAffinity()
                    System.exit(0)
            }
            },100)
            super.onStop()
        }
    }
}
