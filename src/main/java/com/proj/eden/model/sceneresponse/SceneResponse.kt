/*
 * Gson maps a scene reply onto this class, reading each field from the JSON key of the same name.
 */
package com.proj.eden.model.sceneresponse

import com.google.gson.annotations.SerializedName

data class SceneResponse(
    @SerializedName("responseMessage")
    val responseMessage: String,
    @SerializedName("responseCode")
    val responseCode: Int,
    @SerializedName("scenes")
    val scenes: List<Scenes>,
    @SerializedName("requestId")
    val requestId: String
)
