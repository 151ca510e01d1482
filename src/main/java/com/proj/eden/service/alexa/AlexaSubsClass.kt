/*
 * Open event type that carries the created value from an Alexa message over RxBus.
 */
package com.proj.eden.service.alexa

open class AlexaSubsClass(var created: String)
