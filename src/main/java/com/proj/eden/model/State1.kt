/*
 * Immutable wrapper around one Reported value, with data-class equality and copy.
 */
package com.proj.eden.model

data class State1(
    val reported: Reported
)
