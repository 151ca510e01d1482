package com.proj.eden.events

/**
 * Asks the service to request the shadow of this switch device.
 */
open class AwsShadowPublish(var deviceId: String)
