/*
 * Event payload pairing a device id with an AwsModel to publish.
 */
package com.proj.eden.events

import com.proj.eden.model.AwsModel

class AwsEventPublish(var deviceId:String, var awsModel: AwsModel){

}
