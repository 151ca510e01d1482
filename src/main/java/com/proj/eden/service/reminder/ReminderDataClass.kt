/*
 * Holds the fields Gson reads from each device confirmation message.
 */
package com.proj.eden.service.reminder

data class ReminderDataClass(val pin: Int, val type: String, val value: Int, val macid: String)
