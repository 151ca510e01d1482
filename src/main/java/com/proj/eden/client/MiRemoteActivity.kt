/*
 * Shows a remote-control screen for one IR appliance that is looked up in Realm by the
 * "device_name" extra. Each button press animates the button, starts its shimmer and starts
 * CloudIRService with the appliance's code, the button key and the device id. It then listens on
 * RxBus for AwsIREventSubs replies from the same device. A reply equal to the pressed key, or
 * "failure", stops the shimmer and shows a toast; otherwise a 4.5-second timer shows a connection
 * toast and ends the listening. When the activity stops and MainActivity.remote_check is set, the
 * two AWS services are stopped and the process exits.
 */
package com.proj.eden.client

import android.annotation.SuppressLint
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

import kotlinx.android.synthetic.main.activity_mi_remote.*

class MiRemoteActivity : AppCompatActivity() {
    lateinit var deviceIR: DeviceIR
    var clicked = ""
    // Both the start and end alpha are 0, so the view is drawn fully transparent while the
    // animation runs.
    var buttonClick = AlphaAnimation(0f, 0f)
    var response = false
    var code = ""
    var device_id = ""
    var compositeDisposable = CompositeDisposable()
    // The key is the string the click listener stores in clicked; the value pairs the label used
    // in the success toast with that button's shimmer layout.
    var map = HashMap<String, Pair<String, ShimmerFrameLayout>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mi_remote)
        var name = intent.getStringExtra("device_name")
        // deviceIR is lateinit, so this must run before code, device_id or the title are read from
        // it.
        deviceIR = RealmController.getInstance().getdeviceIR(name)
        Log.d("device found", deviceIR.appliance_name)
        code = deviceIR.code
        device_id = deviceIR.deviceUid
        Log.d("device_id+code->", device_id + code)
        remote_name.text = deviceIR.appliance_name
        // Each key here must equal the string the click listener assigns, because the lookup there
        // uses !! and throws on a missing key.
        map.put("power", Pair("Power", shimmer_power))
        map.put("ok", Pair("OK", shimmer_ok))
        map.put("left", Pair("Left", shimmer_left))
        map.put("right", Pair("Right", shimmer_right))
        map.put("up", Pair("Up", shimmer_up))
        map.put("down", Pair("Down", shimmer_down))
        map.put("back", Pair("Back", shimmer_back))
        map.put("volUp", Pair("Volume Up", shimmer_volUp))
        map.put("volDown", Pair("Volume Down", shimmer_volDown))
        power.setOnClickListener(clickListener)
        volUp.setOnClickListener(clickListener)
        volDown.setOnClickListener(clickListener)
        ok.setOnClickListener(clickListener)
        left.setOnClickListener(clickListener)
        right.setOnClickListener(clickListener)
        up.setOnClickListener(clickListener)
        down.setOnClickListener(clickListener)
        back.setOnClickListener(clickListener)
        remote_back.setOnClickListener {
            finish()
        }
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()

    }

    override fun onStop() {

        // The flag is read 100 ms after the stop, not at the moment of the stop.
        Handler(Looper.getMainLooper()).postDelayed({

            Log.d("changeremote-->", MainActivity.remote_check.toString())
            // An exception from stopService is only printed, so finishAffinity and System.exit(0)
            // still run and end the whole process.
            if (MainActivity.remote_check) {
                try {
                    stopService(Intent(this,AwsIRServiceClass::class.java))
                    stopService(Intent(this,AwsServiceClass::class.java))
                    Log.d("mi Stop -->","Executed")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("loggingg-->", "executed")
                finishAffinity()
                System.exit(0)
            }

        }, 100)
        super.onStop()

    }

    @SuppressLint("CheckResult")
    private val clickListener = View.OnClickListener{
        // Only the nine views registered in onCreate use this listener, and each of their ids has
        // a branch here, so clicked is always set for the current press.
        when(it.id){
            R.id.power->{
                power.startAnimation(buttonClick)
                clicked= "power"
            }
            R.id.ok->{
                ok.startAnimation(buttonClick)
                clicked= "ok"
            }
            R.id.left->{
                left.startAnimation(buttonClick)
                clicked= "left"
            }
            R.id.right->{
                right.startAnimation(buttonClick)
                clicked= "right"
            }
            R.id.up->{
                up.startAnimation(buttonClick)
                clicked= "up"
            }
            R.id.down->{
                down.startAnimation(buttonClick)
                clicked= "down"
            }
            R.id.back->{
                back.startAnimation(buttonClick)
                clicked= "back"
            }
            R.id.volUp->{
                volUp.startAnimation(buttonClick)
                clicked= "volUp"
            }
            R.id.volDown->{
                volDown.startAnimation(buttonClick)
                clicked= "volDown"
            }
        }
        var pair = map[clicked]!!
        var shimmer = pair.second
        shimmer.startShimmerAnimation()
        // The service receives the appliance code as "key", the pressed button as "button" and the
        // device id as "deviceid".
        val intent = Intent(this@MiRemoteActivity, CloudIRService::class.java)
        intent.putExtra("key", code)
        intent.putExtra("button", clicked)
        intent.putExtra("deviceid", device_id)
        startService(intent)
        // The subscriber sets this local and the timer reads it; both run on the main thread, so
        // they never overlap.
        var codeCheck = false
        val pressed = clicked

        // Every press adds its own subscription, so subscriptions from earlier presses that are
        // still in their 4.5-second window also receive these events.
        var dis = RxBus.listen(AwsIREventSubs::class.java).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe {
            if(device_id.contentEquals(it.deviceid)){
                // Only a reply matching a branch below counts as an answer and suppresses the
                // timeout toast.
                // Compares against the button as it was when this press started.
                if(it.reply.contentEquals(pressed)){
                    codeCheck = true
                    var message = pair.first
                    shimmer.stopShimmerAnimation()
                    Toast.makeText(applicationContext,"$message Pressed",
                        Toast.LENGTH_SHORT).show()
                }else if(it.reply.contentEquals("failure")){
                    codeCheck = true
                    shimmer.stopShimmerAnimation()
                    Toast.makeText(applicationContext,"Remote Doesn't support this feature",
                        Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Stop waiting for the device's reply after 4.5 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            // No reply matched, for example when none arrived within 4.5 seconds, so the shimmer
            // is stopped here instead.
            if(!codeCheck){
                shimmer.stopShimmerAnimation()
                Toast.makeText(applicationContext,"Check your internet Connection",
                    Toast.LENGTH_SHORT).show()
            }
            // The disposed subscription stays in compositeDisposable, which ignores its repeated
            // disposal in onDestroy.
            if(!dis.isDisposed){
                dis.dispose()
            }

        }, 4500)

        // Tracking it here lets onDestroy end any subscription whose 4.5-second timer has not
        // fired yet.
        compositeDisposable.add(dis)
    }
    override fun onDestroy() {
        // After this, the composite immediately disposes anything that is added to it later.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }
}
