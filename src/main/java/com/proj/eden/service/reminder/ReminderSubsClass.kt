/*
 * RxBus event object that carries one parsed device confirmation.
 */
package com.proj.eden.service.reminder

open class ReminderSubsClass(var deviceid: String, var pin: Int, var type: String, var value: Int, var macid: String) {
}
