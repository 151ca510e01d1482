package com.proj.eden.model

/**
 * cmd and type are stored as properties.
 */
class AwsIRState(val cmd: String, val type: String)
