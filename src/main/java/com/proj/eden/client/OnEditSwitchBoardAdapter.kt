/*
 * Binds a mutable property reference to one RoomInfoFragment's boardAdapter; get and set cast the
 * stored receiver back to that fragment and use its field directly.
 */
package com.proj.eden.client

import com.proj.eden.client.roominfoadapter.BoardInfoAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnEditSwitchBoardAdapter(owner: RoomInfoFragment) : MutablePropertyReference0Impl(
    owner,
    RoomInfoFragment::class.java,
    "boardAdapter",
    "getBoardAdapter()Lcom/proj/eden/client/roominfoadapter/BoardInfoAdapter;",
    0
) {
    override fun get(): BoardInfoAdapter? {
        return (receiver as RoomInfoFragment).boardAdapter
    }

    /**
     * A null value passes the cast but fails the non-null assertion and throws, so this setter
     * cannot clear the field.
     */
    override fun set(value: Any?) {
        (receiver as RoomInfoFragment).boardAdapter = (value as BoardInfoAdapter?)!!
    }
}
