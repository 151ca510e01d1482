/*
 * Gson reads the JSON "gpio" array into a list of CurtainGpio.
 */
package com.proj.eden.model

import com.google.gson.annotations.SerializedName

data class CurtainReported(
    @SerializedName("gpio")
    val gpio: List<CurtainGpio>
)
