/*
 * Handles each curtain shadow message. The UTF-8 payload is stored on the shared service object
 * and parsed into a CurtainBase. Every entry in reported.gpio then produces two outputs: a
 * runnable posted to the main looper that stores that pin's values, and an RxBus event carrying
 * the device uid and pin. Entries are handled in list order, so three gpio entries queue three
 * runnables and publish three events.
 */
package com.proj.eden.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.google.gson.GsonBuilder
import com.proj.eden.RxBus
import com.proj.eden.events.AwsCurtainShadowSubscribe
import com.proj.eden.model.CurtainBase
import com.proj.eden.model.db.Device

import kotlin.text.Charsets

internal class AwsCurtainShadowSubscribeCallback(
    private val awsServiceClass: AwsServiceClass,
    val device: Device
) :
    AWSIotMqttNewMessageCallback {


    override fun onMessageArrived(topic: String, data: ByteArray?) {
        val payload = String(data!!, Charsets.UTF_8)
        awsServiceClass.value = payload
        Log.d("responsedata shadow :", device.deviceUid)
        Log.d("responseAWS ->shadow:", payload)
        // A message lacking reported or gpio is dropped before anything is posted.
        val response = GsonBuilder().create().fromJson(
            payload,
            CurtainBase::class.java
        )
        if (response?.reported?.gpio == null) return
        Log.d("response2 :", response.toString())
        Log.e("response2", "indices: ${response.reported.gpio.indices}")
        // The loop runs over indices 0 until size, so an empty gpio list posts and publishes
        // nothing.
        for (i in 0 until (response.reported.gpio.size)) {
            Log.e("response2", "index: $i")
            println("value ${response.reported.gpio[i]}")

            Log.d("pin :->", response.reported.gpio[i].pin.toString())
            Log.d("state :->", response.reported.gpio[i].state.toString())
            Log.d("time :->", "${response.reported.gpio[i].state}")
            Handler(Looper.getMainLooper()).post(
                AwsCurtainShadowSubscribeRunnable(
                    this,
                    response.reported.gpio[i].pin,
                    response.reported.gpio[i].state,
                    response.reported.gpio[i].state
                )
            )
            RxBus.publish(
                AwsCurtainShadowSubscribe(
                    device.deviceUid,
                    response.reported.gpio[i].pin,
                    response.reported.gpio[i].state,
                    response.reported.gpio[i].state
                )
            )
        }
    }
}
