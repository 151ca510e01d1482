/*
 * Data class of pin and state, so equality compares both values.
 */
package com.proj.eden.model.dim

data class DimResopnse(
    var pin: Int,
    var state : Int
)
