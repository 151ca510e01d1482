/*
 * Gson fills a realtime power reading into these fields using the SerializedName keys, and Expose
 * marks every field so that a Gson set to require Expose still reads them.
 */
package com.proj.eden.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PowerMonitorRealtimeResponse(
    @Expose
    @SerializedName("current_mA") val currentMA: Double,

    @Expose
    @SerializedName("voltage_V") val voltageV: Long,

    @Expose
    @SerializedName("power_W") val powerW: Double,

    @Expose
    @SerializedName("today_KWh") val todayKWh: Double,

    @Expose
    @SerializedName("prev_KWh") val prevKWh: Double,

    @Expose
    @SerializedName("today_sec") val todaySEC: Long,

    @Expose
    @SerializedName("prev_sec") val prevSEC: Long,

    @Expose
    @SerializedName("responseMessage") val responseMessage: String,

    @Expose
    @SerializedName("responseCode") val responseCode: Int,
)
