/*
 * Mutable holder for the pin, state, value and fade integers, each settable.
 */
package com.proj.eden.model.dim

class DimSliderAwsModel(
    var pin: Int,
    var state : Int,
    var value : Int,
    var fade : Int
)
