/*
 * Receives Firebase Cloud Messaging data messages and turns their body, type, deviceId and pinId
 * fields into a system notification. It also stores refreshed registration tokens in shared
 * preferences. onMessageReceived extracts the fields and hands them to sendNotification. That
 * method plays the raw mysound ringtone right away, builds the notification (reminders get a Turn
 * Off action), makes sure the channel exists on Android O and later, and posts it. Every
 * notification uses ID 0, so a new message replaces the one already shown.
 */
package com.proj.eden.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.proj.eden.R
import com.proj.eden.client.MainActivity

class AppFirebaseMessagingService : FirebaseMessagingService() {

    public override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)
        Log.d("remotemessage1", remoteMessage.toString())
        Log.d(TAG, "Message data payload: " + remoteMessage.data.toString())
        // Missing keys throw and are logged
        try {
            // getValue throws NoSuchElementException when a key is absent, so a payload lacking
            // any of the four keys posts no notification. The catch keeps the logging below
            // running.
            val message = remoteMessage.data.getValue("body")
            val type = remoteMessage.data.getValue("type")
            val deviceid = remoteMessage.data.getValue("deviceId")
            val pinid = remoteMessage.data.getValue("pinId")

            sendNotification(message, deviceid, pinid, type)
        } catch (e: Exception) {
            Log.e(TAG, "Could not show notification for message data", e)
        }

        if (remoteMessage.data.isNotEmpty()) {
            Log.d("one", remoteMessage.data.keys.toString())
            for (key in remoteMessage.data.keys) {
                Log.d("onekey", key.toString())
            }
            Log.d("two", remoteMessage.data.values.toString())
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String?) {
        // Stores the token locally in shared preferences
        val Preferences = applicationContext.getSharedPreferences("sharedobject", 0)
        val editor = Preferences.edit()
        // Mode 0 is MODE_PRIVATE, and apply writes asynchronously. Code reading the token must use
        // the same "sharedobject" file and "regId" key.
        editor.putString("regId", token)
        editor.apply()
    }

    private fun sendNotification(messageBody: String, deviceid: String, pinid: String, type: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the tap intent fire once. FLAG_ACTIVITY_CLEAR_TOP clears activities
        // stacked above an existing MainActivity in the task.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val channelId = this.getString(R.string.default_notification_channel_id)
        // Addresses the raw sound by its numeric resource ID, while playNotificationSound reaches
        // the same file by name.
        val defaultSoundUri =
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE.toString() + "://" + applicationContext.packageName + "/" + R.raw.mysound)
        // The ringtone plays here in addition to any sound the notification or its channel plays.
        playNotificationSound()
        val builder: NotificationCompat.Builder
        // Exact, case-sensitive match; any other type gets the plain notification without an
        // action.
        if (type.contentEquals("reminder")) {
            val intent1 = Intent(this, NotificationReceiver::class.java)
            val seekbarvalue = 100
            intent1.putExtra("keyintentaction", seekbarvalue);
            intent1.putExtra("deviceid", deviceid);
            intent1.putExtra("pinid", pinid);
            // Request code 100 with FLAG_UPDATE_CURRENT makes every reminder reuse one broadcast
            // PendingIntent. Its deviceid and pinid extras are overwritten by the latest message,
            // which matches the single notification ID used below.
            val pintent1 = PendingIntent.getBroadcast(this, 100, intent1, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setWhen(0)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .addAction(
                    android.R.drawable.ic_menu_compass, "Turn Off",
                    pintent1
                )
                .setContentIntent(pendingIntent)


        } else {
            builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel ID exists, the system keeps its original sound and light settings, so
            // changes here only reach users through a new channel ID.
            val channel = NotificationChannel(channelId,
                this.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH)
            channel.setLightColor(Color.WHITE)
            channel.enableLights(true)
            channel.setSound(
                defaultSoundUri,
                AudioAttributes.Builder().build()
            )
            notificationManager.createNotificationChannel(channel)
        }

        // A fixed ID replaces any earlier notification from this service rather than stacking
        // them.
        notificationManager.notify(0 /* ID of notification */, builder.build())
    }

    fun playNotificationSound() {
        try {
            // Failures are only printed, so a missing or unplayable sound doesn't stop the
            // notification from being posted.
            val soundUri = Uri.parse(
                "android.resource://"
                        + packageName + "/raw/" + "mysound"
            )
            val r = RingtoneManager.getRingtone(this, soundUri)
            r.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {

        private val TAG = "MyFirebaseMsgService"
    }
}
