package com.proj.eden.events

/**
 * Asks the service to request the shadow of this RGB device.
 */
open class AwsRGBShadowPublish(var deviceId: String)
