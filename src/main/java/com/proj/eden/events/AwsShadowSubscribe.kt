package com.proj.eden.events

/**
 * Open shadow event; reg falls back to -1 when the caller omits it.
 */
open class AwsShadowSubscribe(var deviceId:String,var pin:Int,var state:Int,var reg:Int = -1){

}
