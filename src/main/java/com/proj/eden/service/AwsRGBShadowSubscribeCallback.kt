/*
 * Handles each RGB shadow message. The UTF-8 payload is stored on the shared service object and
 * parsed into a BaseRGB. If the shadow has a reported state, it is handed to the main looper,
 * where the runnable stores it and publishes the event. Unlike the plain RGB callback, nothing is
 * published on the RxBus from this thread.
 */
package com.proj.eden.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.google.gson.GsonBuilder
import com.proj.eden.model.BaseRGB
import com.proj.eden.model.db.RgbDevice

import kotlin.text.Charsets

internal class AwsRGBShadowSubscribeCallback(
    private val awsServiceClass: AwsServiceClass,
    val device: RgbDevice,

    ) :
    AWSIotMqttNewMessageCallback {


    override fun onMessageArrived(topic: String, data: ByteArray?) {
        val payload = String(data!!, Charsets.UTF_8)
        awsServiceClass.value = payload



        val response = GsonBuilder().create().fromJson(
            payload,
            BaseRGB::class.java
        )


        // A shadow without state or reported is dropped; a null rgb just logs as "null".
        if (response?.state?.reported == null) return
        Log.e("response2", "indices: rgb${response.state.reported.rgb}")



        Handler(Looper.getMainLooper()).post(
            AwsRGBShadowSubscribeRunnable(
                this,
                response
            )
        )
    }
}
