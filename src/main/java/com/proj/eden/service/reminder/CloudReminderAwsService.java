/*
 * Registers a reminder with a remote service. onHandleIntent unpacks nine string extras: device,
 * pin, home, device and room names, phone and Firebase ids, event type and time. It builds a
 * LambdaUtilityReminder, takes its Cognito credentials provider and hands the provider and all
 * nine values to ReminderEvent in that order.
 */
package com.proj.eden.service.reminder;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudReminderAwsService extends IntentService {

    public CloudReminderAwsService() {
        super(CloudReminderAwsService.class.getName());
    }



    public CloudReminderAwsService(String name) {
        super(CloudReminderAwsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //unpacking the intent extras
        String deviceid=intent.getStringExtra("deviceId");
        String pin=intent.getStringExtra("pinId");
        String home_id=intent.getStringExtra("Homeid");
        String devicename=intent.getStringExtra("devicename");
        String roomname=intent.getStringExtra("roomname");
        String phoneid=intent.getStringExtra("phoneid");
        String firebase=intent.getStringExtra("firebaseid");
        String eventname=intent.getStringExtra("eventtype");
        String timestamp=intent.getStringExtra("time");
        LambdaUtilityReminder lambdaUtility=new LambdaUtilityReminder(this);
        CognitoCachingCredentialsProvider credentialsProvider=lambdaUtility.getCognitoCachingCredentialsProvider();
        // Argument order matters because every value is a String, so swapping two of them here
        // would still compile but would send the wrong fields.
        lambdaUtility.ReminderEvent(credentialsProvider,deviceid,pin,home_id,devicename,roomname,phoneid,firebase,eventname,timestamp);
    }
}
