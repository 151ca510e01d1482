/*
 * Turns a schedule described in intent extras into a single remote scheduled-event creation call.
 * onHandleIntent first unpacks the extras into locals: one or two dates or a days-of-week list, a
 * start time and state, and optionally an end time and state. It then chooses one of six
 * LambdaFunctionUtility create methods from three facts: whether an end time exists, whether the
 * schedule runs once, and, for one-off schedules, the day flags in SettingsActivity.Companion.
 * Those flags are checked in the same order while unpacking and while dispatching, so the dates
 * gathered match the method chosen.
 */
package com.proj.eden.service.schedule;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.proj.eden.SettingsActivity;

import java.util.ArrayList;

public class CloudWatchEventCreationService extends IntentService {
    public CloudWatchEventCreationService() {
        super(CloudWatchEventCreationService.class.getName());
    }



    public CloudWatchEventCreationService(String name) {
        super(CloudWatchEventCreationService.class.getName());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("awstesting","inside the service");
        //days of week intializing
        ArrayList<String> dow= new ArrayList<String>();
        //date initialize
        String OneDayDate="";
        // Both dates start as empty strings, so the date log lines below still print a value when
        // only one date, or no date, is read.
        String TwoDayDate="";
        String homeID=intent.getStringExtra("home_id");

        //intializing the deviceId
        String deviceID=intent.getStringExtra("deviceId");
        //intializing once_state string
        String once_state= intent.getStringExtra("once_state");
        //initializing pinID string
        String pinID=intent.getStringExtra("pinId");
        //checking the once_state string
        if(once_state.contentEquals("true"))
        {

            // This branch runs only when once_state is exactly "true", so that extra must always
            // be sent. Two-day mode takes priority: with two_day true, both dates are read
            // whatever one_day holds.
            if(SettingsActivity.Companion.getTwo_day()) {
                OneDayDate = intent.getStringExtra("one_date");
                TwoDayDate = intent.getStringExtra("two_date");
            }
            else if(!SettingsActivity.Companion.getOne_day().contentEquals("no")) {
                // One-day mode reads only the first date. If two_day is false and one_day is "no",
                // both dates stay empty and no branch below creates an event.
                OneDayDate = intent.getStringExtra("one_date");

            }
            Log.d("one date in create",OneDayDate);
            Log.d("two date in create",TwoDayDate);
        }
        //if once is false then get the days of week form the intent
        else{
            //intializing days of week array
            dow= intent.getStringArrayListExtra("dow");
        }
        // For one-off schedules dow is still the empty list, and for repeating ones it may be null
        // if the sender left out "dow".
        Log.d("dow :",":"+dow);
        //initializing the hour value
        int hourValue = intent.getIntExtra("start_hour", 12);
        //initializing the minute value
        int minValue = intent.getIntExtra("start_min", 0);
        // When "start_hour" and "start_min" are absent, the start time defaults to hour 12, minute
        // 0.
        Log.d("time ","value:"+hourValue+minValue);
        //initializing the start state
        String state= intent.getStringExtra("start_state");
        //intializing the end check
        Boolean end_check = intent.getBooleanExtra("end_check", false);
        Log.d("state + check :","value:"+state +" "+end_check);
        //intilaizing the end hour and minute
        int end_hour=0;
        // The end fields keep 0, 0 and empty text unless end_check is true, and the single-event
        // methods below never receive them.
        int end_min=0;
        //intializing the end state string
        String end_state="";
        //conditional setting for end time
        if(end_check==true){
             // The end time falls back to the same 12:00 default as the start when its extras are
             // missing.
             end_hour = intent.getIntExtra("end_hour", 12);
             end_min = intent.getIntExtra("end_min", 0);
            Log.d("end_time ","value:"+end_hour+end_min);
             end_state= intent.getStringExtra("end_state");
            Log.d("end_state:",":"+end_state);
        }


        Context context=getApplicationContext();

        //creation of cloudwatch util object
        LambdaFunctionUtility objCloudWatch= new LambdaFunctionUtility(context);
        // The provider comes from the same utility object that later makes the call, and it is
        // passed back into whichever create method runs.
        CognitoCachingCredentialsProvider credentialsProvider= objCloudWatch.getCognitoCachingCredentialsProvider();


        //create event function cases
        if(end_check) {

            // The Double variants carry both a start and an end action. The All variants take two
            // dates, the Today variants one date, and the plain variant takes the days-of-week
            // list.
            Log.d("check executed", end_check.toString());
            //conditional tree to check the once state
            if (once_state.contentEquals("true")) {
                // These are the same settings checks as during unpacking, so the dates read above
                // fit the variant chosen here. If neither flag selects a mode, nothing is created.
                if(SettingsActivity.Companion.getTwo_day()) {
                    objCloudWatch.createDoubleEventAll(credentialsProvider, deviceID,
                            pinID, state, hourValue, minValue, end_state, end_hour, end_min, OneDayDate, TwoDayDate, once_state,
                            homeID);
                }
                else if(!SettingsActivity.Companion.getOne_day().contentEquals("no")) {
                    objCloudWatch.createDoubleEventToday(credentialsProvider, deviceID,
                            pinID, state, hourValue, minValue, end_state, end_hour, end_min, OneDayDate, once_state,
                            homeID);
                }
            } else {
                Log.d("must be double executed", "called");
                // This is a repeating schedule with an end: dow carries the days, and once_state
                // passes through as whatever non-"true" text was sent.
                objCloudWatch.createDoubleEvent(credentialsProvider, deviceID,
                        pinID, state, hourValue, minValue, end_state, end_hour, end_min, dow, once_state,
                        homeID);
            }
        }
        else{
            // Without an end time, the same once-and-settings tree picks among the three
            // single-event variants.
            if (once_state.contentEquals("true")) {
                if(SettingsActivity.Companion.getTwo_day()) {
                    objCloudWatch.createEventAll(credentialsProvider, deviceID,
                            pinID, state, hourValue, minValue, OneDayDate, TwoDayDate, once_state,
                            homeID);
                }
                else if(!SettingsActivity.Companion.getOne_day().contentEquals("no")) {
                    objCloudWatch.createEventToday(credentialsProvider, deviceID,
                            pinID, state, hourValue, minValue, OneDayDate, once_state,
                            homeID);
                }
            } else {
                Log.d("must be single executed", "called");
                objCloudWatch.createEvent(credentialsProvider, deviceID,
                        pinID, state, hourValue, minValue, dow, once_state,
                        homeID);
            }
        }
    }
}
