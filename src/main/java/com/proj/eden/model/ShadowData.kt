/*
 * Pairs a pin number with an integer state value.
 */
package com.proj.eden.model

data class ShadowData(
        val pin: Int,
        val state: Int
)
