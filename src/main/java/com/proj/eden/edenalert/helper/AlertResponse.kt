/*
 * Data class, so equals, hashCode, toString and copy cover reply and alertname.
 */
package com.proj.eden.edenalert.helper

data class AlertResponse(var reply: String, var alertname:String) {
}
