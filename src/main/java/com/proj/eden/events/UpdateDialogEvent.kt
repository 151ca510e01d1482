/*
 * Has the same four string fields as FanUpdateDialogEvent but is an unrelated class, so a value of
 * one is not a value of the other.
 */
package com.proj.eden.events

open class UpdateDialogEvent(var deviceId: String, var pinId: String,
                             var buttonName : String, var buttonIcon : String)
