/*
 * Wraps a reported state as a list of Gpio entries.
 */
package com.proj.eden.model

data class Reported(
        val gpio: List<Gpio>
)
