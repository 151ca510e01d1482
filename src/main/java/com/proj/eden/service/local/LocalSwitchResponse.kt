/*
 * Gson target for a switch reply, carrying the reported pin and state.
 */
package com.proj.eden.service.local

data class LocalSwitchResponse(var pin:Int,var state:Int)
