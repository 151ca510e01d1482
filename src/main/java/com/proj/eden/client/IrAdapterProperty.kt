/*
 * Binds the irAdapter property of one RoomInfoFragment as a mutable property reference, so reads
 * and writes through it reach that fragment's field.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.IrAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class IrAdapterProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(fragment, RoomInfoFragment::class.java, "irAdapter", "getIrAdapter()Lcom/proj/eden/client/roominfoadapter/IrAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as RoomInfoFragment).irAdapter
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).irAdapter = value as IrAdapter
    }
}
