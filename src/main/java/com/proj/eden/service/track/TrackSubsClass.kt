/*
 * Event that TrackEvent publishes on RxBus with the reply's two objects.
 */
package com.proj.eden.service.track

import com.google.gson.JsonObject

open class TrackSubsClass(
    var response: JsonObject, var totalTime: JsonObject
)
