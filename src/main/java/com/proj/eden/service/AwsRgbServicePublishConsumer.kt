/*
 * Rx consumer that serializes each event's rgb payload to JSON and publishes it with QoS 1 on the
 * device id plus /request, for example abc/request. It sends through that device's manager in
 * mqttManagerList, and a missing manager means nothing is sent. Exceptions are printed and
 * swallowed.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.google.gson.Gson
import com.proj.eden.events.AwsRgbEventPublish

import io.reactivex.functions.Consumer

internal object AwsRgbServicePublishConsumer : Consumer<AwsRgbEventPublish> {

    override fun accept(publish: AwsRgbEventPublish) {
        try {


            (AwsServiceClass.mqttManagerList[publish.deviceId] as AWSIotMqttManager?)?.publishString(
                Gson().toJson(publish.rgb).toString(),
                publish.deviceId + "/request",
                AWSIotMqttQos.QOS1
            )
            Log.d(
                "published rgb-->",
                "sucessfully" + Gson().toJson(publish.rgb).toString()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
