/*
 * Sends an alert event to the cloud: takes seven string extras from the intent, builds Cognito
 * credentials through LambdaUtility, and hands both to AlertEvent, all on the IntentService worker
 * thread.
 */
package com.proj.eden.service.alert;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudAwsService extends IntentService {

    public CloudAwsService(){
        super(CloudAwsService.class.getName());
    }

    public CloudAwsService(String name) {
        // The name argument is not used; the thread name is always this class's name.
        super(CloudAwsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String devicename = intent.getStringExtra("deviceId");
        String pin = intent.getStringExtra("pinId");
        // Extra keys are case-sensitive: this reads "Homeid", while CloudAwsDeleteService reads
        // "homeid".
        String homeid = intent.getStringExtra("Homeid");
        String devicetype = intent.getStringExtra("devicename");
        String pinName = intent.getStringExtra("roomname");
        String Phonenum = intent.getStringExtra("phoneid");

        // The "firebaseid" extra becomes the alert id.
        String alertID = intent.getStringExtra("firebaseid");
        LambdaUtility lambdaUtil = new LambdaUtility(this);

        CognitoCachingCredentialsProvider cred = lambdaUtil.getCognitoCachingCredentialsProvider();
        lambdaUtil.AlertEvent(cred, devicename, pin, homeid, devicetype, pinName, Phonenum, alertID);

    }
}
