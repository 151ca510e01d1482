/*
 * Holds one power monitoring reply, which Gson fills by matching each SerializedName key in the
 * JSON.
 */
package com.proj.eden.client.powermonitoring.model

import com.google.gson.annotations.SerializedName

/**
 * The axis labels arrive as lists of strings, and the totals sit beside the per-entry usage list.
 */
data class PowerMonitoringResponse(
    @SerializedName("responseMessage")
    val responseMessage: String,
    @SerializedName("responseCode")
    val responseCode: Int,
    @SerializedName("usage")
    val usage : List<Usage>,
    @SerializedName("totalPowerConsumed")
    val totalPowerConsumed: Double,
    @SerializedName("totalOnDuration")
    val totalOnDuration: Long,
    @SerializedName("xAxis")
    val xAxis: List<String>,
    @SerializedName("yAxis")
    val yAxis: List<String>
)
