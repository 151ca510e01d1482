package com.proj.eden.events

/**
 * Open event carrying one mutable flag, dataChanged, for its subscribers.
 */
open class DataUpdateEvent(var dataChanged:Boolean) {

}
