/*
 * Declares the Retrofit HTTP endpoints the app calls, each path relative to the base URL of the
 * Retrofit instance that builds this interface. Device RPC writes such as GPIO.Write and
 * Config.Set/Save return a Completable that signals only success or error. The other methods
 * return a Call that the caller must execute or enqueue to get a parsed body. Some paths are
 * shared: Config.Set, sendotp and configure-remote each back two methods with different body or
 * response types, and rgb-scene is used with GET, POST and DELETE.
 */
package com.proj.eden.network

import com.google.gson.JsonObject
import com.proj.eden.client.powermonitoring.model.PowerMonitoringResponse
import com.proj.eden.model.ApModel
import com.proj.eden.model.GetInfo
import com.proj.eden.model.PowerMonitorRealtimeResponse
import com.proj.eden.model.RemoteBrandModel
import com.proj.eden.model.RemoteTypeModel
import com.proj.eden.model.State
import com.proj.eden.model.WiFiModel
import com.proj.eden.model.sceneresponse.SceneResponse

import io.reactivex.Completable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

interface LocalService {
    @POST("GPIO.Write")
    fun callGpio(@Body state: State): Completable

    @POST("Config.Set")
    fun pushWifiSettings(@Body wifi: WiFiModel): Completable

    /**
     * Same Config.Set route as pushWifiSettings, but the reply is read as a raw String through a
     * Call rather than discarded by a Completable.
     */
    @POST("Config.Set")
    fun disableAp(@Body wifi: ApModel): Call<String>


    @POST("Config.Save")
    fun rebootDevice(@Body body: JsonObject): Completable


    @POST("Sys.GetInfo")
    fun getInfo(): Call<GetInfo>

    /**
     * generateOtp posts to the same sendotp path; this variant declares a nullable JsonObject
     * response type.
     */
    @POST("sendotp")
    fun sendOtp(@Body body: JsonObject?): Call<JsonObject?>

    @POST("verifyotp")
    fun verifyOtp(@Body body: JsonObject?): Call<JsonObject>

    @POST("forgotpassword")
    fun resetPassword(@Body body: JsonObject?): Call<JsonObject>


    /**
     * Both configure-remote methods hit one path, so the request body decides which step the
     * server answers; the reply is parsed as RemoteBrandModel here and as RemoteTypeModel in
     * configureRemoteStep2.
     */
    @POST("configure-remote")
    fun configureRemote(@Body body: JsonObject?): Call<RemoteBrandModel>

    @POST("configure-remote")
    fun configureRemoteStep2(@Body body: JsonObject?): Call<RemoteTypeModel>

    @POST("update-password")
    fun updatePassword(@Body body: JsonObject?): Call<JsonObject?>

    @POST("profileupdate")
    fun updateExistingProfile(@Body body: JsonObject?): Call<JsonObject>

    @POST("gpioDimLocal")
    fun localdimrpc(@Body body: JsonObject): Call<JsonObject>


    @POST("gpioWriteLocal")
    fun localrpc(@Body body: JsonObject): Call<JsonObject>

    @POST("gpioShadowLocal")
    fun localshadowrpc(@Body body: JsonObject): Call<JsonObject>


    @POST("gpioDimShadowLocal")
    fun localdimshadowrpc(@Body body: JsonObject): Call<JsonObject>

    @POST("wifiSettings")
    fun invokerpc(@Body body: JsonObject): Call<JsonObject>

    @POST("signup")
    fun doSignup(@Body body: JsonObject?): Call<JsonObject>

    @POST("login")
    fun doLogin(@Body body: JsonObject?): Call<JsonObject>

    @POST("sendotp")
    fun generateOtp(@Body body: JsonObject?): Call<JsonObject>

    @GET(" fetch-remote-info")
    fun getRemoteData(@Query("remoteKey") remoteKey: String): Call<JsonObject>


    /**
     * The parameter named remoteKey is sent under the deviceId query key, and both dates go out as
     * plain strings in whatever format the caller supplies.
     */
    @GET("power-monitor")
    fun getPowerMonitoringData(@Query("deviceId") remoteKey: String, @Query("startDate") startDate: String, @Query("endDate") endDate:String): Call<PowerMonitoringResponse>


    @GET("power-monitor-realtime-info")
    fun getRealTimeData(@Query("deviceId") deviceId: String): Call<PowerMonitorRealtimeResponse>


    @POST("rgb-scene")
    fun createCustomScene(@Body body: JsonObject?): Call<JsonObject>

    @GET("rgb-scene")
    fun getScene(@Query("phone") phoneNumber: String?): Call<SceneResponse>

    @HTTP(method = "DELETE", path = "rgb-scene", hasBody = true)
    fun deleteScene(@Body body: JsonObject): Call<JsonObject>
}
