/*
 * Creates and deletes device pin timers by invoking the TimerAndNotificationManager Lambda
 * function with a JSON payload, using Cognito credentials in us-west-2. Each timer call first
 * subscribes to the device's confirmation topic on the shared AwsServiceClass.mqttManager, then
 * invokes the Lambda and only logs its reply. Confirmations are parsed by Gson into TimerDataClass
 * and republished on RxBus as TimerSubsClass. The timer methods log or print errors instead of
 * throwing.
 */
package com.proj.eden.service.timer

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
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.Calendar

class LambdaTimerUtility (private val context: Context) {

    /**
     * The region matches the fixed us-west-2 endpoint set in getInvokeResult.
     */
    fun getCognitoCachingCredentialsProvider(): CognitoCachingCredentialsProvider {
        return CognitoCachingCredentialsProvider(context,AwsManager.SCHEDULE_POOL_ID , Regions.US_WEST_2)

    }

    /**
     * Subscribing before invoking lets a confirmation from the Lambda be caught; the method
     * returns without waiting for it.
     */
    fun TimerCreateEvent(credentialsProvider: CognitoCachingCredentialsProvider,deviceid: String, pinId: String,timer_mins: String,state: String,homeid:String) {
        awsTimerSubs(deviceid)

        val cal = Calendar.getInstance()
        val tz = cal.getTimeZone()
        val timezone = tz.getID()
        // Values are spliced in as text: deviceid "d1", pinId "4", homeid "h1", state "on" and
        // timer_mins "30" give {"deviceId":"d1", "pinId":"4", "homeId":"h1",
        // "triggeringState":"on", ..., "timerInMinutes":"30"}.
        val input = "{\"deviceId\":\"" + deviceid + "\", \"pinId\":\"" + pinId + "\", \"homeId\":\""+homeid+"\", \"triggeringState\":\"" + state + "\", \"eventType\":\"timer\", \"actionType\":\"create\", \"timerInMinutes\":\"" + timer_mins + "\"}"
        Log.d("input String",input)
        try {
            val result = getInvokeResult(credentialsProvider,
                input, "TimerAndNotificationManager")
            Log.d("awstesting",result.toString())
            // An empty InvokeResult from a failed call has no payload, so this throws and the
            // catch only prints the trace.
            var Payload = result.payload.array()
            var charset = Charset.defaultCharset()
            Log.d("awsresponsed",String(Payload, charset))


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Same flow as TimerCreateEvent, but the timer is named only by device, home and pin.
     */
    fun TimerDeleteEvent(credentialsProvider: CognitoCachingCredentialsProvider, deviceid: String,pinId: String,homeid: String) {
        awsTimerSubs(deviceid)
        val input = "{\"deviceId\":\"" + deviceid + "\", \"eventType\":\"timer\", \"actionType\":\"delete\", \"homeId\":\""+homeid+"\", \"pinId\":\"" + pinId + "\"}"
        Log.d("input String",input)
        try {
            val result = getInvokeResult(credentialsProvider,
                input, "TimerAndNotificationManager")
            Log.d("awstesting",result.toString())
            var Payload = result.payload.array()
            var charset = Charset.defaultCharset()
            Log.d("awsresponsed",String(Payload, charset))


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    // Returns an empty result when the invocation fails
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider,
                                input: String, functionName: String): InvokeResult {
        var invokeRequest: InvokeRequest? = InvokeRequest()
        var result:InvokeResult
        // A new client is built on every call.
        val lambdaClient = AWSLambdaClient(credentialsProvider)
        try {
            invokeRequest!!.functionName = functionName
            invokeRequest!!.payload = stringToByteBuffer(input)
            lambdaClient.setEndpoint("lambda.us-west-2.amazonaws.com")
            // invoke blocks the calling thread until the Lambda answers or fails.
            result = lambdaClient.invoke(invokeRequest!!)
            return result

        }
        catch (e: Exception) {
            Log.e("awstesting", "Lambda invocation failed: " + functionName, e)
        }
        // Any invocation error is logged; this result carries no payload.
        result= InvokeResult()
        return  result

    }
    /**
     * Strict UTF-8 encoding: malformed text such as an unpaired surrogate makes encode throw, and
     * the null becomes the request payload.
     */
    private fun stringToByteBuffer(msg: String): ByteBuffer? {

        val charset = Charset.forName("UTF-8")
        val encoder = charset.newEncoder()
        try {
            return encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Forwards timer confirmations for the device to the bus
    private fun awsTimerSubs(deviceid:String) {
        try {
            // For device "d1" the topic is "d1/response/update/confirm"; QOS0 delivers at most
            // once.
            AwsServiceClass.mqttManager.subscribeToTopic(deviceid + "/response/update/confirm", AWSIotMqttQos.QOS0,
                AWSIotMqttNewMessageCallback { _, data ->

                    val message = String(data, Charsets.UTF_8)
                    Log.d("value at service", message)
                    val gson = Gson()
                    // The callback runs later, outside this try, so a message Gson cannot parse
                    // throws there, not here.
                    val timerDataClass: TimerDataClass = gson.fromJson(message, TimerDataClass::class.java)
                    // pin 4 is republished as "4", keyed by the subscribed device id.
                    RxBus.publish(TimerSubsClass(deviceid,timerDataClass.pin.toString(),timerDataClass.type,timerDataClass.value))

                })
        } catch (e: Exception) {
            Log.d("check about trace", "hell year")
            e.printStackTrace()
        }

    }
}
