/*
 * Holds one mutable editStatus string, shaped like ModuleMoveEvent but a separate type, so neither
 * can stand in for the other.
 */
package com.proj.eden.events

open class SwitchEditEvent(var editStatus: String)
