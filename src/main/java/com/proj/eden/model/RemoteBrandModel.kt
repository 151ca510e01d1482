/*
 * Holds a reply listing brand names with a status code; the message and the list can be null, so
 * callers should check them before use.
 */
package com.proj.eden.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RemoteBrandModel(
    @SerializedName("responseCode")
    @Expose
    var responseCode: Int,

    @SerializedName("responseMessage")
    @Expose
    var responseMessage: String? = null,

    @SerializedName("brandNames")
    @Expose
    var brandNames: List<String>? = null,
)
