/*
 * Forwards a favourite-channel request to a remote call away from the main thread. onHandleIntent
 * reads the key, brand, channel and device id extras and builds a RemoteLambdaUtility. It then
 * takes that utility's Cognito caching credentials provider and passes it to RemoteFavouriteEvent
 * together with the four values. As an IntentService, it handles queued intents one at a time on a
 * worker thread.
 */
package com.proj.eden.service.irconfig.ir;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudIRFavouriteService extends IntentService {
    public CloudIRFavouriteService() {
        super(CloudIRFavouriteService.class.getName());
    }



    public CloudIRFavouriteService(String name) {
        super(CloudIRFavouriteService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //unpacking the intent extras
        String key=intent.getStringExtra("key");
        String brand=intent.getStringExtra("brand");
        String channel=intent.getStringExtra("channel");
        String deviceid=intent.getStringExtra("deviceid");
        RemoteLambdaUtility lambdaUtility=new RemoteLambdaUtility(this);
        CognitoCachingCredentialsProvider credentialsProvider=lambdaUtility.getCognitoCachingCredentialsProvider();
        lambdaUtility.RemoteFavouriteEvent(credentialsProvider,key,brand,channel,deviceid);
    }
}
