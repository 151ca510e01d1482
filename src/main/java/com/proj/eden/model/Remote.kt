/*
 * Gson maps a key and a remote image URL into this class, and either one stays null when the JSON
 * lacks it.
 */
package com.proj.eden.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Remote(
    @SerializedName("key")
    @Expose
    var key: String? = null,

    @SerializedName("remoteImageUrl")
    @Expose
    var remoteImageUrl: String? = null,
)
