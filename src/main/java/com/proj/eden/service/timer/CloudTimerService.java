/*
 * Background worker that sends a timer-create request to the cloud. It reads the device, pin,
 * timer value, timer state and home id from the intent and passes all five to
 * LambdaTimerUtility.TimerCreateEvent with a cached Cognito credentials provider.
 */
package com.proj.eden.service.timer;

import android.app.IntentService;
import android.content.Intent;

public class CloudTimerService extends IntentService {

    public CloudTimerService() {
        super(CloudTimerService.class.getName());
    }

    public CloudTimerService(String name) {
        super(CloudTimerService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String deviceID = intent.getStringExtra("deviceid");
        String pinID = intent.getStringExtra("pinid");
        String timer = intent.getStringExtra("timer");
        String timer_state = intent.getStringExtra("timer_state");
        String HOME_ID_STR = intent.getStringExtra("homeid");

        LambdaTimerUtility lambda = new LambdaTimerUtility(this);

        // The arguments are passed as raw strings; absent extras arrive here as null.
        lambda.TimerCreateEvent(lambda.getCognitoCachingCredentialsProvider(), deviceID,pinID,timer,timer_state,HOME_ID_STR);

    }
}
