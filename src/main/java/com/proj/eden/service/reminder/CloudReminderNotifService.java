/*
 * Asks a remote service for the notification data of one device pin. onHandleIntent reads the
 * "deviceId" and "pinId" extras and creates a LambdaUtilityReminder. It then gets that utility's
 * Cognito caching credentials provider and passes the provider and both ids to
 * ReminderNotificationData, all on the IntentService worker thread.
 */
package com.proj.eden.service.reminder;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudReminderNotifService extends IntentService {
    public CloudReminderNotifService() {
        super(CloudReminderNotifService.class.getName());
    }



    public CloudReminderNotifService(String name) {
        super(CloudReminderNotifService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //unpacking the intent extras
        String deviceid=intent.getStringExtra("deviceId");
        String pin=intent.getStringExtra("pinId");
        LambdaUtilityReminder lambdaUtility=new LambdaUtilityReminder(this);
        CognitoCachingCredentialsProvider credentialsProvider=lambdaUtility.getCognitoCachingCredentialsProvider();
        lambdaUtility.ReminderNotificationData(credentialsProvider,deviceid,pin);
    }
}
