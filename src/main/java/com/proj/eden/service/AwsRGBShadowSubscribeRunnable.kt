/*
 * Runnable posted by the RGB shadow callback that stores the shadow's reported rgb block in the
 * Realm store and then publishes it on the RxBus. Both steps run on the main thread in that order,
 * so the event is published only after the save or update call returns. When reported.rgb is null,
 * nothing is stored or published.
 */
package com.proj.eden.service

import android.util.Log

import com.proj.eden.RealmController
import com.proj.eden.RxBus
import com.proj.eden.events.AwsRGBShadowSubscribe
import com.proj.eden.model.BaseRGB
import com.proj.eden.model.db.RGBStateModel

import java.util.UUID

internal class AwsRGBShadowSubscribeRunnable(
    private val callback: AwsRGBShadowSubscribeCallback,
    private val awsResponse: BaseRGB,

    ) : Runnable {
    // Stores the reported RGB state and publishes it, if the shadow reports one
    override fun run() {
        if (awsResponse.state.reported.rgb != null) {

            var rgbStateModel: RGBStateModel? =
                RealmController.getInstance().getRGBStateModel(callback.device.deviceId)
            Log.d("button state rgb", "onResponse: button state $rgbStateModel")
            if (rgbStateModel == null) {

                // A new record uses a random UUID and the callback's device id. Fields c2 to c5
                // fall back to an empty string when missing, while c1 and the other fields are
                // passed as they arrive.
                rgbStateModel = RGBStateModel(
                    UUID.randomUUID().toString(),
                    callback.device.deviceId,
                    awsResponse.state.reported.rgb.id,
                    awsResponse.state.reported.rgb.i,
                    awsResponse.state.reported.rgb.no,
                    awsResponse.state.reported.rgb.t1,
                    awsResponse.state.reported.rgb.t2,
                    awsResponse.state.reported.rgb.c1,
                    awsResponse.state.reported.rgb.c2 ?: "",
                    awsResponse.state.reported.rgb.c3 ?: "",
                    awsResponse.state.reported.rgb.c4 ?: "",
                    awsResponse.state.reported.rgb.c5 ?: "",
                )

                RealmController.getInstance().saveRGBState(rgbStateModel)
                Log.d("button state rgb", "onResponse: button state updated")
            } else {

                RealmController.getInstance().updateRGBState(
                    rgbStateModel,
                    awsResponse.state.reported.rgb,
                )

            }

            RxBus.publish(
                AwsRGBShadowSubscribe(
                    callback.device.deviceId,
                    awsResponse.state.reported.rgb,
                )
            )
        }
    }
}
