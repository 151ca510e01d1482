/*
 * Outer layer of the chain TouchBase, TouchBaseState, TouchReported, then per-pin TouchState.
 */
package com.proj.eden.model

data class TouchBase(
    val state: TouchBaseState
)
