/*
 * Handles a device's response messages, each of which carries a single pin. The payload is decoded
 * as UTF-8, kept in serviceClass.value and parsed with Gson into one AwsResponse. The callback
 * then posts a main-thread upsert of that pin's ButtonStateModel and publishes an
 * AwsEventSubscribe on RxBus.
 */
package com.proj.eden.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.google.gson.Gson
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsEventSubscribe
import com.proj.eden.model.AwsResponse
import com.proj.eden.model.db.ButtonStateModel
import com.proj.eden.model.db.Device

import java.util.UUID

import kotlin.text.Charsets

class AwsSubscribeCallback(private val serviceClass: AwsServiceClass, val device: Device) :
    AWSIotMqttNewMessageCallback {
    override fun onMessageArrived(s: String?, bytes: ByteArray?) {
        val payload = String(bytes!!, Charsets.UTF_8)
        serviceClass.value = payload
        Log.d("value at response ->  ", payload)
        val b = Gson().fromJson(payload, AwsResponse::class.java)
        Log.d("responseAWS ->response", b.toString())

        // Realm is accessed on the main thread
        val myRunnable = Runnable {
            // Runs later on the main thread, reading the b captured from this message: it inserts
            // a row with a random UUID id, or updates the existing row's state and reg.
            val buttonStateModel = RealmController.getInstance()
                .getButtonStateModel(device.deviceUid, b.pin)
            if (buttonStateModel == null) {
                val buttonState = ButtonStateModel(UUID.randomUUID().toString(),device.deviceUid,b.state,b.pin,b.reg)
                RealmController.getInstance().saveButtonState(buttonState)
            }else{
                RealmController.getInstance().updateButtonState(buttonStateModel, b.state, b.reg)
            }
        }
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(myRunnable)


        // This is published right after posting, so subscribers may see it before the Realm write
        // runs. Unlike AwsShadowSubscribe, the state comes before the pin.
        RxBus.publish(AwsEventSubscribe(device.deviceUid,b.state,b.pin,b.reg))
        Log.d("data published rx-->", "yeah" + b.reg)
    }
}
