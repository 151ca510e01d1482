/*
 * On start-up this screen checks Google Play Services, then checks the network. With both
 * available, it plays a bundled video, fades in the logo and signs in to Firebase anonymously;
 * LoginActivity opens 4000 ms after that sign-in succeeds. With no network, a dialog offers either
 * Retry, which runs the same check again, or Offline, which opens LoginActivity in offline mode.
 * For a logged-in user, it may also start AwsServiceClass and attach a Firebase listener that can
 * clear the stored login flag. The prefs, login, retry_check and splash_state fields tie onCreate,
 * the dialog buttons and the delayed check in onStop together.
 */
package com.proj.eden;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.proj.eden.helper.SharedPrefs;
import com.proj.eden.login.LoginActivity;
import com.proj.eden.service.AwsServiceClass;
import com.proj.eden.util.AppUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Entry screen: plays a splash video, signs in to Firebase anonymously, then opens LoginActivity
 * after a fixed delay. Back, the cancel button of the update dialog, a missing Play Services
 * install and the onStop check all end the whole process with System.exit.
 */
public class Splash extends Activity implements Animation.AnimationListener {
//Animation
Animation animFadein;

/**
 * img is the logo that StartAnimations fades in. backimg is shown once Play Services passes and
 * hidden again when setVideoview starts the video.
 */
ImageView img,backimg;

SharedPrefs prefs;
/**
 * Read once from prefs.gettype() in onCreate. It gates the version-flag check, the service start
 * and the PassChangeListener registration; PassChangeListener writes false back to the same
 * preference.
 */
Boolean login;

/**
 * Only read in this class, by the delayed check in onStop; while it is false, that check is
 * allowed to end the process.
 */
public static Boolean splash_state = false;
/**
 * Set true by Retry and false by Offline in the no-network dialog; onStop's delayed exit only runs
 * while it is false.
 */
Boolean retry_check = false;
Uri uri;
VideoView videoview;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    setContentView(R.layout.activity_splash);
    img = findViewById(R.id.logo);
    backimg = findViewById(R.id.backimg);

    prefs = new SharedPrefs(getApplicationContext());
    login = prefs.gettype();
    Log.d("loginstatesplash",login.toString());


    // Starts true, so a user who is not logged in skips the stored-flag check; the value is only
    // logged afterwards.
    Boolean latest_build;

    latest_build = true;

    // For a logged-in user with a stored false flag, the flag is cleared when the stored latest
    // version equals the literal: getlatest() returning "1.0.18" writes putvar(true), and any
    // other string leaves it false.
    if(login == true){
        latest_build = prefs.getvar();
        Log.d("lat build",latest_build.toString());
        if(latest_build == false){
            String y =  prefs.getlatest();
            Log.d("version","1.0.18"+":"+y);

            if ("1.0.18".contentEquals(y)){
                prefs.putvar(true);
                latest_build = true;
            }
        }
    }

    // Only SUCCESS counts as available; any other result shows a toast and ends the process.
    if((GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)) == ConnectionResult.SUCCESS) {

        img.setVisibility(View.INVISIBLE);
        backimg.setVisibility(View.VISIBLE);

        Log.d("latest build",latest_build.toString());
        Boolean val = false;
        // This check picks the path: connected goes to setVideoview, not connected goes to the
        // Retry/Offline dialog.
        Boolean internet_check = AppUtil.Companion.isNetworkConnected(this);
        Log.d("internet_check_splash",internet_check.toString());

        if(internet_check){
            setVideoview();
        }else{
            Log.d("Error in -->","Logged in");
            //show INTERNET ERROR
            InternetConnectionerror();
        }
    }
    else
    {
        Log.d("services not available","google services");
        Toast.makeText(this, "Update Google Play Services", Toast.LENGTH_SHORT).show();

        // finishAffinity closes this task's activities and System.exit then kills the process, so
        // nothing after this runs.
        finishAffinity();
        System.exit(0);
    }
}

public void setVideoview() {


    // Hides the background image shown by onCreate; it is also reached from the Retry button.
    backimg.setVisibility(View.INVISIBLE);

    Boolean datacheck = RealmController.getInstance().checkempty();
    // The service starts only when the user is logged in and RealmController.checkempty() returns
    // false.
    if((login == true) && (datacheck == false)) {
        Log.d("service executedsplash", "yasss-->");
        startService(new Intent(this, AwsServiceClass.class));
    }

    videoview = (VideoView) findViewById(R.id.videoView);
    if(Build.VERSION.SDK_INT <= 22){
        Log.d("executed","check");
        uri = Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.splash22);
    }
    else{
        uri = Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.splash);
    }
    videoview.setVideoURI(uri);
    videoview.seekTo(0);

    // Keeps the video surface below the window with a transparent pixel format, matching the
    // translucent window format set in onCreate.
    videoview.setZOrderOnTop(false);
    videoview.getHolder().setFormat(PixelFormat.TRANSPARENT);

    // On API 26 and above, AUDIOFOCUS_NONE lets the video play without requesting audio focus.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        videoview.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
    }

    // With no media controller, the user gets no playback controls.
    videoview.setMediaController(null);
    videoview.start();

    StartAnimations();


    //Firebase Authentication
    try {
        // Sign-in completes asynchronously. Passing the activity scopes the listener, so the Tasks
        // library drops it if the activity stops before completion.
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("logged in-->", "sucessful");

                            if (login == true) {
                                String topic = prefs.getUniqueIdentifier();
                                Log.d("inside auth-->",login.toString());

                                // Watches the "pass" child under the node named by
                                // getUniqueIdentifier(); the listener is never removed here, so it
                                // outlives this screen.
                                FirebaseDatabase.getInstance().getReference(topic).child("pass").addChildEventListener(new PassChangeListener(prefs));
                            }
                            // The Handler binds to the main looper because the completion callback
                            // runs there. LoginActivity opens 4000 ms after sign-in succeeds,
                            // whatever the length of the video.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Intent i = new Intent(Splash.this, LoginActivity.class);
                                    startActivity(i);

                                    //Code for In and Out sliding animation
                                    overridePendingTransition(R.anim.open_next, R.anim.close_next);
                                    finish();
                                }
                            }, 4000);
                        } else {
                            // On failure the user stays on the splash with a toast; nothing
                            // retries the sign-in.
                            Log.d("Logging in->", "failed");
                            Toast.makeText(Splash.this, "Please Restart the App", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    catch (Exception e)
    {
        Toast.makeText(this, "Please Restart the App", Toast.LENGTH_SHORT).show();
        e.printStackTrace();
    }
}

/**
 * Shows a dialog that outside taps can't dismiss. Retry dismisses it and checks the network again,
 * then either starts the video or opens a fresh dialog through this same method; Offline switches
 * on offline mode and opens LoginActivity.
 */
public void InternetConnectionerror(){
    //AlertDialog
    AlertDialog alert;
    LayoutInflater inflater = getLayoutInflater();
    AlertDialog.Builder builder =

            new AlertDialog.Builder(Splash.this, R.style.dialogStyle).setView(inflater.inflate(R.layout.dialog_connect, null));
    alert = builder.create();
    alert.show();
    alert.setCanceledOnTouchOutside(false);

    // The dialog's views exist only after show(), so these lookups must come after it.
    MaterialButton cancel  =alert.findViewById(R.id.dialog_offline);
    MaterialButton update = alert.findViewById(R.id.dialog_retry);



    update.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alert.dismiss();
            // Set before the recheck so that, from now on, onStop's delayed exit is skipped
            // whichever branch follows.
            retry_check = true;
            Toast.makeText(Splash.this, "Please Wait..", Toast.LENGTH_SHORT).show();
            try {
                    Boolean internet_check = AppUtil.Companion.isNetworkConnected(Splash.this);
                    if(internet_check){
                        alert.dismiss();
                        setVideoview();
                    }else{
                        alert.dismiss();
                        //show INTERNET ERROR
                        InternetConnectionerror();
                    }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            alert.dismiss();
            retry_check = false;

            Toast.makeText(Splash.this, "Starting Offline Mode..", Toast.LENGTH_SHORT).show();
            // Offline mode is switched on before LoginActivity starts.
            App.Companion.setOffline_mode(true);
            Intent i = new Intent(Splash.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    });
}

/**
 * Update opens the Play Store listing through a market: URI and falls back to the web URL when no
 * app handles market:; Cancel ends the process.
 */
public void UpdateError(){
    //AlertDialog
    AlertDialog alert;
    LayoutInflater inflater = getLayoutInflater();
    AlertDialog.Builder builder =

            new AlertDialog.Builder(Splash.this, R.style.dialogStyle).setView(inflater.inflate(R.layout.dialog_update, null));
    alert = builder.create();
    alert.show();

    MaterialButton cancel  =alert.findViewById(R.id.dialog_cancell);
    MaterialButton update = alert.findViewById(R.id.dialog_update);



    update.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            alert.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.proj.eden")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.proj.eden")));
            }
        }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            finishAffinity();
            System.exit(0);
        }
    });
}

/**
 * Connects by TCP to the given address on port 53 with a 1500 ms timeout, off the main thread; a
 * connection returns true and any IOException returns false.
 */
private static class internet_check extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Socket sock = new Socket();
            SocketAddress socketAddress = new InetSocketAddress("8.8.8.8", 53);
            sock.connect(socketAddress, 1500);
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}




/**
 * Stays on the passcode for as long as the process lives, holding the application-context
 * prefs and not the splash, which finishes 4 s after sign-in.
 */
private static class PassChangeListener implements ChildEventListener {
    private final SharedPrefs prefs;

    PassChangeListener(SharedPrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

    }

    @Override
    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        // Any change to an existing child under "pass" stores false through puttype, which
        // onCreate reads as login on the next start.
        if (dataSnapshot.exists()) {
            Log.d("onstart passcode-->", "changed");
            prefs.puttype(false);
            Log.d("last passcode-->", "yasss");
        }
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}

@Override
protected void onDestroy() {
    super.onDestroy();
}

/**
 * The logo is made visible before fade_in starts, so the animation, not the visibility, controls
 * its appearance.
 */
public void StartAnimations() {
    animFadein = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);
    img.setVisibility(View.VISIBLE);
    img.startAnimation(animFadein);
}

@Override
public void onAnimationStart(Animation animation) {
}

@Override
public void onAnimationEnd(Animation animation) {
}

@Override
public void onAnimationRepeat(Animation animation) {

}

/**
 * Back ends the whole process instead of returning to an earlier screen.
 */
@Override
public void onBackPressed() {
    finishAffinity();
    System.exit(0);
}

@Override
public void onStop() {
    // Runs 2000 ms after each stop, including the stop that follows opening LoginActivity. If
    // splash_state and retry_check are both still false at that point, it stops AwsServiceClass
    // and ends the process; for example, pressing Home during the video exits the app 2 s later.
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            if(Splash.splash_state.equals(false)) {
                try {
                    if(retry_check.equals(false)) {
                        Intent intent = new Intent(Splash.this, AwsServiceClass.class);
                        stopService(intent);
                        Log.d("SplashAct Stop -->", "Executed");
                        retry_check = false;
                        finishAffinity();
                        System.exit(0);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }, 2000);
    super.onStop();
}
}
