/*
 * Wraps one RoomInfoFragment's boardAdapter as a bound mutable property reference, so get and set
 * read and write that fragment's adapter through the stored receiver.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.BoardInfoAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

class BoardAdapterProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(
    fragment,
    RoomInfoFragment::class.java,
    "boardAdapter",
    "getBoardAdapter()Lcom/proj/eden/client/roominfoadapter/BoardInfoAdapter;",
    0
) {

    override fun get(): Any? {
        return (receiver as RoomInfoFragment).boardAdapter
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).boardAdapter = value as BoardInfoAdapter
    }
}
