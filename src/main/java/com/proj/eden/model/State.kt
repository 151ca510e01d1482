/*
 * Mutable pin and value pair, where reg defaults to -1 when it is left out.
 */
package com.proj.eden.model

data class State(
    var pin: Int,
    var value: Int,
    var reg : Int = -1
)
