/*
 * Open, subclassable, mutable holder of a device id plus pin, state and value.
 */
package com.proj.eden.model.dim

open class DimSliderSubscribe(
        var deviceid: String,
        var pin: Int,
        var state: Int,
        var value : Int
)
