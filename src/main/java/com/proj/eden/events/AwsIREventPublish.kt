/*
 * Publish event whose payload is a raw Gson JsonObject, not a typed model.
 */
package com.proj.eden.events

import com.google.gson.JsonObject

class AwsIREventPublish(var deviceId: String,var awsModel: JsonObject) {

}
