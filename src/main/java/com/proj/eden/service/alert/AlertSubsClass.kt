/*
 * RxBus event for an alert confirmation, pairing the subscribed device id with the fields parsed
 * from the message.
 */
package com.proj.eden.service.alert

open class AlertSubsClass(deviceid:String,pin:Int,type:String,value:Int,macid:String) {

    var deviceid: String
    var pin: Int
    var type: String
    var value: Int
    var macid: String

    init {
        this.deviceid=deviceid
        this.pin=pin
        this.type=type
        this.value=value
        this.macid=macid
    }
}
