package com.proj.eden.service.irconfig.ir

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

class RemoteLambdaUtility(private val context: Context) {

    fun getCognitoCachingCredentialsProvider(): CognitoCachingCredentialsProvider
    {
        // The region must match the endpoint set in getInvokeResult, which is fixed to us-west-2.
        return CognitoCachingCredentialsProvider(context, AwsManager.SCHEDULE_POOL_ID, Regions.US_WEST_2)
    }

    /**
     * Invokes GetRemoteInfo and only logs the result. Errors are printed and never reach the
     * caller.
     */
    fun RemoteEvent(credentialsProvider: CognitoCachingCredentialsProvider,key:String,button:String,deviceid:String) {

        // Values are quoted and escaped so they cannot break out of the JSON payload
        val input:String="{\"key\":${JSONObject.quote(key)},\"deviceId\":${JSONObject.quote(deviceid)}, \"button\":${JSONObject.quote(button)}}"
        Log.d("input String",input)
        try {
            // getInvokeResult throws on a failed call, which lands in the catch below.
            Log.d("awstesting", getInvokeResult(credentialsProvider, input,"GetRemoteInfo").toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun RemoteFavouriteEvent(credentialsProvider: CognitoCachingCredentialsProvider,key:String,brand:String,channel:String,deviceid:String) {
        // Values are quoted and escaped so they cannot break out of the JSON payload
        val input:String="{\"uniqueKey\":${JSONObject.quote(key)},\"deviceId\":${JSONObject.quote(deviceid)},\"channelName\":${JSONObject.quote(channel)}, \"brandName\":${JSONObject.quote(brand)}}"
        Log.d("input String",input)
        try {
            val awsResopnse=getInvokeResult(credentialsProvider, input,"RemoteForFavorite")
            Log.d("awstesting", awsResopnse.toString())
            // A failed invoke throws from getInvokeResult and lands in the catch below, so
            // nothing is published.
            val payload=awsResopnse.payload.array();
            val charset=Charset.defaultCharset()
            val outputString=String(payload,charset)
            Log.d("awsresponsed",outputString)

            val irsResopnse=Gson().fromJson(outputString, IRFavouriteDataClass::class.java)
            Log.d("responseAWS", irsResopnse.toString())
            // Publishing happens only after parsing succeeds.
            RxBus.publish(IRFavouriteSubsClass(irsResopnse.result,deviceid,channel))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The Lambda invoke blocks until it returns, so callers must stay off the Android main thread.
     * A new client is built on every call.
     */
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider, input: String,Function:String): InvokeResult {
        val invokeRequest = InvokeRequest()
        val lambdaClient = AWSLambdaClient(credentialsProvider)
        try {

            invokeRequest.setFunctionName(Function)
            invokeRequest.setPayload(stringToByteBuffer(input))

            lambdaClient.setEndpoint("lambda.us-west-2.amazonaws.com")
            return lambdaClient.invoke(invokeRequest)
        } catch (e: Exception) {
            // Any failure is logged and passed on to the caller.
            Log.e("awstesting", "Lambda invoke failed: $Function", e)
            throw e
        }
    }
    /**
     * Returns null if encoding fails, and that null is then set as the request payload.
     */
    private fun stringToByteBuffer(msg: String): ByteBuffer? {
        val charset = Charset.forName("UTF-8")
        val encoder = charset.newEncoder()
        try { // Convert a string to bytes in a ByteBuffer
            return encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


}
