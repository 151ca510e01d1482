package com.proj.eden.events

/**
 * Asks the service to request the power shadow of this device.
 */
open class AwsPowerShadowPublish(var deviceId: String)
