/*
 * Immutable data class wrapping a single state value of type StateRGB.
 */
package com.proj.eden.model

data class BaseRGB(
        val state: StateRGB
)
