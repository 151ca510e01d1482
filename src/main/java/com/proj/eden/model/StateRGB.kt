/*
 * Immutable wrapper around one ReportedRGB value, with data-class equality and copy.
 */
package com.proj.eden.model

data class StateRGB(
    val reported: ReportedRGB
)
