/*
 * Runs a remote-configuration exchange through the "configureRemote" Lambda function and reports
 * tested remotes to "remoteTested". IRConfigStep1 and IRConfigStep2 decode their replies with Gson
 * into a names or keys list and publish that list on RxBus, together with the step string they
 * sent. IRConfigStep3 and IRConfigStepTested only log the result. Every method quotes its values
 * with JSONObject.quote, sends them through getInvokeResult and stringToByteBuffer, and prints
 * exceptions instead of throwing them. Nothing here enforces the order of the steps.
 */
package com.proj.eden.service.irconfig

import android.content.Context
import android.util.Log
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.lambda.AWSLambdaClient
import com.amazonaws.services.lambda.model.InvokeRequest
import com.amazonaws.services.lambda.model.InvokeResult
import com.google.gson.Gson
import com.proj.eden.AwsManager
import com.proj.eden.RxBus
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset

class IRConfigLambdaUtility(private val context: Context) {

    /**
     * Each read builds a new provider in US_WEST_2.
     */
    val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider

        get() = CognitoCachingCredentialsProvider(context, AwsManager.SCHEDULE_POOL_ID, Regions.US_WEST_2)


    fun IRConfigStep1(credentialsProvider: CognitoCachingCredentialsProvider, step: String, type: String) {
        // For step s and type t the body is {"step":"s", "type":"t"}, and quote escapes any quotes
        // or backslashes inside the values.
        val inputString = """{"step":${JSONObject.quote(step)}, "type":${JSONObject.quote(type)}}"""
        Log.d("input String", inputString)

        try {
            val invokeResult: InvokeResult = getInvokeResult(credentialsProvider, inputString, "configureRemote")
            Log.d("awsstepone",invokeResult.toString())
            val response = String(invokeResult.payload.array(), Charset.defaultCharset())
            Log.d("awsresponseone",response)
            val gson = Gson()
            // Only the names field of the reply is read, and the event pairs it with the step that
            // was sent.
            val responseAWS = gson.fromJson(response, AwsSteponeResponse::class.java)
            Log.d("responseAWSone", responseAWS.toString())
            RxBus.publish(AwsSteponeSubs(step, responseAWS.names))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun IRConfigStep2(credentialsProvider: CognitoCachingCredentialsProvider, step: String, name: String) {
        val inputString = """{"step":${JSONObject.quote(step)}, "name":${JSONObject.quote(name)}}"""
        Log.d("input String", inputString)

        try {
            val invokeResult: InvokeResult = getInvokeResult(credentialsProvider, inputString, "configureRemote")
            Log.d("awssteptwo",invokeResult.toString())
            val response = String(invokeResult.payload.array(), Charset.defaultCharset())
            Log.d("awsresponsetwo",response)
            val gson = Gson()
            // Only the keys field is read, and it is published with the step.
            val responseAWS = gson.fromJson(response, AwsSteptwoResponse::class.java)
            Log.d("responseAWStwo", responseAWS.toString())
            RxBus.publish(AwsSteptwoSubs(step, responseAWS.keys))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    fun IRConfigStep3(credentialsProvider: CognitoCachingCredentialsProvider, step: String, key: String, deviceid : String, type: String, buttonname: String) {
        // The JSON names differ from the parameters: deviceid goes out as deviceId, buttonname as
        // buttonName and key as uniqueKey.
        val inputString = """{"step":${JSONObject.quote(step)},"deviceId":${JSONObject.quote(deviceid)},"type":${JSONObject.quote(type)},"buttonName":${JSONObject.quote(buttonname)}, "uniqueKey":${JSONObject.quote(key)}}"""
        Log.d("input String", inputString)

        try {
            // The reply is only logged and no event is published, so callers get no result from
            // this step.
            Log.d("awsstepthree", getInvokeResult(credentialsProvider, inputString, "configureRemote").toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends to remoteTested rather than configureRemote, with brand as brandName and key as
     * uniqueKey, and with no step field.
     */
    fun IRConfigStepTested(credentialsProvider: CognitoCachingCredentialsProvider, key: String, type: String, brand: String) {
        val inputString = """{"brandName":${JSONObject.quote(brand)},"type":${JSONObject.quote(type)}, "uniqueKey":${JSONObject.quote(key)}}"""
        Log.d("input String", inputString)

        try {
            Log.d("awssteptested", getInvokeResult(credentialsProvider, inputString, "remoteTested").toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }





    /**
     * Each call uses a new client pointed at the us-west-2 endpoint, and exceptions reach the
     * caller's catch block.
     */
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider, input: String, functionName: String): InvokeResult {
        val invokeRequest = InvokeRequest()
        val client = AWSLambdaClient(credentialsProvider)
        try {
            invokeRequest.setFunctionName(functionName)
            invokeRequest.setPayload(stringToByteBuffer(input))
            client.setEndpoint("lambda.us-west-2.amazonaws.com")
            return client.invoke(invokeRequest)
        } catch (e: Exception) {
            throw e
        }
    }


    /***
     * Encodes a string as UTF-8 bytes; null if encoding fails.
     */
    private fun stringToByteBuffer(msg: String): ByteBuffer? {
        // A new encoder reports malformed input, such as a lone surrogate, as an exception, which
        // leads to the null return.
        val encoder = Charset.forName("UTF-8").newEncoder()
        try {
            return encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
