/*
 * Handles each intent on the IntentService worker thread. It takes the "emailId" extra and passes
 * it, together with the credentials provider from a LambdaEmailUtility, to that utility's
 * EmailEvent call. The extra is passed on unchecked, so a missing one arrives as null.
 */
package com.proj.eden.service.email;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudAwsEmailService extends IntentService {

    public CloudAwsEmailService(){
        super(CloudAwsEmailService.class.getName());
    }

    public CloudAwsEmailService(String name){
        super(CloudAwsEmailService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String email_id = intent.getStringExtra("emailId");

        LambdaEmailUtility lambdaEmailUtility = new LambdaEmailUtility(CloudAwsEmailService.this);
        CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider = lambdaEmailUtility.getCognitoCachingCredentialsProvider();
        lambdaEmailUtility.EmailEvent(cognitoCachingCredentialsProvider, email_id);


    }
}
