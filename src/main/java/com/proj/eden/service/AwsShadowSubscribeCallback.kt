/*
 * Handles messages on a device's shadow topic. Each payload is decoded as UTF-8, stored in
 * serviceClass.value and parsed with Gson into Base. For each reported gpio entry, the callback
 * posts a main-thread upsert of that pin's ButtonStateModel and publishes an AwsShadowSubscribe on
 * RxBus. Because the Realm write is only posted, subscribers can receive an entry's event before
 * its row is saved or updated.
 */
package com.proj.eden.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.google.gson.GsonBuilder
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsShadowSubscribe
import com.proj.eden.model.Base
import com.proj.eden.model.db.ButtonStateModel
import com.proj.eden.model.db.Device

import java.util.UUID

import kotlin.text.Charsets

class AwsShadowSubscribeCallback(private val serviceClass: AwsServiceClass, val device: Device) :
    AWSIotMqttNewMessageCallback {
    override fun onMessageArrived(s: String?, bytes: ByteArray?) {
        // A null byte array throws at the !! before serviceClass.value is touched.
        val payload = String(bytes!!, Charsets.UTF_8)
        serviceClass.value = payload
        Log.d("responsedata shadow :", device.deviceUid)
        Log.d("responseAWS ->shadow:", payload)
        val b = GsonBuilder().create().fromJson(payload, Base::class.java)
        // If Gson yields null, or state, reported or gpio is absent, the message is dropped here,
        // though serviceClass.value already holds it.
        if (b?.state?.reported?.gpio == null) return
        Log.d("response2 :", b.toString())
        Log.e("response2", "indices: ${b.state.reported.gpio.indices}")

        for (i in 0 until b.state.reported.gpio.size) {
            Log.e("response2", "index: $i")
            println("value ${b.state.reported.gpio[i]}")
            // Exceptions from these conversions are not caught, so a failing entry stops the loop
            // and later entries are neither stored nor published.
            val pin = b.state.reported.gpio[i].pin.toInt()
            val state = b.state.reported.gpio[i].state.toInt()
            // -1 when the shadow reports no register
            var reg = -1 as Int
            if(b.state.reported.gpio[i].reg!=null)
            {
                Log.e("TAG", "responsevalue: ${b.state.reported.gpio[i].reg}")
                reg = b.state.reported.gpio[i].reg!!.toInt()
            }else{
                Log.e("TAG", "responsevalue: null")
            }


            Log.d("pin :->", pin.toString())
            Log.d("state :->", state.toString())
            Log.d("state :->", "" + reg)

            // Realm is accessed on the main thread
            val myRunnable = Runnable {
                // Looks up the row by device uid and pin, inserts one with a random UUID id if
                // none exists, and otherwise updates state and reg. For example, the entry pin 2,
                // state 1 with no reg is stored as reg -1.
                val buttonStateModel =
                    RealmController.getInstance().getButtonStateModel(device.deviceUid, pin)
                Log.d("button state", "onResponse: button state $buttonStateModel")
                if (buttonStateModel == null) {
                    val buttonState = ButtonStateModel(
                        UUID.randomUUID().toString(),
                        device.deviceUid,
                        state,
                        pin,
                        reg
                    )
                    RealmController.getInstance().saveButtonState(buttonState)
                } else {
                    RealmController.getInstance().updateButtonState(buttonStateModel, state,reg)
                }
            }

            // Every entry posts to the same main looper queue, so writes run in gpio order and a
            // repeated pin ends with its last entry's values.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(myRunnable)

            Log.d("pinstatechanged", " service pin $pin state $state  ")

            // The pin comes before the state here, and reg is -1 when the entry had none.
            RxBus.publish(AwsShadowSubscribe(device.deviceUid, pin, state,reg))
        }
    }
}
