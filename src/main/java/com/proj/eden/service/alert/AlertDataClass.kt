/*
 * Gson target for one alert confirmation message: pin, type, value and macid.
 */
package com.proj.eden.service.alert

data class AlertDataClass(
    val pin: Int,
    val type: String,
    val value: Int,
    val macid:String
)
