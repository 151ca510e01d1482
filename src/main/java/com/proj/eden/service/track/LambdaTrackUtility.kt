/*
 * Sends a caller-supplied JSON string to a remote tracking function, parses the reply with Gson
 * into a TrackDataClass, and republishes its two objects as a TrackSubsClass on RxBus for
 * subscribers. The caller gets a credentials provider from getCognitoCachingCredentialsProvider
 * and passes it back into TrackEvent. The stored location is read once, at construction.
 */
package com.proj.eden.service.track

import android.content.Context
import android.util.Log
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions
import com.google.gson.Gson
import com.proj.eden.AwsManager
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap

class LambdaTrackUtility(context: Context) {
    val sharedPref: SharedPrefs = SharedPrefs(context)
    val location: String
    private var context: Context = context

    init {
        location = sharedPref.getLocation()
    }

    /**
     * Creates a new provider on every call, and TrackEvent never calls this itself, so callers
     * build it first and pass it in.
     */
    fun getCognitoCachingCredentialsProvider(): CognitoCachingCredentialsProvider {

        return CognitoCachingCredentialsProvider(
                context, AwsManager.SCHEDULE_POOL_ID, Regions.US_WEST_2
        )
    }

    fun TrackEvent(credentialsProvider: CognitoCachingCredentialsProvider, input: String) {
        Log.d("input String", input)
        try {
            val tempLambdaResp = getInvokeResult(credentialsProvider, input, "GetTrackingData")
            Log.d("awstesting", tempLambdaResp.toString())
            // A failed call throws from getInvokeResult, and the catch skips publishing.
            val responseForMobile = String(tempLambdaResp.payload.array(), Charset.defaultCharset())
            Log.d("awsresponsed", responseForMobile)

            val obj = Gson()

            // Gson maps the reply's "response" and "totalTime" keys onto the two JsonObject
            // fields.
            val trackData = obj.fromJson(responseForMobile, TrackDataClass::class.java)
            val response = trackData.response
            val total_time = trackData.totalTime

            val trackSubsClass = TrackSubsClass(response, total_time)

            /*
             *  publishing event
             */
            RxBus.publish(trackSubsClass)

            val con1: Map<String, String> = HashMap()
            val con2: List<Map<String, String>> = ArrayList()
            val object1: Map<String, Any> = HashMap()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
