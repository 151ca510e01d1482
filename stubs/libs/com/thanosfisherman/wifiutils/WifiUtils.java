/*
 * Stand-in for WifiUtils: a thin helper over Android's WifiManager. enableWifi() switches Wi-Fi
 * on; scanWifi(listener).start() asks WifiManager for a scan and hands the results to the
 * listener on the main thread once the system reports them (SCAN_RESULTS_AVAILABLE_ACTION). When
 * the system refuses the scan (e.g. throttled) the last known results are handed over at once;
 * when no report comes within SCAN_TIMEOUT_MS, the last known results are handed over then.
 * Results the app may not read (no location permission) come as an empty list.
 */
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

import java.util.ArrayList;
import java.util.List;

public final class WifiUtils {

    private static final String TAG = "WifiUtils";
    static final long SCAN_TIMEOUT_MS = 10_000;

    private final Context context;
    private final WifiManager wifiManager;
    private ScanResultsListener scanResultsListener;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /** Switches Wi-Fi on if it is off. */
    public void enableWifi() {
        if (wifiManager == null) {
            Log.e(TAG, "no WifiManager");
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            boolean ok = wifiManager.setWifiEnabled(true);
            Log.d(TAG, "setWifiEnabled(true): " + ok);
        }
    }

    /** Sets who receives the results of the scan started by {@link #start()}. */
    public WifiUtils scanWifi(ScanResultsListener listener) {
        this.scanResultsListener = listener;
        return this;
    }

    /** Starts the scan; the listener is called exactly once, on the main thread. */
    public void start() {
        final ScanResultsListener listener = scanResultsListener;
        if (listener == null) return;
        final Handler main = new Handler(Looper.getMainLooper());
        final boolean[] done = {false};
        final BroadcastReceiver[] receiver = new BroadcastReceiver[1];
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                main.removeCallbacks(this);
                if (receiver[0] != null) {
                    try {
                        context.unregisterReceiver(receiver[0]);
                    } catch (IllegalArgumentException ignored) {
                        // already gone
                    }
                }
                listener.onScanResults(lastResults());
            }
        };
        if (wifiManager == null) {
            main.post(finish);
            return;
        }
        receiver[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finish.run();
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver[0], filter, null, main, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver[0], filter, null, main);
        }
        boolean started;
        try {
            started = wifiManager.startScan();
        } catch (SecurityException e) {
            Log.e(TAG, "startScan: " + e.getMessage());
            started = false;
        }
        if (started) {
            main.postDelayed(finish, SCAN_TIMEOUT_MS);
        } else {
            main.post(finish);
        }
    }

    private List<ScanResult> lastResults() {
        try {
            List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
            return results == null ? new ArrayList<ScanResult>() : new ArrayList<>(results);
        } catch (SecurityException e) {
            Log.e(TAG, "getScanResults: " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
