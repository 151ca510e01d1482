/*
 * Asks AWS IoT for a device's current shadow by publishing an empty message at QoS 1 to that
 * device's shadow get topic. It uses the MQTT manager that AwsServiceClass.mqttManagerList holds
 * for the event's device id; if no manager is stored for that id, nothing is sent. Exceptions are
 * logged, not rethrown.
 */
package com.proj.eden.service

import android.util.Log

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.proj.eden.events.AwsShadowPublish

import io.reactivex.functions.Consumer

object AwsShadowPublishConsumer : Consumer<AwsShadowPublish> {
    override fun accept(awsShadowPublish: AwsShadowPublish) {
        try {
            Log.d("shadowdevicepublished->", awsShadowPublish.deviceId)
            val mqttManager: AWSIotMqttManager? =
                AwsServiceClass.mqttManagerList[awsShadowPublish.deviceId]
            mqttManager?.publishString(
                "",
                "\$aws/things/${awsShadowPublish.deviceId}/shadow/get",
                AWSIotMqttQos.QOS1
            )
        } catch (e: Exception) {
            Log.e("TAG", "awsShadowPublish: ${e.message}")
            e.printStackTrace()
        }
    }

}
