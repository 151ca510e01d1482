/*
 * Binds the rgbAdapter property of one RoomInfoFragment as a mutable property reference,
 * forwarding get and set to that fragment's field.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.RgbDevicesAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class OnConfirmRgbAdapterProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(fragment, RoomInfoFragment::class.java, "rgbAdapter", "getRgbAdapter()Lcom/proj/eden/client/roominfoadapter/RgbDevicesAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as RoomInfoFragment).rgbAdapter
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).rgbAdapter = value as RgbDevicesAdapter
    }
}
