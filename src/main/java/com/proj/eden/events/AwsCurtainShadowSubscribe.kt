/*
 * Open, mutable event carrying device id plus integer pin, state and time.
 */
package com.proj.eden.events

open class AwsCurtainShadowSubscribe(var deviceId:String,var pin:Int,var state:Int,var time:Int) {

}
