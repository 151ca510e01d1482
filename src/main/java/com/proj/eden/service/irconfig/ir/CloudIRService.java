/*
 * Sends an IR button press to a remote call on the IntentService worker thread. onHandleIntent
 * unpacks the key, button and device id extras and logs key and button together at error level. It
 * then gets Cognito credentials from a fresh RemoteLambdaUtility and passes them, along with the
 * three values, to RemoteEvent.
 */
package com.proj.eden.service.irconfig.ir;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudIRService extends IntentService {
    public CloudIRService() {
        super(CloudIRService.class.getName());
    }



        public CloudIRService(String name) {
        super(CloudIRService.class.getName());
    }

        @Override
        protected void onHandleIntent(Intent intent) {

            //unpacking the intent extras
            String key=intent.getStringExtra("key");
            String button=intent.getStringExtra("button");
            String deviceid=intent.getStringExtra("deviceid");
            Log.e("datainservice",key+button);

            RemoteLambdaUtility lambdaUtility=new RemoteLambdaUtility(this);
            CognitoCachingCredentialsProvider credentialsProvider=lambdaUtility.getCognitoCachingCredentialsProvider();
            lambdaUtility.RemoteEvent(credentialsProvider,key,button,deviceid);
    }
}
