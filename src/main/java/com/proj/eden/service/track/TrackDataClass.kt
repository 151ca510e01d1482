/*
 * Gson target for the tracking reply, holding two JSON object fields.
 */
package com.proj.eden.service.track

import com.google.gson.JsonObject

data class TrackDataClass(val response: JsonObject, val totalTime: JsonObject)
