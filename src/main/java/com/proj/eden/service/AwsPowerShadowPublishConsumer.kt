/*
 * Rx consumer that asks for a device's power shadow by publishing an empty string with QoS 1 on
 * aws/things/<id>/shadow/power/get. The manager is looked up per device in mqttManagerList. When
 * no manager is registered for the id, the lookup yields null and nothing is sent.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.proj.eden.events.AwsPowerShadowPublish

import io.reactivex.functions.Consumer

internal object AwsPowerShadowPublishConsumer : Consumer<AwsPowerShadowPublish> {

    override fun accept(publish: AwsPowerShadowPublish) {
        try {
            Log.d("devicepowerpublished->", publish.deviceId)

            (AwsServiceClass.mqttManagerList[publish.deviceId] as AWSIotMqttManager?)?.publishString(
                "",
                "aws/things/${publish.deviceId}/shadow/power/get",
                AWSIotMqttQos.QOS1
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
