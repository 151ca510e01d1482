/*
 * Binds the boardAdapter property of one RoomInfoFragment as a mutable property reference, so
 * reads and writes through it go straight to that fragment's field.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.BoardInfoAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class BoardAdapterProperty(fragment: RoomInfoFragment) : MutablePropertyReference0Impl(fragment, RoomInfoFragment::class.java, "boardAdapter", "getBoardAdapter()Lcom/proj/eden/client/roominfoadapter/BoardInfoAdapter;", 0) {
    override operator fun get(): Any? {
        return (receiver as RoomInfoFragment).boardAdapter
    }

    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).boardAdapter = value as BoardInfoAdapter
    }
}
