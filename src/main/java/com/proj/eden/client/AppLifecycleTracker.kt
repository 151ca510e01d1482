/*
 * Watches a lifecycle and, on ON_STOP, ends the app: it stops both AWS service classes, clears
 * tracked data through RealmController, finishes the task's activities and exits the process.
 */
package com.proj.eden.client

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.proj.eden.RealmController
import com.proj.eden.service.AwsIRServiceClass
import com.proj.eden.service.AwsServiceClass

class AppLifecycleTracker(val context: Activity) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.e("TAG", "onMoveToBackground: called", )
        context.stopService(Intent(context, AwsIRServiceClass::class.java))
        context.stopService(Intent(context, AwsServiceClass::class.java))
        Log.d("onMoveToBackground -->", "Executed")
        RealmController.getInstance().clearTrackData()
        context.finishAffinity()
        // This comes after finishAffinity, so the activities are told to finish before the process
        // ends. Nothing after this line runs.
        System.exit(0)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {

    }

}
