/*
 * Background worker that passes the intent's single "input" string to
 * LambdaTrackUtility.TrackEvent together with a cached Cognito credentials provider.
 */
package com.proj.eden.service.track;

import android.app.IntentService;
import android.content.Intent;

public class CloudTrackService extends IntentService {

    public CloudTrackService() {
        super(CloudTrackService.class.getName());
    }

    public CloudTrackService(String name) {
        super(CloudTrackService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String input = intent.getStringExtra("input");
        LambdaTrackUtility lambda = new LambdaTrackUtility(this);
        lambda.TrackEvent(lambda.getCognitoCachingCredentialsProvider(), input);

    }
}
