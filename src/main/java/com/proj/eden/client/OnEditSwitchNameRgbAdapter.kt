/*
 * Exposes the given RoomInfoFragment's rgbAdapter as a bound, mutable property reference; the JVM
 * descriptor passed to the base names the getter getRgbAdapter returning RgbDevicesAdapter.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.RgbDevicesAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnEditSwitchNameRgbAdapter(owner: RoomInfoFragment) : MutablePropertyReference0Impl(
    owner,
    RoomInfoFragment::class.java,
    "rgbAdapter",
    "getRgbAdapter()Lcom/proj/eden/client/roominfoadapter/RgbDevicesAdapter;",
    0
) {
    override fun get(): RgbDevicesAdapter? {
        return (receiver as RoomInfoFragment).rgbAdapter
    }

    /**
     * Throws on null rather than storing it, through the non-null assertion.
     */
    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).rgbAdapter = (value as RgbDevicesAdapter?)!!
    }
}
