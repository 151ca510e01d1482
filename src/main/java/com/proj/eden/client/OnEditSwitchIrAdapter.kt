/*
 * Binds a mutable property reference to one RoomInfoFragment's irAdapter; reads and writes go
 * through the receiver, cast back to that fragment.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.IrAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnEditSwitchIrAdapter(owner: RoomInfoFragment) : MutablePropertyReference0Impl(
    owner,
    RoomInfoFragment::class.java,
    "irAdapter",
    "getIrAdapter()Lcom/proj/eden/client/roominfoadapter/IrAdapter;",
    0
) {
    override fun get(): IrAdapter? {
        return (receiver as RoomInfoFragment).irAdapter
    }

    /**
     * Null throws here instead of clearing the field, because of the non-null assertion after the
     * cast.
     */
    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).irAdapter = (value as IrAdapter?)!!
    }
}
