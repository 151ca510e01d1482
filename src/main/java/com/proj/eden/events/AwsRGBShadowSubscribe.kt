/*
 * Open event pairing a device id with an Rgb value from the shadow.
 */
package com.proj.eden.events

import com.proj.eden.model.Rgb

open class AwsRGBShadowSubscribe(var deviceId:String,var rgb: Rgb) {

}
