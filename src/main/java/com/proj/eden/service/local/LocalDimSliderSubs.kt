/*
 * RxBus event with a dimmer's reported pin, state and value for one device.
 */
package com.proj.eden.service.local

open class LocalDimSliderSubs(var deviceid:String, var pin:Int, var state:Int,var value:Int)
