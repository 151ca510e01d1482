/*
 * Passes the home id from the intent and the passcode stored in SharedPrefs to
 * LambdaAlexaUtility.AlexaEvent, with Cognito credentials, on the IntentService worker thread. A
 * passcode shorter than six characters is not sent; a short toast is shown on the main thread
 * instead.
 */
package com.proj.eden.service.alexa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.proj.eden.helper.SharedPrefs;

public class CloudAlexaService extends IntentService {

    public CloudAlexaService(){
        super(CloudAlexaService.class.getName());
    }

    public CloudAlexaService(String name) {
        super(CloudAlexaService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String homeid = intent.getStringExtra("Homeid");

        // The passcode comes from SharedPrefs, not from the intent, so it must be saved before
        // this service starts.
        String passCode = new SharedPrefs(this).getpasscode();

        // Credentials are fetched before the length check, so they are built even when nothing is
        // sent.
        LambdaAlexaUtility lambdaAlexaUtil = new LambdaAlexaUtility(this);
        CognitoCachingCredentialsProvider cred = lambdaAlexaUtil.getCognitoCachingCredentialsProvider();

        // More than 5 means at least 6 characters: "abcdef" is sent, while "abcde" gets the toast.
        if(passCode.length()>5)
        {
            lambdaAlexaUtil.AlexaEvent(cred, homeid, passCode);
        }
        else
        {
            // onHandleIntent runs on a worker thread without a Looper, so the toast is posted to the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CloudAlexaService.this, "Password length is too short", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
