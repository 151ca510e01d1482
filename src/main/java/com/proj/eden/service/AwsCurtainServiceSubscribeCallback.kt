/*
 * Handles each MQTT message on the curtain topic. The UTF-8 payload is kept on the shared service
 * object and parsed from JSON into an AwsResponse. The response is then queued on the main looper
 * for storage and published on the RxBus as an event for this device.
 */
package com.proj.eden.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.google.gson.Gson
import com.proj.eden.RxBus
import com.proj.eden.events.AwsEventSubscribe
import com.proj.eden.model.AwsResponse
import com.proj.eden.model.db.Device

import kotlin.text.Charsets

internal class AwsCurtainServiceSubscribeCallback(
        private val awsServiceClass: AwsServiceClass,
        val device: Device) :
        AWSIotMqttNewMessageCallback {


    override fun onMessageArrived(topic: String, data: ByteArray?) {
        // data is asserted non-null, so a message without a body throws here before anything is
        // stored or published.
        val payload = String(data!!, Charsets.UTF_8)
        awsServiceClass.value = payload
        Log.d("value at response ->  ", payload)
        val response = Gson().fromJson(payload, AwsResponse::class.java)
        Log.d("responseAWS ->response", response.toString())
        // Posting only enqueues the write, and the RxBus event below is published right away on
        // this thread, ahead of the stored record.
        Handler(Looper.getMainLooper()).post(AwsCurtainServiceRunnable(this, response))
        RxBus.publish(AwsEventSubscribe(device.deviceUid, response.state, response.pin, response.reg))
        Log.d("data published rx-->", "yeah" + response.reg)
    }
}
