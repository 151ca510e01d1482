/*
 * Has the same four mutable strings as UpdateDialogEvent but is its own open class, not a subtype
 * of either dialog event.
 */
package com.proj.eden.events

open class UpdateSwitchInfoEvent(var deviceId: String, var pinId: String,
                                 var buttonName : String, var buttonIcon : String)
