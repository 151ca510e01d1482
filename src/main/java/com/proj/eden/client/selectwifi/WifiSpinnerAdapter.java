/*
 * Fills a spinner with Wi-Fi scan results, one row per ScanResult, each showing that network's
 * SSID in a newly inflated row. Results whose SSID is empty or null still count as positions, but
 * their row is hidden. getItem and getItemId give null and 0, so a selection is known only by its
 * position in the list.
 */
package com.proj.eden.client.selectwifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.proj.eden.R;

import java.util.List;

public class WifiSpinnerAdapter extends BaseAdapter {
    /**
     * Context
     */
    private Context context;

    /**
     * wifiAPList
     */
    private List<ScanResult> wifilist;

    /**
     * Spinner Adapter Constructor
     *
     */
    public WifiSpinnerAdapter(final Context context, List<ScanResult> wifilist) {
        this.context = context;
        this.wifilist = wifilist;
    }

    @Override
    public int getCount() {
        // Entries with no SSID are included, so the count can exceed the number of visible rows.
        return wifilist.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getCustomView(i, view, viewGroup);
    }

    private View getCustomView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mySpinner = inflater.inflate(R.layout.custom_spinner_wifi, parent, false);
        TextView main_text = (TextView) mySpinner.findViewById(R.id.tvWifiSSid);
        // A hidden row keeps its position, so indexes still line up with the list; for example,
        // the list [A, "", B] gives three positions with the middle one GONE.
        if(!TextUtils.isEmpty(wifilist.get(position).SSID)){
            main_text.setText(wifilist.get(position).SSID);
        }else{
            mySpinner.setVisibility(View.GONE);
        }

        return mySpinner;
    }
}
