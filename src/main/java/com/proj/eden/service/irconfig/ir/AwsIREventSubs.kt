/*
 * Event object pairing a device id with a reply string.
 */
package com.proj.eden.service.irconfig.ir

open class AwsIREventSubs(var deviceid:String, var reply:String)
