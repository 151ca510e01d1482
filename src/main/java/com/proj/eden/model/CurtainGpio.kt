/*
 * Gson maps JSON keys pin, state and time to these immutable Int fields.
 */
package com.proj.eden.model

import com.google.gson.annotations.SerializedName

data class CurtainGpio(
    @SerializedName("pin")
    val pin: Int,
    @SerializedName("state")
    val state: Int,
    @SerializedName("time")
    val time: Int
)
