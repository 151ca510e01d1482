/*
 * Open holder pairing a reply string with an alert name; both mutable.
 */
package com.proj.eden.edenalert.helper

open class AlertCreateResponse(var reply: String, var alertname:String) {
}
