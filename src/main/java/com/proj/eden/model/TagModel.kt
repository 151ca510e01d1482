/*
 * Mutable pairing of a device id string with a pin index.
 */
package com.proj.eden.model

data class TagModel(
    var deviceId: String,
    var pinIndex : Int
)
