/*
 * Rx consumer that serializes the dim slider model of each event to JSON and sends it with QoS 1
 * through the shared mqttManager, for example to abc/request/dim/slider for device abc. Any
 * exception is printed and not rethrown, so accept never fails the stream.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.google.gson.Gson
import com.proj.eden.model.dim.DimSliderPublish

import io.reactivex.functions.Consumer

internal object AwsDimSliderPublishConsumer : Consumer<DimSliderPublish> {

    override fun accept(publish: DimSliderPublish) {
        try {
            val userData = Gson().toJson(publish.dimSliderAwsModel).toString()

            AwsServiceClass.mqttManager.publishString(
                userData,
                publish.deviceid + "/request/dim/slider",
                AWSIotMqttQos.QOS1
            )

            Log.d("published-->", publish.deviceid)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
