/*
 * Holds a remote layout reply: a status code and message, whether heat is supported, and the list
 * of button entries.
 */
package com.proj.eden.model

import com.google.gson.annotations.SerializedName

data class RemoteResponse(
    @SerializedName("responseCode")
    val responseCode: Int,
    @SerializedName("responseMessage")
    val responseMessage: String,
    @SerializedName("heatSupport")
    val heatSupport: Boolean,
    @SerializedName("buttons")
    val buttons: List<RemoteKeys>
)
