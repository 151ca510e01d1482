package com.proj.eden.model

/**
 * cmd and type have no val or var, so they are not stored.
 */
class AwsIRState(cmd: String, type: String)
