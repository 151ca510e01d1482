/*
 * Runnable that the curtain subscribe callback posts to the main looper, so that one parsed
 * message is written to the local Realm store under the callback's device uid and the message pin.
 */
package com.proj.eden.service

import com.proj.eden.RealmController
import com.proj.eden.model.AwsResponse
import com.proj.eden.model.db.ButtonStateModel

import java.util.UUID

internal class AwsCurtainServiceRunnable(
        private val callback: AwsCurtainServiceSubscribeCallback,
        private val awsResponse: AwsResponse,
) : Runnable {
    // Creates the stored button state for this pin or updates the existing one
    override fun run() {
        var buttonStateModel: ButtonStateModel? = RealmController.getInstance().getButtonStateModel(callback.device.deviceUid, awsResponse.pin)
        if (buttonStateModel == null) {
            // A new record gets a random UUID as its id. Its device uid comes from the callback,
            // not from the message.
            buttonStateModel = ButtonStateModel(UUID.randomUUID().toString(), callback.device.deviceUid, awsResponse.state, awsResponse.pin, awsResponse.reg)

            RealmController.getInstance().saveButtonState(buttonStateModel)

        } else {
            RealmController.getInstance().updateButtonState(buttonStateModel, awsResponse.state, awsResponse.reg)
        }
    }
}
