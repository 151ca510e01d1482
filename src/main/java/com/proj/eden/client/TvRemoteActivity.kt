/*
 * Shows a TV remote for one stored IR appliance, chosen by the "device_name" intent extra, and
 * turns each button press into a request to CloudIRService that carries the appliance code, the
 * button key and the device id. Each press starts a shimmer on its button, then listens on RxBus
 * for AwsIREventSubs replies from the same device for up to 5 seconds. A reply equal to the
 * pressed key, or "failure", stops the shimmer and shows a toast; otherwise a delayed check
 * reports a connection problem and ends that press's subscription. The map filled in onCreate ties
 * each key the click listener sets to a toast label and a shimmer view.
 */
package com.proj.eden.client

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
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

import kotlinx.android.synthetic.main.activity_tv_remote.*

import java.util.HashMap

class TvRemoteActivity : AppCompatActivity() {

    var response = false

    /**
     * Key of the most recent press, written by clickListener before the intent is built and the
     * map is read; later presses overwrite it, so each press copies it into a local before
     * subscribing.
     */
    var clicked: String = ""

    /**
     * Set in onCreate from the Realm lookup; reading it before then throws because it is lateinit.
     */
    lateinit var deviceIR: DeviceIR

    /**
     * Copied from deviceIR once; every request sends both values, and device_id also filters which
     * replies a press reacts to.
     */
    var code: String = ""
    var device_id: String = ""

    /**
     * Fades from alpha 0 to alpha 0, so a button is drawn fully transparent while this animation
     * runs; no duration is set on it.
     */
    var buttonClick: AlphaAnimation = AlphaAnimation(0F, 0F)

    /**
     * Gets one reply subscription per press; a subscription the 5-second timer disposes stays in
     * here until onDestroy.
     */
    var compositeDisposable = CompositeDisposable()

    /**
     * Keys match the values clickListener gives clicked; first is the toast label and second the
     * shimmer to stop. For example "volUp" gives the toast "Volume Up Pressed" and stops
     * shimmer_volUp.
     */
    var map: HashMap<String, Pair<String, ShimmerFrameLayout>> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_remote)

        val extras = intent.getStringExtra("device_name")

        // Looks up the appliance by the name passed in the launching intent; code, device_id and
        // the title all come from this record.
        deviceIR = RealmController.getInstance().getdeviceIR(extras)
        Log.d("device found", deviceIR.appliance_name)

        code = deviceIR.code
        device_id = deviceIR.deviceUid

        Log.d("device_id+code->", device_id + code)

        remote_name.text = deviceIR.appliance_name

        //Map Initialization
        map.put("power", Pair("Power", shimmer_power))
        map.put("volUp", Pair("Volume Up", shimmer_volUp))
        map.put("volDown", Pair("Volume Down", shimmer_volDown))
        map.put("chUp", Pair("Channel Up", shimmer_chUp))
        map.put("chDown", Pair("Channel Down", shimmer_chDown))
        map.put("mute", Pair("Mute", shimmer_mute))
        map.put("one", Pair("1", shimmer_one))
        map.put("two", Pair("2", shimmer_two))
        map.put("three", Pair("3", shimmer_three))
        map.put("four", Pair("4", shimmer_four))
        map.put("five", Pair("5", shimmer_five))
        map.put("six", Pair("6", shimmer_six))
        map.put("seven", Pair("7", shimmer_seven))
        map.put("eight", Pair("8", shimmer_eight))
        map.put("nine", Pair("9", shimmer_nine))
        map.put("zero", Pair("0", shimmer_zero))


        // All sixteen remote buttons share one listener, which tells them apart by view id; each
        // of them has a matching map entry.
        power.setOnClickListener(clickListener)
        volUp.setOnClickListener(clickListener)
        chUp.setOnClickListener(clickListener)
        volDown.setOnClickListener(clickListener)
        chDown.setOnClickListener(clickListener)
        mute.setOnClickListener(clickListener)

        one.setOnClickListener(clickListener)
        two.setOnClickListener(clickListener)
        three.setOnClickListener(clickListener)
        four.setOnClickListener(clickListener)
        five.setOnClickListener(clickListener)
        six.setOnClickListener(clickListener)
        seven.setOnClickListener(clickListener)
        eight.setOnClickListener(clickListener)
        nine.setOnClickListener(clickListener)
        zero.setOnClickListener(clickListener)

        // The on-screen back button only closes this activity; it does not run the remote_check
        // exit path in onStop by itself.
        back_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
    }


    /**
     * Per press the order is: animate and set clicked, send the service request, look up the map,
     * subscribe for the reply, then post the timeout.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {

            // Each branch plays the same three steps on its own views and sets clicked to the map
            // key for that button.
            when (view!!.id) {
                R.id.power -> {
                    power.startAnimation(buttonClick)
                    val height = shimmer_power.relativeHeight
                    shimmer_power.startShimmerAnimation()
                    clicked = "power"
                }
                R.id.volUp -> {
                    volUp.startAnimation(buttonClick)
                    val height = shimmer_volUp.relativeHeight
                    shimmer_volUp.startShimmerAnimation()
                    clicked = "volUp"
                }
                R.id.chUp -> {
                    chUp.startAnimation(buttonClick)
                    val height = shimmer_chUp.relativeHeight
                    shimmer_chUp.startShimmerAnimation()
                    clicked = "chUp"
                }
                R.id.volDown -> {
                    volDown.startAnimation(buttonClick)
                    val height = shimmer_volDown.relativeHeight
                    shimmer_volDown.startShimmerAnimation()
                    clicked = "volDown"
                }
                R.id.chDown -> {
                    chDown.startAnimation(buttonClick)
                    val height = shimmer_chDown.relativeHeight
                    shimmer_chDown.startShimmerAnimation()
                    clicked = "chDown"
                }
                R.id.mute -> {
                    mute.startAnimation(buttonClick)
                    val height = shimmer_mute.relativeHeight
                    shimmer_mute.startShimmerAnimation()
                    clicked = "mute"
                }

                R.id.one -> {
                    one.startAnimation(buttonClick)
                    val height = shimmer_one.relativeHeight
                    shimmer_one.startShimmerAnimation()
                    clicked = "one"
                }
                R.id.two -> {
                    two.startAnimation(buttonClick)
                    val height = shimmer_two.relativeHeight
                    shimmer_two.startShimmerAnimation()
                    clicked = "two"
                }
                R.id.three -> {
                    three.startAnimation(buttonClick)
                    val height = shimmer_three.relativeHeight
                    shimmer_three.startShimmerAnimation()
                    clicked = "three"
                }
                R.id.four -> {
                    four.startAnimation(buttonClick)
                    val height = shimmer_four.relativeHeight
                    shimmer_four.startShimmerAnimation()
                    clicked = "four"
                }
                R.id.five -> {
                    five.startAnimation(buttonClick)
                    val height = shimmer_five.relativeHeight
                    shimmer_five.startShimmerAnimation()
                    clicked = "five"
                }

                R.id.six -> {
                    six.startAnimation(buttonClick)
                    val height = shimmer_six.relativeHeight
                    shimmer_six.startShimmerAnimation()
                    clicked = "six"
                }

                R.id.seven -> {
                    seven.startAnimation(buttonClick)
                    val height = shimmer_seven.relativeHeight
                    shimmer_seven.startShimmerAnimation()
                    clicked = "seven"
                }
                R.id.eight -> {
                    eight.startAnimation(buttonClick)
                    val height = shimmer_eight.relativeHeight
                    shimmer_eight.startShimmerAnimation()
                    clicked = "eight"
                }
                R.id.nine -> {
                    nine.startAnimation(buttonClick)
                    val height = shimmer_nine.relativeHeight
                    shimmer_nine.startShimmerAnimation()
                    clicked = "nine"
                }
                R.id.zero -> {
                    zero.startAnimation(buttonClick)
                    var height = shimmer_zero.relativeHeight
                    shimmer_zero.startShimmerAnimation()
                    clicked = "zero"
                }
            }

            // A new request goes out on every press, even while an earlier press is still waiting
            // for its reply.
            val intent = Intent(this@TvRemoteActivity, CloudIRService::class.java)
            intent.putExtra("key", code)
            intent.putExtra("button", clicked)
            intent.putExtra("deviceid", device_id)
            startService(intent)

            // Captured by both the reply handler and the timer runnable; both run on the main
            // thread, so a flag set by a reply is visible when the timer fires.
            var code_check: Boolean = false

            // The non-null assertion throws if clicked has no map entry.
            var pair: Pair<String, ShimmerFrameLayout> = map.get(clicked)!!
            var shimmer: ShimmerFrameLayout = pair.second
            val pressed: String = clicked

            // Overlapping presses leave several subscribers live and each sees every event: a
            // reply of "volUp" satisfies only the one whose pressed is "volUp", while "failure"
            // satisfies every live subscriber for this device.
            val disposable: Disposable = RxBus.listen(AwsIREventSubs::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // contentEquals compares characters, so replies from other appliances on
                        // the bus are ignored here.
                        if (device_id.contentEquals(it.deviceid)) {
                            // Only a reply matching the button or "failure" cancels the timeout
                            // toast; any other reply gets no toast at all.
                            Log.d("reply check", it.reply)
                            // pressed, pair and shimmer were all fixed when this button was
                            // pressed.
                            if (it.reply.contentEquals(pressed)) {
                                // Marks the press answered so the timer skips its toast; the
                                // subscription stays open until the timer disposes it, so a
                                // repeated reply inside the window shows the toast again.
                                code_check = true

                                val message: String = pair.first
                                Log.d("displaycheck", message)
                                shimmer.stopShimmerAnimation()
                                Toast.makeText(applicationContext, message + " Pressed", Toast.LENGTH_SHORT).show()


                            } else if (it.reply.contentEquals("failure")) {
                                // A "failure" reply also counts as answered, so no connection
                                // toast follows it.
                                code_check = true

                                shimmer.stopShimmerAnimation()
                                Toast.makeText(applicationContext, "Remote Doesn't support this feature", Toast.LENGTH_SHORT).show()
                            }
                        }

                    })

            // Without a matching reply within 5 seconds, report a connection problem and stop listening
            var handler: Handler = Handler(Looper.getMainLooper())
            // The runnable is not removed when the activity is destroyed, so it can still fire
            // afterwards; its toast uses applicationContext.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (!code_check) {
                        shimmer.stopShimmerAnimation()
                        Toast.makeText(applicationContext, "Check your internet Connection", Toast.LENGTH_SHORT).show()
                    }
                    // Ends this press's subscription only; later presses keep their own.
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }, 5000)

            compositeDisposable.add(disposable)
        }

    }


    /**
     * finish() runs first, then the default back handling.
     */
    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * Checks MainActivity.remote_check 100 ms after the stop rather than at once; when it is false
     * this method only defers to the default onStop.
     */
    override fun onStop() {
        var handler: Handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                Log.d("changeremote-->", MainActivity.remote_check.toString())

                if (MainActivity.remote_check) {
                    // Exceptions from stopService are caught and printed so finishAffinity and
                    // System.exit(0) still run, ending every activity in the task and then the
                    // process.
                    try {
                        stopService(Intent(this@TvRemoteActivity, AwsIRServiceClass::class.java))
                        stopService(Intent(this@TvRemoteActivity, AwsServiceClass::class.java))
                        Log.d("TVact Stop -->", "Executed")
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    Log.d("loggingg-->", "executed")
                    finishAffinity()
                    System.exit(0)
                }
            }
        }, 100)
        super.onStop()
    }

    /**
     * Disposing here ends all reply subscriptions still pending; a timer posted for one of them
     * still fires later and, with code_check false, shows the connection toast.
     */
    override fun onDestroy() {

        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }
}
