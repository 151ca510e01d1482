/*
 * An open, mutable holder of a deviceid plus pin, state and value integers.
 */
package com.proj.eden.model.dim.shadow

open class DimSliderShadowSubs(
        var deviceid: String,
        var pin: Int,
        var state: Int,
        var value: Int
)
