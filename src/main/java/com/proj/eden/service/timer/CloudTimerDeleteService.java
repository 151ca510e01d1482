/*
 * Background worker that sends a timer-delete request to the cloud. It reads the device, pin and
 * home ids from the launching intent and passes them to LambdaTimerUtility.TimerDeleteEvent with a
 * cached Cognito credentials provider.
 */
package com.proj.eden.service.timer;

import android.app.IntentService;
import android.content.Intent;

public class CloudTimerDeleteService extends IntentService {

    public CloudTimerDeleteService() {
        super(CloudTimerDeleteService.class.getName());
    }

    public CloudTimerDeleteService(String name) {
        super(CloudTimerDeleteService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String deviceID = intent.getStringExtra("deviceid");
        String pinID = intent.getStringExtra("pinid");
        String HOME_ID_STR = intent.getStringExtra("homeid");

        LambdaTimerUtility lambda = new LambdaTimerUtility(this);

        // IntentService runs this on its worker thread, so a blocking call here does not stall the
        // UI.
        lambda.TimerDeleteEvent(lambda.getCognitoCachingCredentialsProvider(), deviceID,pinID,HOME_ID_STR);

    }
}
