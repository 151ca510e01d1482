/*
 * Immutable data class wrapping a single reply string.
 */
package com.proj.eden.service.timer

data class TimerAwsDataClass(val reply:String)
