/*
 * Handles each MQTT message on an RGB device's topic. The UTF-8 payload is kept on the shared
 * service object and parsed into an AwsRGBResponse. The response is then queued on the main looper
 * for storage and published on the RxBus with the device id and its rgb part.
 */
package com.proj.eden.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.google.gson.Gson
import com.proj.eden.RxBus
import com.proj.eden.events.AwsRgbEventSubscribe
import com.proj.eden.model.AwsRGBResponse
import com.proj.eden.model.db.RgbDevice

import kotlin.text.Charsets

internal class AwsRGBServiceSubscribeCallback(
    private val awsServiceClass: AwsServiceClass,
    val device: RgbDevice,

    ) :
    AWSIotMqttNewMessageCallback {


    override fun onMessageArrived(topic: String, data: ByteArray?) {
        // data!! throws on a null body, so no storage or event happens for that message.
        val payload = String(data!!, Charsets.UTF_8)
        awsServiceClass.value = payload
        Log.d("value response rgb ->  ", payload)
        val response = Gson().fromJson(payload, AwsRGBResponse::class.java)

        Log.d("resAWS rgb ->response", response.toString())
        Handler(Looper.getMainLooper()).post(
            AwsRGBServiceSubscribeRunnable(
                this,
                response,

            )
        )
        RxBus.publish(
            AwsRgbEventSubscribe(
                device.deviceId,
                response.rgb,

                )
        )

    }
}
