/*
 * RxBus event that carries the received otp; otp can be reassigned.
 */
package com.proj.eden.service.email

open class EmailSubsClass(var otp: String)
