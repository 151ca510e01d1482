/*
 * Sets up process-wide services when the application starts and keeps them in companion fields
 * that other code reads statically. onCreate initializes Firebase, registers a notification
 * channel, requests the instance ID token and stores it under "regId" in the "sharedobject"
 * preferences, then starts text-to-speech, Prefs, Realm and RealmController. setListener is called
 * separately. It watches the home's "info" node in the Firebase database, rewrites the local Realm
 * data on each change and then announces the change on RxBus.
 */
package com.proj.eden

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues.TAG
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.multidex.MultiDexApplication

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.proj.eden.data.Prefs
import com.proj.eden.events.DataUpdateEvent
import com.proj.eden.helper.SharedPrefs
import com.proj.eden.helper.TTSManager

import io.realm.Realm

class App : MultiDexApplication() {
    companion object {
        var offline_mode: Boolean = false

        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var prefs: Prefs
        /**
         * Built when the companion loads, but onCreate calls init on it with the application
         * context.
         */
        var textToSpeech: TTSManager = TTSManager()
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // Notification channels exist only from API 26 (O), so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(
                    NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_HIGH))
        }
        // The token arrives asynchronously and may be written after onCreate returns. If the task
        // fails, only a warning is logged and no token is stored.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "getInstanceId failed", task.exception)
                        return@OnCompleteListener
                    }
                    // Get new Instance ID token
                    val token = task.result?.token
                    // Keep the token for later registration
                    val sharedObject = applicationContext.getSharedPreferences("sharedobject", Context.MODE_PRIVATE)
                    val editor = sharedObject.edit()
                    editor.putString("regId", token)
                    editor.apply()
                })

        textToSpeech.init(applicationContext)
        prefs = Prefs(applicationContext)
        // Realm.init runs before the first RealmController.getInstance call, here and in
        // setListener.
        Realm.init(this)
        RealmController.getInstance()
    }

    /**
     * The path is <uniqueIdentifier>/info. Each call adds another listener, and none is removed
     * here.
     */
    fun setListener() {
        val home = SharedPrefs(applicationContext).uniqueIdentifier
        val myRef = FirebaseDatabase.getInstance().getReference(home).child("info")
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    Toast.makeText(this@App, "Data changed", Toast.LENGTH_SHORT).show()
                    Log.d("homeid :", home)
                    // Clearing first means the snapshot replaces the local rooms rather than
                    // merging into them. The snapshot value is passed in its string form.
                    RealmController.getInstance().clearUserData()
                    RealmController.getInstance().saveAllRoom("${dataSnapshot.value}")
                    // Subscribers to RxBus.listen(DataUpdateEvent::class.java) are notified only
                    // after the Realm write.
                    RxBus.publish(DataUpdateEvent(true))
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }
}
