/*
 * Exposes one RoomInfoFragment's enabled_type as a bound mutable property reference; get reads it,
 * and set writes it after casting the value to String.
 */
package com.proj.eden.client

import kotlin.jvm.internal.MutablePropertyReference0Impl

class EnabledTypeProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(
    fragment,
    RoomInfoFragment::class.java,
    "enabled_type",
    "getEnabled_type()Ljava/lang/String;",
    0
) {

    override fun get(): Any? {
        return (receiver as RoomInfoFragment).enabled_type
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).enabled_type = value as String
    }
}
