/*
 * Gson reads the JSON key "reported" into a CurtainReported value.
 */
package com.proj.eden.model

import com.google.gson.annotations.SerializedName

data class CurtainBase(
    @SerializedName("reported")
    val reported: CurtainReported
)
