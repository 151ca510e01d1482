/*
 * Publish event pairing a device id with an AwsRgbModel payload.
 */
package com.proj.eden.events

import com.proj.eden.model.AwsRgbModel

class AwsRgbEventPublish(var deviceId: String,var rgb: AwsRgbModel){

}
