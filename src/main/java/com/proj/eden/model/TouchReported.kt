/*
 * Seven optional per-pin touch states, pin_1 to pin_7, where any pin left out stays null.
 */
package com.proj.eden.model

data class TouchReported(
    val pin_1: TouchState? = null,
    val pin_2: TouchState? = null,
    val pin_3: TouchState? = null,
    val pin_4: TouchState? = null,
    val pin_5: TouchState? = null,
    val pin_6: TouchState? = null,
    val pin_7: TouchState? = null
)
