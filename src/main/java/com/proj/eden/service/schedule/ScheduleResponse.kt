/*
 * Data class pairing a reply with a schedule name; equality compares both.
 */
package com.proj.eden.service.schedule

data class ScheduleResponse(var reply:String,var scheduleName:String)
