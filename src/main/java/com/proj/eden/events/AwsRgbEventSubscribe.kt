/*
 * Open event pairing a device id with a received Rgb value.
 */
package com.proj.eden.events

import com.proj.eden.model.Rgb

open class AwsRgbEventSubscribe(var deviceId: String, var rgb: Rgb) {

}
