/*
 * Open, subclassable, mutable holder of a device id plus pin and state.
 */
package com.proj.eden.model.dim

open class DimSubscribe(
    var deviceid: String,
    var pin: Int,
    var state: Int
)
