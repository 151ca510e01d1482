/*
 * Gson maps the JSON key "rgb" onto the rgb property.
 */
package com.proj.eden.model

import com.google.gson.annotations.SerializedName

data class AwsRGBResponse
(
    @SerializedName("rgb")
    val rgb: Rgb
)
