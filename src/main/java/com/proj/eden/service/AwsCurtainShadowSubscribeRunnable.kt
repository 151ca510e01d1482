/*
 * Runnable posted by the curtain shadow callback that writes one gpio entry to the local Realm
 * store. It either creates a record with a random UUID id or updates the existing record's state
 * and time fields.
 */
package com.proj.eden.service

import android.util.Log

import com.proj.eden.RealmController
import com.proj.eden.model.db.CurtainButtonStateModel

import java.util.UUID

internal class AwsCurtainShadowSubscribeRunnable(
    private val callback: AwsCurtainShadowSubscribeCallback,
    private val pin: Int,
    private val state: Int,
    private val time: Int
) : Runnable {
    // Creates the stored curtain state for this pin or updates the existing one
    override fun run() {
        // The lookup uses the callback's device uid plus this pin. A null result is the only path
        // that creates a new record.
        var curtainButtonStateModel: CurtainButtonStateModel? =
            RealmController.getInstance().getCurtainButtonStateModel(callback.device.deviceUid,pin)
        Log.d("button state", "onResponse: button state $curtainButtonStateModel")
            if (curtainButtonStateModel == null) {
                curtainButtonStateModel = CurtainButtonStateModel(
                    UUID.randomUUID().toString(),
                    callback.device.deviceUid,
                    state,
                    pin,
                    time
                )
                RealmController.getInstance().saveCurtainButtonState(curtainButtonStateModel)

            } else {
                RealmController.getInstance().updateCurtainButtonState(
                    curtainButtonStateModel,
                    state,
                    time
                )
            }
    }
}
