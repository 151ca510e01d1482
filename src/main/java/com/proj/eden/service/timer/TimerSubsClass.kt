/*
 * Event published on RxBus for each parsed timer confirmation; pin is text.
 */
package com.proj.eden.service.timer

open class TimerSubsClass(var deviceid:String,var pin:String,var type: String,var value:Int){

}
