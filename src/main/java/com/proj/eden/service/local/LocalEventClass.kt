/*
 * RxBus event with a device's pin and state; reg defaults to -1 when omitted.
 */
package com.proj.eden.service.local

open class LocalEventClass (var deviceid:String,var pin:Int, var state:Int,var reg:Int=-1)
