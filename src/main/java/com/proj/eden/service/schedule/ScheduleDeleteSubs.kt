/*
 * Mutable, open holder pairing a reply string with a schedule name.
 */
package com.proj.eden.service.schedule

open class ScheduleDeleteSubs(var reply:String,var scheduleName:String) {
}
