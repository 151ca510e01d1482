/*
 * Deletes the remote scheduled events of one schedule. onHandleIntent reads the start rule name,
 * date schedule, home id and schedule name, then gets Cognito credentials from a new
 * LambdaFunctionUtility. It calls deleteDoubleEvent when the "end_check" extra is "true" and
 * deleteEvent otherwise.
 */
package com.proj.eden.service.schedule;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class CloudWatchEventDeletionService extends IntentService {
    public CloudWatchEventDeletionService() {
        super(CloudWatchEventDeletionService.class.getName());
    }



    public CloudWatchEventDeletionService(String name) {
        super(CloudWatchEventDeletionService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String start_name="";
        String end_name="";

        // Here end_check arrives as a String extra, unlike the boolean extra of the same name read
        // at creation. It must be present, because contentEquals is called on it.
        String end_check= intent.getStringExtra("end_check");
        String date_schedule= intent.getStringExtra("date_schedule");
        String home_id= intent.getStringExtra("home_id");
        String schedule_name=intent.getStringExtra("schedule_name");
        start_name=intent.getStringExtra("start_name");
        Log.d("start_name",start_name);
        LambdaFunctionUtility objCloudWatch= new LambdaFunctionUtility(this);
        CognitoCachingCredentialsProvider credentialsProvider= objCloudWatch.getCognitoCachingCredentialsProvider();
        if(end_check.contentEquals("true")){
            // The end rule name is read only for schedules that have an end, since only those have
            // a second event to delete.
            end_name=intent.getStringExtra("end_name");
            Log.d("end_name",end_name);
            objCloudWatch.deleteDoubleEvent(credentialsProvider,start_name,end_name,date_schedule,home_id,schedule_name);
        }
        else{
            objCloudWatch.deleteEvent(credentialsProvider,start_name,date_schedule,home_id,schedule_name);
        }
    }
}
