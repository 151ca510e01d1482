/*
 * Gson maps one scene entry onto this class, holding only its RGB setting under "rgb".
 */
package com.proj.eden.model.sceneresponse

import com.google.gson.annotations.SerializedName
import com.proj.eden.model.RgbModel

data class Scenes(
    @SerializedName("rgb")
    val rgb: RgbModel
)
