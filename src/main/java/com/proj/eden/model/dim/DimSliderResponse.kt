/*
 * Data class of pin, state and value, with equality and copy based on all three.
 */
package com.proj.eden.model.dim

data class DimSliderResponse(
    var pin: Int,
    var state : Int,
    var value : Int
)
