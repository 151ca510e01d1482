/*
 * Sends one step of an IR configuration flow to IRConfigLambdaUtility from the IntentService
 * worker thread. The "step" extra picks both the extras that are read and the utility method that
 * runs: "1" uses type, "2" uses name, "3" uses key, device_id, type and button, and "tested" uses
 * brand_name, type and key. Any other step value still builds the utility and its credentials
 * provider but calls none of its methods.
 */
package com.proj.eden.service.irconfig;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudIRConfigService extends IntentService {

    public CloudIRConfigService(){
        super(CloudIRConfigService.class.getName());
    }

    public CloudIRConfigService(String name){
        super(CloudIRConfigService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing step extra is null, and contentEquals on it throws before any utility is
        // built.
        String step = intent.getStringExtra("step");
        // Extras that a step does not read stay empty strings rather than null.
        String type = "";
        String name = "";
        String key = "";
        String deviceID = "";
        String button = "";
        String brandName = "";

        if (step.contentEquals("1")) {

            type = intent.getStringExtra("type");


        } else if (step.contentEquals("2")) {

            name = intent.getStringExtra("name");

        } else if (step.contentEquals("3")) {

            key = intent.getStringExtra("key");

            deviceID = intent.getStringExtra("device_id");

            type = intent.getStringExtra("type");

            button = intent.getStringExtra("button");


        } else if (step.contentEquals("tested")) {

            brandName = intent.getStringExtra("brand_name");

            type = intent.getStringExtra("type");

            key = intent.getStringExtra("key");

        }

        Log.e("datainservice", step + type);

        IRConfigLambdaUtility irConfigLambdaUtility = new IRConfigLambdaUtility(CloudIRConfigService.this);
        CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider = irConfigLambdaUtility.getCognitoCachingCredentialsProvider();

        if (step.contentEquals("1")) {

            irConfigLambdaUtility.IRConfigStep1(cognitoCachingCredentialsProvider, step, type);

        } else if (step.contentEquals("2")) {

            irConfigLambdaUtility.IRConfigStep2(cognitoCachingCredentialsProvider, step, name);

        } else if (step.contentEquals("3")) {

            irConfigLambdaUtility.IRConfigStep3(cognitoCachingCredentialsProvider, step, key, deviceID, type, button);

        } else if (step.contentEquals("tested")) {

            // Unlike the numbered steps, this call does not receive the step string, and key comes
            // before type.
            irConfigLambdaUtility.IRConfigStepTested(cognitoCachingCredentialsProvider, key, type, brandName);

        }

    }
}
