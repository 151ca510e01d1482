/*
 * Holds one mutable editStatus string and accepts any text without checking it.
 */
package com.proj.eden.events

open class ModuleMoveEvent(var editStatus: String)
