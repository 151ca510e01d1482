/*
 * Shape Gson fills from a timer confirmation: numeric pin, type and value.
 */
package com.proj.eden.service.timer

data class TimerDataClass(val pin: Int, val type: String, val value: Int)
