/*
 * Receives DataUpdateEvent values and, only when dataChanged is set, iterates over every room that
 * RealmController returns.
 */
package com.proj.eden.client

import com.proj.eden.RealmController
import com.proj.eden.events.DataUpdateEvent
import io.reactivex.functions.Consumer

private object DataUpdateConsumer : Consumer<DataUpdateEvent> {
    override fun accept(updateEvent: DataUpdateEvent) {
        // Events whose dataChanged is false are ignored.
        if (updateEvent.dataChanged) {
            for (room in RealmController.getInstance().allRooms) {
            }
        }
    }
}
