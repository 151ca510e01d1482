/*
 * Describes one remote button by its code, name and type strings.
 */
package com.proj.eden.model

import com.google.gson.annotations.SerializedName

data class RemoteKeys(
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String
)
