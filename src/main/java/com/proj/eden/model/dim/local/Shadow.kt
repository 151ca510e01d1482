/*
 * Immutable data class that wraps a read-only list of Gpio entries.
 */
package com.proj.eden.model.dim.local

data class Shadow(
    val gpio : List<Gpio>
)
