/*
 * Gson target for JSON messages received on a home's alexa topic.
 */
package com.proj.eden.service.alexa

data class AlexaDataClass(
        val created: String
)
