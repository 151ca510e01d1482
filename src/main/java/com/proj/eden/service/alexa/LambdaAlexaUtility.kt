/*
 * Registers a home for Alexa and listens for Alexa messages for that home. AlexaEvent first
 * subscribes to the home's alexa topic through the shared AwsServiceClass.mqttManager. It then
 * sends the home ID and passcode as a JSON username/password pair to the alexaUserCreation Lambda
 * function. Each message later received on the topic is parsed into AlexaDataClass and republished
 * on RxBus as AlexaSubsClass. client.invoke is synchronous, so AlexaEvent blocks its thread until
 * Lambda answers or fails.
 */
package com.proj.eden.service.alexa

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
import com.google.gson.JsonObject
import com.proj.eden.AwsManager
import com.proj.eden.RxBus
import com.proj.eden.service.AwsServiceClass

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset

public class LambdaAlexaUtility(private val context: Context) {

    /**
     * A getter, so each read builds a new provider for the Identity Pool in US_WEST_2 instead of
     * reusing one.
     */
    val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
        get() = CognitoCachingCredentialsProvider(
                context,
                AwsManager.SCHEDULE_POOL_ID,  // Identity Pool ID
                Regions.US_WEST_2
        )

    /**
     * The subscription is made before the Lambda call, so it stays active even when the invoke
     * throws; failures of either step are only printed.
     */
    fun AlexaEvent(credentialsProvider: CognitoCachingCredentialsProvider,homeId : String,passcode : String) {
        awsAlexasubs(homeId)
        val inputJson = JsonObject()
        inputJson.addProperty("username", homeId)
        inputJson.addProperty("password", passcode)
        val inputString = inputJson.toString()
        Log.d("input String", homeId)
        try {
            val invokeResult = getInvokeResult(credentialsProvider, inputString, "alexaUserCreation")
            Log.d("awstesting", invokeResult.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any failure is thrown on to the caller, so a failure is not taken for an empty
     * response.
     */
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider, s: String, functionName: String): InvokeResult {
        val request = InvokeRequest()
        val client = AWSLambdaClient(credentialsProvider)
        // Rethrows rather than returning an empty result, so AlexaEvent's catch sees the real
        // failure.
        return try {
            request.functionName = functionName

            // Payload is the JSON input string
            request.payload = stringToByteBuffer(s)
            // Lambda endpoint in us-west-2
            client.setEndpoint("lambda.us-west-2.amazonaws.com")
            client.invoke(request)
        } catch (e: Exception) {
            throw e
        }

    }

    /**
     * Returns null only if encoding throws, and that null is then set as the request payload.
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

    private fun awsAlexasubs(homeId: String) {
        try {
            // The topic is homeId followed by /alexa, for example home42 gives home42/alexa; QOS0
            // delivers each message at most once.
            AwsServiceClass.mqttManager.subscribeToTopic(homeId + "/alexa", AWSIotMqttQos.QOS0,
                    AWSIotMqttNewMessageCallback { topic, data ->
                        val value = String(data, Charset.forName("UTF-8"))
                        Log.d("value at service", value)
                        // This runs inside the callback, outside the surrounding try, so a body
                        // that is not valid JSON is not caught here.
                        val responseAWS = Gson().fromJson(value, AlexaDataClass::class.java)
                        Log.d("responseAWS", responseAWS.toString())
                        // RxBus subscribers receive only the created field.
                        RxBus.publish(AlexaSubsClass(responseAWS.created))
                        Log.d("alertdatarx->", "yeah")
                    })
        } catch (e: Exception) {
            Log.d("check about trace", "hell year")
            e.printStackTrace()
        }

    }
}
