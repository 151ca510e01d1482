/*
 * Rx consumer that serializes each event's awsModel to JSON and publishes it with QoS 1 on the
 * device id plus /request, through the device's own manager from mqttManagerList. When no manager
 * is registered, nothing is sent. Any exception is printed instead of reaching the stream.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.google.gson.Gson
import com.proj.eden.events.AwsEventPublish

import io.reactivex.functions.Consumer

internal object AwsServicePublishConsumer : Consumer<AwsEventPublish> {

    override fun accept(publish: AwsEventPublish) {
        try {


            (AwsServiceClass.mqttManagerList[publish.deviceId] as AWSIotMqttManager?)?.publishString(
                Gson().toJson(publish.awsModel).toString(),
                publish.deviceId + "/request",
                AWSIotMqttQos.QOS1
            )
            Log.d("published-->", "sucessfully")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
