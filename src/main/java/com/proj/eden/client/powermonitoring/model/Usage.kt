/*
 * Describes one usage entry in a power monitoring reply, mapped from its JSON keys through Gson
 * annotations.
 */
package com.proj.eden.client.powermonitoring.model

import com.google.gson.annotations.SerializedName

data class Usage(
    @SerializedName("date")
    val date: String,
    @SerializedName("unit")
    val unit: Double,
    @SerializedName("onDuration")
    val onDuration: Int,
    @SerializedName("timestamp")
    val timestamp: Int,
)
