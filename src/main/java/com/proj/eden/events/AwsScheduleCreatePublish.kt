/*
 * Publish event carrying a device id and the rule name as strings.
 */
package com.proj.eden.events

class AwsScheduleCreatePublish(var deviceid:String,var rulename:String) {

}
