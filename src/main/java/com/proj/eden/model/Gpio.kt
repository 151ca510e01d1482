/*
 * Immutable value holding a pin, its state and a reg, all kept as strings.
 */
package com.proj.eden.model

data class Gpio(
    val pin: String,
    val state: String,
    val reg: String,
)
