/*
 * Sends an email address to the "VerifyEmail" Lambda function, reads the otp from its JSON reply
 * and publishes it on RxBus as an EmailSubsClass. EmailEvent builds the request body.
 * getInvokeResult sends it through an AWSLambdaClient fixed to the us-west-2 endpoint, and
 * stringToByteBuffer turns the body into UTF-8 bytes. Callers pass in the credentials provider,
 * which the cognitoCachingCredentialsProvider property can supply.
 */
package com.proj.eden.service.email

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

class LambdaEmailUtility(private val context: Context) {

    /**
     * Each read builds a new provider for AwsManager.SCHEDULE_POOL_ID in US_WEST_2.
     */
    val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
        get() = CognitoCachingCredentialsProvider(context, AwsManager.SCHEDULE_POOL_ID, Regions.US_WEST_2)


    fun EmailEvent(credentialsProvider: CognitoCachingCredentialsProvider, email: String) {
        val inputString = """{"destination":${JSONObject.quote(email)}}"""
        Log.d("input String", inputString)

        try {
            val invokeResult: InvokeResult = getInvokeResult(credentialsProvider, inputString, "VerifyEmail")
            Log.d("awstesting",invokeResult.toString())
            val response = String(invokeResult.payload.array(), Charset.defaultCharset())
            val gson = Gson()
            val responseAWS = gson.fromJson(response, EmailDataClass::class.java)
            RxBus.publish(EmailSubsClass(responseAWS.otp))
        } catch (e: Exception) {
            // Any failure, from the network call to parsing, is only printed, and in that case
            // nothing is published.
            e.printStackTrace()
        }
    }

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
        val encoder = Charset.forName("UTF-8").newEncoder()
        try {
            return encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
