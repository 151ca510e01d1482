/*
 * Invokes the remote functions testIot, SetTimeLimit and UnsetTimeLimit to query, create or delete
 * a reminder for a device pin, signing each call with Cognito identity-pool credentials. Each
 * public method builds a JSON payload and passes it to getInvokeResult. That method encodes the
 * payload as UTF-8 and runs the invoke synchronously on a new client. The public methods then log
 * the result and print any exception. Create and delete first subscribe to the device's confirm
 * topic over MQTT. Messages that arrive there are parsed and republished on RxBus with the device
 * id attached.
 */
package com.proj.eden.service.reminder

import android.content.Context
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.amazonaws.regions.Regions
import com.amazonaws.services.lambda.AWSLambdaClient
import com.amazonaws.services.lambda.model.InvokeRequest
import com.amazonaws.services.lambda.model.InvokeResult
import com.google.gson.Gson
import com.proj.eden.AwsManager
import com.proj.eden.RxBus
import com.proj.eden.service.AwsServiceClass

import org.json.JSONObject

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset

class LambdaUtilityReminder(private val context: Context) {

    /**
     * There is no backing field, so every read builds a new provider for the schedule pool in US
     * West 2.
     */
    val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
        get() = CognitoCachingCredentialsProvider(
                context,
                AwsManager.SCHEDULE_POOL_ID,  // Identity Pool ID
                Regions.US_WEST_2 // Region
        )

    fun ReminderNotificationData(credentialsProvider: CognitoCachingCredentialsProvider,
                                 deviceid: String, pinId: String) {
        // For example, deviceid "d1" and pinId "3" give {"deviceId":"d1", "pinId":"3"}.
        val s = "{\"deviceId\":\"" + deviceid + "\", \"pinId\":\"" + pinId + "\"}"

        Log.d("input String", s)
        try {
            // The reply is only logged and nothing is returned to the caller, so a failure shows
            // up only as a printed stack trace.
            val invokeResult = getInvokeResult(credentialsProvider, s, "testIot")
            Log.d("awstesting", invokeResult.toString())

            val bb = invokeResult.payload
            // This reads the buffer's backing array and decodes it with the platform default
            // charset, for logging only.
            val bytes = bb.array()
            Log.d("awstesting -1 ", String(bytes, Charset.defaultCharset()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun ReminderEvent(credentialsProvider: CognitoCachingCredentialsProvider,
                      deviceid: String, pinId: String, homeId: String,
                      devicename: String, room_name: String, phoneid: String,
                      firebaseid: String, eventtype: String, time: String) {
        // The subscription is made before the invoke, so a confirmation sent while the call runs
        // can reach the callback.
        awsReminderSubs(deviceid)
        // Built with JSONObject so that quotes in device or room names are escaped
        val s = JSONObject()
                .put("deviceId", deviceid)
                .put("pinId", pinId)
                .put("deviceName", devicename)
                .put("eventType", eventtype)
                .put("actionType", "create")
                .put("roomName", room_name)
                .put("phoneId", phoneid)
                .put("firebaseInstanceId", firebaseid)
                .put("time", time)
                .put("homeId", homeId)
                .toString()

        Log.d("input String", s)
        try {
            // This is the same credentials path as the other calls, but it targets SetTimeLimit,
            // with actionType fixed to "create" above.
            val invokeResult = getInvokeResult(credentialsProvider, s, "SetTimeLimit")
            Log.d("TAG", "awstesting ReminderEvent " + invokeResult.toString() + " ")

            val bb = invokeResult.payload
            val bytes = bb.array()
            Log.d("TAG", "awstesting ReminderEvent -0 " + String(bytes, Charset.defaultCharset()))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun DeleteReminderEvent(credentialsProvider: CognitoCachingCredentialsProvider,
                            deviceid: String, pinId: String, homeId: String, imei: String, eventtype: String) {
        awsReminderSubs(deviceid)
        // For example, deviceid "d1", pinId "3", homeId "h", eventtype "e" and imei "i" give
        // {"deviceId":"d1", "pinId":"3", "homeId":"h", "eventType":"e", "actionType":"delete",
        // "imei":"i"}.
        val s = "{\"deviceId\":\"" + deviceid + "\", \"pinId\":\"" + pinId + "\"," +
                " \"homeId\":\"" + homeId + "\", \"eventType\":\"" + eventtype + "\", \"actionType\":\"delete\", \"imei\":\"" + imei + "\"}"

        Log.d("inputdel String", s)
        try {
            // Only the result object is logged here, and its payload is not read.
            val invokeResult = getInvokeResult(credentialsProvider, s, "UnsetTimeLimit")
            Log.d("awstestingdel", invokeResult.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds a new client per call. Any exception is rethrown to the caller so the failure
     * can be detected.
     */
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider,
                                input: String, functionName: String): InvokeResult {
        val invokeRequest = InvokeRequest()
        // A new client is made on every call, and its endpoint is pinned to us-west-2 to match the
        // region of the credentials provider.
        val lambdaClient = AWSLambdaClient(credentialsProvider)
        try {
            invokeRequest.functionName = functionName
            invokeRequest.payload = stringToByteBuffer(input)
            lambdaClient.setEndpoint("lambda.us-west-2.amazonaws.com")
            return lambdaClient.invoke(invokeRequest)
        } catch (e: Exception) {
            // failures are passed on to the caller
            throw e
        }

        return InvokeResult()
    }

    /**
     * If encoding fails, this prints the stack trace and returns null, and that null is then set
     * as the request payload.
     */
    private fun stringToByteBuffer(msg: String): ByteBuffer? {
        val encoder = Charset.forName("UTF-8").newEncoder()
        try {
            return encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun awsReminderSubs(deviceid: String) {
        try {
            // For deviceid "d1" the topic is "d1/response/update/confirm". QoS 0 gives
            // at-most-once delivery with no acknowledgement.
            AwsServiceClass.mqttManager.subscribeToTopic(deviceid + "/response/update/confirm",
                    AWSIotMqttQos.QOS0, object : AWSIotMqttNewMessageCallback {
                override fun onMessageArrived(topic: String?, data: ByteArray) {
                    val jsonString = String(data, charset("UTF-8"))
                    Log.d("value at service", jsonString)

                    // Gson maps the JSON keys pin, type, value and macid onto the data class; for
                    // example, "pin":2 becomes rdc.pin 2.
                    val rdc = Gson().fromJson(jsonString, ReminderDataClass::class.java)
                    Log.d("responseAWS", rdc.toString())
                    // The device id comes from the deviceid argument this callback captured, not
                    // from the message body.
                    RxBus.publish(ReminderSubsClass(deviceid, rdc.pin, rdc.type, rdc.value, rdc.macid))
                }
            })
        } catch (e: Exception) {
            Log.d("check about trace", "hell year")
            e.printStackTrace()
        }

    }

}
