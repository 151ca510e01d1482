/*
 * Rx consumer that turns each dim slider shadow event into JSON and publishes it with QoS 1
 * through the shared mqttManager. The topic is the device id plus /request/dim/slider/shadow, for
 * example abc/request/dim/slider/shadow for device abc. Exceptions are printed and not rethrown.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.google.gson.Gson
import com.proj.eden.model.dim.shadow.DimSliderShadowPublish

import io.reactivex.functions.Consumer

internal object AwsDimSliderShadowPublishConsumer : Consumer<DimSliderShadowPublish> {

    override fun accept(publish: DimSliderShadowPublish) {
        try {
            val userData = Gson().toJson(publish.dimSliderShadowModel).toString()

            AwsServiceClass.mqttManager.publishString(
                userData,
                publish.deviceid + "/request/dim/slider/shadow",
                AWSIotMqttQos.QOS1
            )

            Log.d("published-->", publish.deviceid)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
