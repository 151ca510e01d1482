/*
 * Open, mutable event carrying a device id with integer pin and state.
 */
package com.proj.eden.events

open class AwsPowerShadowSubscribe(var deviceId:String,var pin:Int,var state:Int) {

}
