package com.proj.eden.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.proj.eden.service.reminder.CloudReminderNotifService;

/**
 * Handles broadcasts from a notification action. When the action code is 100, it starts
 * CloudReminderNotifService with the device and pin ids, shows a toast, and dismisses notification
 * id 0. Any other code, including a missing extra that defaults to -1, is ignored.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         * Check if intent comes from the app
         */
        int KeyIntentAction = intent.getIntExtra("keyintentaction", -1);

        if (KeyIntentAction == 100) {

            String id = intent.getStringExtra("deviceid");
            String id2 = intent.getStringExtra("pinid");

            Log.d("handled", "notification");

            Intent serviceIntent = new Intent
                    (context, CloudReminderNotifService.class);
            // The extras are renamed from "deviceid"/"pinid" to "deviceId"/"pinId", the camel-case
            // keys passed to the service.
            serviceIntent.putExtra("deviceId", id);
            serviceIntent.putExtra("pinId", id2);
            context.startService(serviceIntent);
            Log.d("deviceid+pinid",id +","+ id2);



                    Toast.makeText(context, "You Clicked Service", Toast.LENGTH_LONG).show();

                    /**
                     * Now close the notification
                     */
                    NotificationManager manager;
                    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Only the notification posted with id 0 is cleared, whatever notification
                    // sent the broadcast.
                    manager.cancel(0);
        }
    }
}
