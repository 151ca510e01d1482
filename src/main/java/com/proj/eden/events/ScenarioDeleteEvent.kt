/*
 * Holds one mutable deleteStatus string, which is stored as passed with no validation.
 */
package com.proj.eden.events

open class ScenarioDeleteEvent(var deleteStatus: String)
