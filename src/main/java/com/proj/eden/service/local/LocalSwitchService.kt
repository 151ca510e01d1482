package com.proj.eden.service.local

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.model.db.ButtonStateModel
import com.proj.eden.model.dim.DimSliderResponse
import com.proj.eden.model.dim.local.LocalDimShadowSubs
import com.proj.eden.model.dim.local.LocalShadowEventClass
import com.proj.eden.model.dim.local.Shadow
import com.proj.eden.network.RestApi

import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps no state, so its methods can be called in any order.
 */
class LocalSwitchService {

/**
 * Sends e.g. {"pin":5,"state":1} and publishes the pin and state the device reports back, not the
 * ones sent.
 */
fun localswitch(pin:Int, state:Int,ip:String,deviceid:String){
    // ip is put straight after the scheme, so it must be a bare host or host:port.
    val service=RestApi.localService("http://$ip/rpc/")
    val json = JsonObject()
    json.addProperty("pin",pin)
    json.addProperty("state",state)
    Log.d("json :",json.toString())


    val call = service.localrpc(json)
    call.enqueue(object : Callback<JsonObject>{
        // Errors are dropped here and the caller gets no event.
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        }
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
            // Retrofit's body() is null for non-2xx replies, so those are skipped as well.
            if(response!=null && response.body()!=null) {
                val result = response.body().toString()
                val localresponse= Gson().fromJson(result, LocalSwitchResponse::class.java)
            // reg is left at its -1 default because the switch reply has none.
            RxBus.publish(LocalEventClass(deviceid,localresponse.pin,localresponse.state))
            }

        }
    })

}
    /**
     * Sends pin, state, value and fade, then publishes the pin, state and value the device
     * reports.
     */
    fun localdimslider(pin:Int, state:Int,fade:Int,dimval:Int,ip:String,deviceid:String) {
        val service = RestApi.localService("http://$ip/rpc/")
        val json = JsonObject()
        json.addProperty("pin", pin)
        json.addProperty("state", state)
        json.addProperty("value", dimval)
        json.addProperty("fade", fade)
        Log.d("json :", json.toString())


        val call = service.localdimrpc(json)
            call.enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                    if (response != null && response.body() != null) {
                        val result = response.body().toString()
                        val localresponse = Gson().fromJson(result, DimSliderResponse::class.java)
                        RxBus.publish(LocalDimSliderSubs(deviceid,localresponse.pin,localresponse.state,localresponse.value))
                    }


                }
            })
    }
    /**
     * Sends only the pin to read that pin's current dim state, which has the same shape as a
     * slider reply.
     */
    fun localdimshadow(pin:Int,ip:String,deviceid:String) {
        val service = RestApi.localService("http://$ip/rpc/")
        val json = JsonObject()
        json.addProperty("pin", pin)

        Log.d("json :", json.toString())


        val call = service.localdimshadowrpc(json)
        call.enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                if (response != null && response.body() != null) {
                    val result = response.body().toString()
                    val localresponse = Gson().fromJson(result, DimSliderResponse::class.java)
                    RxBus.publish(LocalDimShadowSubs(deviceid,localresponse.pin,localresponse.state,localresponse.value))
                }



            }
        })
    }

    /**
     * Sends an empty object {}, which reads back every gpio entry at once.
     */
    fun localshadow(ip:String,deviceid:String){
        val service=RestApi.localService("http://$ip/rpc/")
        val json = JsonObject()

        Log.d("json :",json.toString())


        val call = service.localshadowrpc(json)
        call.enqueue(object : Callback<JsonObject>{
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            }
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                if(response!=null && response.body()!=null) {
                    val result = response.body().toString()
                    val shadowResponse= GsonBuilder().create().fromJson(result, Shadow::class.java)
                    // A reply without a gpio list ends the callback with nothing stored or
                    // published.
                    val ll= shadowResponse.gpio ?: return
                    val l=ll.size
                    // Each entry gives one queued Realm write and one event, so three entries give
                    // three of each.
                    for (i in 0 until l){
                        // The values are copied into locals so the queued runnable uses this
                        // entry's values.
                        val pinId= shadowResponse.gpio[i].pin
                        val pinState = shadowResponse.gpio[i].state
                        val pinReg = shadowResponse.gpio[i].reg

                        // Persist the pin state on the main thread
                        val handler = Handler(Looper.getMainLooper())
                        // The write is only queued, so subscribers may get the event at 267 before
                        // the state is stored.
                        handler.post(object: Runnable {
                            override fun run() {
                                val buttonStateModel: ButtonStateModel? =
                                    RealmController.getInstance().getButtonStateModel(deviceid, pinId)
                                // The lookup is keyed by device id and pin; null means the pin has
                                // no stored record yet.
                                if (buttonStateModel==null) {
                                    // A new record gets a random UUID as its id.
                                    val br = ButtonStateModel(
                                        UUID.randomUUID().toString(),
                                        deviceid,
                                        pinState,
                                        pinId,
                                        pinReg
                                    )
                                    RealmController.getInstance().saveButtonState(br)
                                } else {

                                    // The stored record keeps its id and takes the reported state
                                    // and reg.
                                    RealmController.getInstance()
                                        .updateButtonState(buttonStateModel, pinState, pinReg)
                                }
                            }})

                        // The event carries the pin and state but not reg.
                        RxBus.publish(LocalShadowEventClass(deviceid,pinId,pinState))


                    }


                }

            }
        })

    }



}
