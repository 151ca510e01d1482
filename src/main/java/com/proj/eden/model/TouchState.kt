/*
 * Immutable touch reading holding an integer state and an integer reg, both required.
 */
package com.proj.eden.model

data class TouchState(
    val state: Int,
    val reg: Int
)
