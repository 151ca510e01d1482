/*
 * Runnable that the RGB subscribe callback posts to the main looper. It copies the rgb block of
 * one parsed message into the Realm store. The lookup key is the callback's device id, not any id
 * carried in the message.
 */
package com.proj.eden.service

import com.proj.eden.RealmController
import com.proj.eden.model.AwsRGBResponse
import com.proj.eden.model.db.RGBStateModel

import java.util.UUID

internal class AwsRGBServiceSubscribeRunnable(
    private val callback: AwsRGBServiceSubscribeCallback,
    private val awsResponse: AwsRGBResponse,

    ) : Runnable {
    // Creates the stored RGB state for this device or updates the existing one
    override fun run() {


        val rgbStateModel: RGBStateModel? =
            RealmController.getInstance().getRGBStateModel(callback.device.deviceId)
        if (rgbStateModel == null) {
            // A new record takes a random UUID and copies id, i, no, t1, t2 and c1 to c5 from the
            // rgb block. An existing record is instead handed the whole rgb object to update.
            val rgbModel = RGBStateModel(
                UUID.randomUUID().toString(),
                callback.device.deviceId,
                awsResponse.rgb.id,
                awsResponse.rgb.i,
                awsResponse.rgb.no,
                awsResponse.rgb.t1,
                awsResponse.rgb.t2,
                awsResponse.rgb.c1,
                awsResponse.rgb.c2,
                awsResponse.rgb.c3,
                awsResponse.rgb.c4,
                awsResponse.rgb.c5,
            )
            RealmController.getInstance().saveRGBState(rgbModel)
        } else {
            RealmController.getInstance().updateRGBState(
                rgbStateModel,
                awsResponse.rgb,
            )


        }

    }
}
