/*
 * Carries two independent mutable flags, editRoom and deleteRoom, which may both be true at the
 * same time.
 */
package com.proj.eden.events

open class RoomModifyEvent(var editRoom: Boolean, var deleteRoom: Boolean)
