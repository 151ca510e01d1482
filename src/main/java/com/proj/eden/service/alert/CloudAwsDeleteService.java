/*
 * Deletes an alert in the cloud: reads four string extras from the intent, gets Cognito
 * credentials from LambdaUtility, and passes everything to DeleteAlertEvent on the IntentService
 * worker thread.
 */
package com.proj.eden.service.alert;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudAwsDeleteService extends IntentService {

    public CloudAwsDeleteService(){
        // The worker thread is named after CloudAwsService, not this class.
        super(CloudAwsService.class.getName());
    }

    /**
     * The name argument is ignored.
     */
    public CloudAwsDeleteService(String name) {
        super(CloudAwsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The "deviceId" extra is passed on as the alert id.
        String alertId  = intent.getStringExtra("deviceId");
        String pinId    = intent.getStringExtra("pinId");
        String homeid   = intent.getStringExtra("homeid");
        String imei     = intent.getStringExtra("imei");


        LambdaUtility lambdaUtil = new LambdaUtility(this);
        CognitoCachingCredentialsProvider cred = lambdaUtil.getCognitoCachingCredentialsProvider();

        lambdaUtil.DeleteAlertEvent(cred, alertId, pinId, homeid, imei);

    }
}
