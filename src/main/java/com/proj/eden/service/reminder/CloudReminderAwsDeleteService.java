/*
 * Removes a stored reminder through a remote call. onHandleIntent reads the device id, pin, home
 * id and event type, plus the value stored under the "imei" key, which travels as the timestamp
 * argument. A new LambdaUtilityReminder supplies the Cognito credentials provider, and
 * DeleteReminderEvent receives it with those values.
 */
package com.proj.eden.service.reminder;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.proj.eden.service.alert.CloudAwsService;

public class CloudReminderAwsDeleteService extends IntentService {

    public CloudReminderAwsDeleteService() {
        super(CloudAwsService.class.getName());
    }



    public CloudReminderAwsDeleteService(String name) {
        super(CloudAwsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //unpacking the intent extras
        String deviceid=intent.getStringExtra("deviceId");
        String pin=intent.getStringExtra("pinId");
        // Extra keys are case-sensitive: this service reads "homeid" in lower case, while the
        // reminder creation service reads "Homeid".
        String home_id=intent.getStringExtra("homeid");
        String eventtype=intent.getStringExtra("eventtype");
        String timestamp=intent.getStringExtra("imei");
        LambdaUtilityReminder lambdaUtility=new LambdaUtilityReminder(this);
        CognitoCachingCredentialsProvider credentialsProvider=lambdaUtility.getCognitoCachingCredentialsProvider();
        lambdaUtility.DeleteReminderEvent(credentialsProvider,deviceid,pin,home_id,timestamp,eventtype);
    }
}
