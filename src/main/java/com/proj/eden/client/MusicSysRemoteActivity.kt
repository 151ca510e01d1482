/*
 * A remote-control screen for one IR appliance, looked up in Realm by the "device_name" extra.
 * Each press of one of its buttons records a button key, starts shimmering that button's frame,
 * starts CloudIRService with the appliance code, the key and the device uid, and subscribes to
 * AwsIREventSubs on RxBus for the reply. A main-thread runnable posted 4.5 seconds later reports a
 * timeout if no matching reply came, then disposes that press's subscription. onCreate must run
 * before any click, since it fills code, device_id and map, which the click handler reads. onStop
 * can stop two AWS services and end the process, depending on MainActivity.remote_check.
 */
package com.proj.eden.client

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.shimmer.ShimmerFrameLayout
import com.proj.eden.R
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass
import com.proj.eden.service.irconfig.ir.AwsIREventSubs
import com.proj.eden.service.irconfig.ir.CloudIRService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class MusicSysRemoteActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the Realm record named by the "device_name" extra; being lateinit,
     * reading it before then throws.
     */
    lateinit var deviceIR: DeviceIR
    var response: Boolean=false
    /**
     * Key of the most recent press, shared by all presses; it is both the lookup key in map and
     * the "button" extra sent to the service, and stays empty until the first press.
     */
    var clicked: String= ""
    /**
     * Both alpha ends are 0.0f, so the pressed button is drawn fully transparent while this
     * animation runs.
     */
    var buttonClick: AlphaAnimation =
        AlphaAnimation(0.0f, 0.0f)

    /**
     * Appliance code copied from deviceIR in onCreate and sent as the "key" extra with every
     * press.
     */
    var code: String = ""
    /**
     * Device uid from deviceIR; sent as "deviceid" and also used to filter replies to this
     * appliance.
     */
    var device_id = ""
    /**
     * Holds every press's bus subscription so onDestroy can dispose any that are still alive.
     */
    var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Button key to (display label, shimmer frame); for example "source" maps to ("Mode",
     * shimmer_source), so a confirmed source press toasts "Mode Pressed".
     */
    var map:HashMap<String, Pair<String, ShimmerFrameLayout>> = HashMap<String, Pair<String, ShimmerFrameLayout>>()



    /**
     * One listener is shared by all 20 remote buttons; the when only plays the press animation and
     * picks the key, and the common code after it does the sending and waiting.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.power -> {
                    findViewById<ImageButton>(R.id.power).startAnimation(buttonClick)
                    clicked = "power"
                }
                R.id.volUp -> {
                    findViewById<ImageButton>(R.id.volUp).startAnimation(buttonClick)
                    clicked = "volUp"
                }
                R.id.chUp -> {
                    findViewById<ImageButton>(R.id.chUp).startAnimation(buttonClick)
                    clicked = "chUp"
                }
                R.id.volDown -> {
                    findViewById<ImageButton>(R.id.volDown).startAnimation(buttonClick)
                    clicked = "volDown"
                }
                R.id.chDown -> {
                    findViewById<ImageButton>(R.id.chDown).startAnimation(buttonClick)
                    clicked = "chDown"
                }
                R.id.mute -> {
                    findViewById<ImageButton>(R.id.mute).startAnimation(buttonClick)
                    clicked = "mute"
                }
                R.id.one -> {
                    findViewById<ImageButton>(R.id.one).startAnimation(buttonClick)
                    clicked = "one"
                }
                R.id.two -> {
                    findViewById<ImageButton>(R.id.two).startAnimation(buttonClick)
                    clicked = "two"
                }
                R.id.three -> {
                    findViewById<ImageButton>(R.id.three).startAnimation(buttonClick)
                    clicked = "three"
                }
                R.id.four -> {
                    findViewById<ImageButton>(R.id.four).startAnimation(buttonClick)
                    clicked = "four"
                }
                R.id.five -> {
                    findViewById<ImageButton>(R.id.five).startAnimation(buttonClick)
                    clicked = "five"
                }
                R.id.six -> {
                    findViewById<ImageButton>(R.id.six).startAnimation(buttonClick)
                    clicked = "six"
                }
                R.id.seven -> {
                    findViewById<ImageButton>(R.id.seven).startAnimation(buttonClick)
                    clicked = "seven"
                }
                R.id.eight -> {
                    findViewById<ImageButton>(R.id.eight).startAnimation(buttonClick)
                    clicked = "eight"
                }
                R.id.nine -> {
                    findViewById<ImageButton>(R.id.nine).startAnimation(buttonClick)
                    clicked = "nine"
                }
                R.id.zero -> {
                    findViewById<ImageButton>(R.id.zero).startAnimation(buttonClick)
                    clicked = "zero"
                }
                R.id.source -> {
                    findViewById<ImageButton>(R.id.source).startAnimation(buttonClick)
                    clicked = "source"
                }
                R.id.ok -> {
                    findViewById<ImageButton>(R.id.ok).startAnimation(buttonClick)
                    clicked = "ok"
                }
                R.id.fast_forward -> {
                    findViewById<ImageButton>(R.id.fast_forward).startAnimation(buttonClick)
                    clicked = "fast_forward"
                }
                R.id.fast_backward -> {
                    findViewById<ImageButton>(R.id.fast_backward).startAnimation(buttonClick)
                    clicked = "fast_backward"
                }
            }

            // The !! requires that every key set in the when has an entry in map; onCreate adds
            // exactly these 20 keys.
            var pair: Pair<String, ShimmerFrameLayout>? = map[clicked]
            var button_name: String = pair!!.first
            var shimmerFrameLayout: ShimmerFrameLayout = pair!!.second
            val pressed: String = clicked
            shimmerFrameLayout.startShimmerAnimation()
            // A new start command goes to CloudIRService on every press, carrying the appliance
            // code, the button key and the device uid.
            val intent = Intent(this@MusicSysRemoteActivity, CloudIRService::class.java)
            intent.putExtra("key", code)
            intent.putExtra("button", clicked)
            intent.putExtra("deviceid", device_id)
            startService(intent)
            // Local flag captured by both the subscriber and the timeout runnable; both run on the
            // main thread (observeOn main and a main-looper handler), so they never touch it
            // concurrently.
            var codeCheck: Boolean = false
            // Each press opens its own subscription, so quick presses leave several listeners live
            // at once; if volUp and then mute are pressed, a "volUp" reply stops only the volUp
            // shimmer.
            var disposable: Disposable =
                RxBus.listen(AwsIREventSubs::class.java).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe(

                    object : Consumer<AwsIREventSubs> {
                        override fun accept(subs: AwsIREventSubs) {
                            // Replies for other devices are ignored. Only a reply matching a
                            // branch below counts as an answer and suppresses the timeout toast.
                            if (device_id.contentEquals(subs.deviceid)) {
                                // This compares against the button of this press, copied when it
                                // was clicked, so a newer press does not change which reply is
                                // expected. A
                                // reply of "failure" means the remote lacks the button. Any other
                                // reply leaves the shimmer running.
                                if (subs.reply.contentEquals(pressed)) {
                                    // Marking the press answered makes the timeout runnable skip
                                    // its toast; the subscription stays open until that runnable
                                    // disposes it, so a second matching reply inside the window
                                    // toasts again.
                                    codeCheck = true
                                    shimmerFrameLayout.stopShimmerAnimation()
                                    Toast.makeText(
                                        applicationContext,
                                        button_name + " Pressed",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                else if(subs.reply.contentEquals("failure")){
                                    codeCheck = true
                                    shimmerFrameLayout.stopShimmerAnimation()
                                    Toast.makeText(
                                        applicationContext,
                                        "Remote Doesn't support this feature",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    })

            // If no matching reply for this press arrives in time, report it and stop listening
            var handler: Handler = Handler(Looper.getMainLooper())
            // Example timeline: a press at 0 s and a reply at 3 s give a "Volume Up Pressed"
            // toast, and at 4.5 s this sees codeCheck true and only disposes; a reply arriving at
            // 5 s finds no listener for that press.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (!codeCheck) {
                        shimmerFrameLayout.stopShimmerAnimation()
                        Toast.makeText(
                            applicationContext,
                            "Check your internet Connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The disposable may already be disposed here, because onDestroy disposing the
                    // composite also disposes it.
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }, 4500)
            // The composite keeps this entry even after the runnable disposes it; every
            // subscription still live is released in onDestroy.
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Order matters: the layout must be set before any findViewById, and deviceIR must be loaded
     * before code and device_id are copied from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_sys_remote)
        var name = intent.getStringExtra("device_name")
        // code, device_id and the title shown all come from this record.
        deviceIR = RealmController.getInstance().getdeviceIR(name)
        Log.d("device found", deviceIR.appliance_name)
        code = deviceIR.code
        device_id = deviceIR.deviceUid
        Log.d("device_id+code->", device_id + code)
        var title: TextView = findViewById(R.id.remote_name)
        title.text = deviceIR.appliance_name
        // The map is filled before any listener is attached, so a click can always find its label
        // and shimmer frame.
        map["power"] =
            Pair("Power", findViewById<ShimmerFrameLayout>(R.id.shimmer_power))
        map["source"] =
            Pair("Mode", findViewById<ShimmerFrameLayout>(R.id.shimmer_source))
        map["volUp"] =
            Pair("Volume Up", findViewById<ShimmerFrameLayout>(R.id.shimmer_volUp))
        map["volDown"] =
            Pair("Volume Down", findViewById<ShimmerFrameLayout>(R.id.shimmer_volDown))
        map["chUp"] =
            Pair("Channel Up", findViewById<ShimmerFrameLayout>(R.id.shimmer_chUp))
        map["chDown"] =
            Pair("Channel Down", findViewById<ShimmerFrameLayout>(R.id.shimmer_chDown))
        map["mute"] =
            Pair("Mute", findViewById<ShimmerFrameLayout>(R.id.shimmer_mute))
        map["ok"] =
            Pair("OK", findViewById<ShimmerFrameLayout>(R.id.shimmer_ok))
        map["fast_forward"] =
            Pair("Fast Forward", findViewById<ShimmerFrameLayout>(R.id.shimmer_fast_forward))
        map["fast_backward"] =
            Pair("Fast Backward", findViewById<ShimmerFrameLayout>(R.id.shimmer_fast_backward))
        map["one"] =
            Pair("1", findViewById<ShimmerFrameLayout>(R.id.shimmer_one))
        map["two"] =
            Pair("2", findViewById<ShimmerFrameLayout>(R.id.shimmer_two))
        map["three"] =
            Pair("3", findViewById<ShimmerFrameLayout>(R.id.shimmer_three))
        map["four"] =
            Pair("4", findViewById<ShimmerFrameLayout>(R.id.shimmer_four))
        map["five"] =
            Pair("5", findViewById<ShimmerFrameLayout>(R.id.shimmer_five))
        map["six"] =
            Pair("6", findViewById<ShimmerFrameLayout>(R.id.shimmer_six))
        map["seven"] =
            Pair("7", findViewById<ShimmerFrameLayout>(R.id.shimmer_seven))
        map["eight"] =
            Pair("8", findViewById<ShimmerFrameLayout>(R.id.shimmer_eight))
        map["nine"] =
            Pair("9", findViewById<ShimmerFrameLayout>(R.id.shimmer_nine))
        map["zero"] =
            Pair("0", findViewById<ShimmerFrameLayout>(R.id.shimmer_zero))
        // Each remote button gets the shared clickListener, which tells them apart by view id.
        findViewById<ImageButton>(R.id.power).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.volUp).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.chUp).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.volDown).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.chDown).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.mute).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.one).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.two).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.three).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.four).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.five).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.six).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.seven).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.eight).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.nine).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.zero).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.source).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.ok).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.fast_forward).setOnClickListener(this.clickListener)
        findViewById<ImageButton>(R.id.fast_backward).setOnClickListener(this.clickListener)
        // The on-screen back arrow only finishes this activity; it sends nothing to the services.
        findViewById<ImageButton>(R.id.back_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }


    /**
     * finish is requested first, then the default back handling runs.
     */
    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onStop() {
        // Shortly after stopping, shut the services down and exit the app if requested
        val handler: Handler = Handler(Looper.getMainLooper())
        // The 100 ms delay means remote_check is read when the runnable runs, not at the moment of
        // stopping, so a change made just after onStop still counts.
        handler.postDelayed(object : Runnable {
            override fun run() {
                Log.d("changeremote-->", MainActivity.remote_check.toString())
                // When the flag is set, both AWS services are stopped, finishAffinity closes this
                // task's activities, and System.exit ends the process.
                if (MainActivity.remote_check) {
                    try {
                        val new1 =
                            Intent(this@MusicSysRemoteActivity, AwsIRServiceClass::class.java)
                        stopService(new1)
                        val new2 = Intent(this@MusicSysRemoteActivity, AwsServiceClass::class.java)
                        stopService(new2)
                        Log.d("msys Stop -->", "Executed")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Log.d("loggingg-->", "executed")
                    finishAffinity()
                    System.exit(0)
                }
            }
        }, 100)


        // The delayed runnable was posted independently of the superclass call, so calling super
        // last does not change when it fires.
        super.onStop()
    }


    /**
     * Disposing here ends every press's subscription; a timeout runnable posted before this still
     * fires later, toasting through applicationContext and finding its disposable already
     * disposed.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

}
