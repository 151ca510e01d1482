/*
 * Pairs a reply string with an alertname string, both mutable and stored unchecked.
 */
package com.proj.eden.helper

open class AlertDeleteResponse(var reply: String, var alertname: String)
