/*
 * Upserts the stored button state for one device pin from a TouchState. It looks up the
 * ButtonStateModel by device id and pin, creates one with a random UUID id if none exists, and
 * otherwise updates its state and reg. The work runs on whatever thread executes the runnable.
 */
package com.proj.eden.service

import android.util.Log

import com.proj.eden.RealmController
import com.proj.eden.model.TouchState
import com.proj.eden.model.db.ButtonStateModel

import java.util.UUID

class AwsUpdateDataRunnable(private val deviceId:String, private val pin:Int,
                            private val touchState: TouchState):Runnable {
    override fun run() {
        val buttonStateModel = RealmController.getInstance()
            .getButtonStateModel(deviceId, pin)
        Log.d("button state", "onResponse: button state $buttonStateModel")
        if(buttonStateModel==null){
            val buttonState = ButtonStateModel(
                UUID.randomUUID().toString(),deviceId,touchState.state,
                pin,touchState.reg
            )
            RealmController.getInstance().saveButtonState(buttonState)
        }else{
            RealmController.getInstance().updateButtonState(buttonStateModel, touchState.state,touchState.reg)
        }
    }
}
