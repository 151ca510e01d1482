/*
 * Event payload pairing a device id with the curtain model to publish.
 */
package com.proj.eden.events

import com.proj.eden.model.AwsCurtainModel

class AwsCurtainEventPublish(var deviceId: String,var awsCurtainModel: AwsCurtainModel) {

}
