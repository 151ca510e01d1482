/*
 * Middle layer wrapping a non-null TouchReported, which has no default value.
 */
package com.proj.eden.model

data class TouchBaseState(
    val reported: TouchReported
)
