/*
 * Open subscribe event; reg falls back to -1 when the caller omits it.
 */
package com.proj.eden.events

open class AwsEventSubscribe(var deviceId:String,var state:Int, var pin:Int, var reg:Int = -1){

}
