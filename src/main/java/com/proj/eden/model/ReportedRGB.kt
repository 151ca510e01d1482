/*
 * Wraps a reported state that holds exactly one Rgb value.
 */
package com.proj.eden.model

data class ReportedRGB(
        val rgb: Rgb
)
