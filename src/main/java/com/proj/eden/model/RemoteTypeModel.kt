/*
 * Carries a response made of a code, a message and a list of Remote entries, each read from the
 * JSON key of the same name.
 */
package com.proj.eden.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RemoteTypeModel(@Expose
                           @SerializedName("responseCode") var responseCode: String? = null,
                           @Expose
                           @SerializedName("responseMessage") var responseMessage: String? = null,
                           @Expose
                           @SerializedName("remotes") var remotes: List<Remote>? = null)
