/*
 * Creates and deletes pin alerts by invoking the TimerAndNotificationManager Lambda function with
 * a JSON string built by concatenation. Calls are authenticated with a Cognito caching credentials
 * provider for AwsManager.SCHEDULE_POOL_ID in us-west-2. Before each invoke, the code subscribes
 * through AwsServiceClass.mqttManager to the device's response/update/confirm topic. Messages on
 * that topic are parsed into AlertDataClass and republished on RxBus as AlertSubsClass. The invoke
 * blocks the calling thread, and its failures are printed, not thrown.
 */
package com.proj.eden.service.alert

import android.content.Context
import android.util.Log

import com.amazonaws.auth.AWSCredentialsProvider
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
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.service.AwsServiceClass

import org.json.JSONObject

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.Calendar

    class LambdaUtility(private val context: Context) {
    val sharedPref =SharedPrefs(context)
        /**
         * Read once when the instance is built; later changes to the stored preference are not
         * seen.
         */
        val location = sharedPref.location

     fun getCognitoCachingCredentialsProvider(): CognitoCachingCredentialsProvider {
        // Every call builds a new provider object rather than reusing one.
        return CognitoCachingCredentialsProvider(
                context,
                AwsManager.SCHEDULE_POOL_ID,
                Regions.US_WEST_2
        )
    }

    // Creates an alert for the pin through the TimerAndNotificationManager lambda
    fun AlertEvent(credentialsProvider: CognitoCachingCredentialsProvider,deviceid:String,pinId : String, homeId : String,devicename:String,room_name:String,phoneid:String,firebaseid:String) {

            // Runs on every call, before the invoke, so a confirmation is listened for even when
            // the Lambda call fails.
            awsAlertSubs(deviceid)
        var instance = Calendar.getInstance()
        // The device's default time zone, sent by its ID so the function can interpret times in
        // local terms.
        var timeZone = instance.timeZone

        // Only deviceName and roomName pass through JSONObject.quote, which adds the quotes and
        // escapes content: a name Lamp "A" becomes "Lamp \"A\"". All other values are placed
        // between literal quotes exactly as given.
        val input = "{\"deviceId\":\"" + deviceid + "\"," +
                " \"pinId\":\"" + pinId + "\"," +
                " \"deviceName\":" + JSONObject.quote(devicename) + "," +
                " \"eventType\":\"alert\"," +
                " \"actionType\":\"create\"," +
                " \"roomName\":" + JSONObject.quote(room_name) + "," +
                " \"phoneId\":\"" + phoneid + "\"," +
                " \"timezone\":\"" + timeZone.id + "\"," +
                " \"firebaseInstanceId\":\"" + firebaseid + "\", " +
                "\"homeId\":\"" + homeId + "\"}"
        Log.d("input String", input)



            try {
                val result: InvokeResult = getInvokeResult(credentialsProvider, input, "TimerAndNotificationManager")
                // Decodes the returned payload's backing array with the platform default charset.
                // Exceptions from the invoke or this logging are printed and swallowed.
                Log.d("awstesting TimerAndNoti", String(result.payload.array(), Charset.defaultCharset()))
            } catch (e: Exception) {
                e.printStackTrace()
            }

    }

    // Deletes the pin's alert through the TimerAndNotificationManager lambda
    fun DeleteAlertEvent(credentialsProvider: CognitoCachingCredentialsProvider,deviceid:String,pinId : String,
                         homeId : String, imei : String) {
        awsAlertSubs(deviceid)
         // The delete request names the alert by device, pin and home, adds the imei, and applies
         // no quoting or escaping to any value.
         val input = "{\"deviceId\":\"" + deviceid + "\", " +
                    "\"pinId\":\"" + pinId + "\", " +
                    "\"homeId\":\"" +homeId+"\", " +
                    "\"eventType\":\"alert\", " +
                    "\"actionType\":\"delete\", "+
                    "\"imei\":\""+imei+"\"}"
        Log.d("inputdel String", input)




        try {
            val resultdel: InvokeResult = getInvokeResult(credentialsProvider, input, "TimerAndNotificationManager")
            // Logs the InvokeResult object itself, not its decoded payload.
            Log.d("awstestingdel", resultdel.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a new client for each call, pinned to the us-west-2 endpoint. Any invoke exception is
     * passed on to the caller.
     */
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider,input: String, functionName: String): InvokeResult {
        val request = InvokeRequest()
        val lamdaClient = AWSLambdaClient(credentialsProvider as AWSCredentialsProvider)
        return try {
            request.functionName = functionName
            // If encoding fails, stringToByteBuffer returns null and that null is set as the
            // payload.
            request.payload = stringToByteBuffer(input)
            lamdaClient.setEndpoint("lambda.us-west-2.amazonaws.com")
            val result = lamdaClient.invoke(request)
            result
        } catch (e: Exception) {
            throw e
        }
    }

    private fun stringToByteBuffer(msg: String): ByteBuffer? {
        val encoder = Charset.forName("UTF-8").newEncoder()
        return try {
            encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

/**
 * Subscribes at QoS 0, so confirmations are delivered at most once. It uses the single
 * AwsServiceClass.mqttManager, not the per-device managers in mqttManagerList.
 */
private fun awsAlertSubs(deviceid:String) {

    try {
        AwsServiceClass.mqttManager.subscribeToTopic("$deviceid/response/update/confirm", AWSIotMqttQos.QOS0, object : AWSIotMqttNewMessageCallback {
            override fun onMessageArrived(s: String?, bytes: ByteArray?) {
                val value =String(bytes!!, Charsets.UTF_8)
                Log.d("value at service",value)

                var adc = Gson().fromJson(value, AlertDataClass::class.java)

                Log.d("responseAWS", adc.toString())

                // The event carries the deviceid captured at subscription time, not one taken from
                // the message.
                RxBus.publish(AlertSubsClass(deviceid,adc.pin, adc.type, adc.value,adc.macid))
                Log.d("alertdatarx->", "yeah")
            }

        })
    } catch (e: Exception) {
        // Subscription errors are swallowed, so the calling alert method still goes on to invoke
        // the Lambda function.
        Log.d("check about trace","hell year")
        e.printStackTrace()
    }


}




}
