/*
 * Binds the enabled_type property of one RoomInfoFragment as a mutable property reference,
 * forwarding get and set to that fragment.
 */
package com.proj.eden.client

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class EnabledTypeProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(fragment, RoomInfoFragment::class.java, "enabled_type", "getEnabled_type()Ljava/lang/String;", 0) {
    override operator fun get(): Any? {
        return (receiver as RoomInfoFragment).enabled_type
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).enabled_type = value as String
    }
}
