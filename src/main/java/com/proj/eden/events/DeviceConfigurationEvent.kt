package com.proj.eden.events

/**
 * Asks the device settings screen to move this device to another Wi-Fi network.
 */
open class DeviceConfigurationEvent(var deviceId: String)
