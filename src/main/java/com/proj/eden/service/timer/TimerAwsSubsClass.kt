/*
 * Mutable, open holder of device id, pin and reply, all as strings.
 */
package com.proj.eden.service.timer

open class TimerAwsSubsClass(var deviceid:String,var pin:String, var reply: String){

}
