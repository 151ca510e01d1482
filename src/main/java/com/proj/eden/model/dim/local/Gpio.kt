/*
 * Immutable data class of pin, state and reg, where reg is -1 unless given.
 */
package com.proj.eden.model.dim.local

data class Gpio(
    val pin : Int,
    val state : Int,
    val reg : Int  = -1
)
