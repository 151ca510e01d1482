/*
 * Handles each intent on the IntentService worker thread. It reads the "input" extra only to log
 * it, then builds a LambdaCertificateUtility with this service as context and has it create a
 * certificate using the Cognito credentials provider that the same utility supplies.
 */
package com.proj.eden.service.createcertificate;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CreateCertificateService extends IntentService {
    public CreateCertificateService(){
        super(CreateCertificateService.class.getName());
    }

    /**
     * The name argument is ignored, and the worker thread is named after the class either way.
     */
    public CreateCertificateService(String name){
        super(CreateCertificateService.class.getName());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String data = intent.getStringExtra("input");
        Log.e("certificate", "onHandleIntent: " + data);
        LambdaCertificateUtility lambdaCertificateUtility = new LambdaCertificateUtility(CreateCertificateService.this);
        CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider = lambdaCertificateUtility.getCognitoCachingCredentialsProvider();
        lambdaCertificateUtility.createCertificate(cognitoCachingCredentialsProvider);
    }
}
