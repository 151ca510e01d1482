/*
 * Stand-in for WifiUtils: ScanResultsListener, receives the access points a scan found (on the
 * main thread).
 */
package com.thanosfisherman.wifiutils.wifiScan;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ScanResultsListener {

    void onScanResults(List<ScanResult> scanResults);
}
