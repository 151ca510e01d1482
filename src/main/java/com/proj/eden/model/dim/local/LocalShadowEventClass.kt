/*
 * Open, mutable holder of device id, pin, state and reg, where reg is -1 unless given.
 */
package com.proj.eden.model.dim.local

open class LocalShadowEventClass(
        var deviceid: String,
        var pin: Int,
        var state: Int,
        var reg : Int  = -1
)
