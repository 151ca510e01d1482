/*
 * Binds the tvEditStatus property of one RoomInfoFragment as a mutable property reference,
 * forwarding get and set to that fragment.
 */
package com.proj.eden.client

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class TvEditStatusProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(fragment, RoomInfoFragment::class.java, "tvEditStatus", "getTvEditStatus()Landroid/widget/TextView;", 0) {
    override fun get(): Any? {
        return (receiver as RoomInfoFragment).tvEditStatus
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).tvEditStatus = value as TextView
    }
}
