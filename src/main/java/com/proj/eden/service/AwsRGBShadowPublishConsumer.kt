/*
 * Rx consumer that requests a device's full shadow by publishing an empty string with QoS 1 on
 * $aws/things/<id>/shadow/get, using that device's manager from mqttManagerList. With no manager
 * for the id nothing is sent, and any exception is printed and swallowed.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.proj.eden.events.AwsRGBShadowPublish

import io.reactivex.functions.Consumer

internal object AwsRGBShadowPublishConsumer : Consumer<AwsRGBShadowPublish> {

    override fun accept(publish: AwsRGBShadowPublish) {
        try {
            Log.d("shadowdevicepublished->", publish.deviceId)

            (AwsServiceClass.mqttManagerList[publish.deviceId] as AWSIotMqttManager?)?.publishString(
                "",
                "\$aws/things/${publish.deviceId}/shadow/get",
                AWSIotMqttQos.QOS1
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
