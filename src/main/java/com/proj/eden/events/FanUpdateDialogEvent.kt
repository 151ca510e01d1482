/*
 * Carries four mutable strings, a device id, a pin id, a button name and a button icon, as one
 * open, subclassable value.
 */
package com.proj.eden.events

open class FanUpdateDialogEvent(var deviceId: String, var pinId: String,
                                var buttonName : String, var buttonIcon : String)
