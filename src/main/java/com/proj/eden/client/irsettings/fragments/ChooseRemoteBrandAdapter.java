/*
 * Shows one row per string of the given list in a spinner, inflating a fresh row and setting its
 * text view to the string at that position. getItem and getItemId return null and 0 for every
 * position, so nothing about a row can be read back through the adapter except its position.
 */
package com.proj.eden.client.irsettings.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.proj.eden.R;

import java.util.List;

public class ChooseRemoteBrandAdapter extends BaseAdapter {
    /**
     * Context
     */
    private Context context;

    /**
     * remote brand list
     */
    private List<String> remoteBrandList;

    /**
     * Spinner Adapter Constructor
     *
     */
    public ChooseRemoteBrandAdapter(final Context context, List<String> remoteBrandList) {
        this.context = context;
        this.remoteBrandList = remoteBrandList;
    }

    @Override
    public int getCount() {
        // The count is read from the list on each call, so it follows later changes to the
        // caller's list.
        return remoteBrandList.size();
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

    /**
     * convertView is ignored, so each call inflates a new row instead of reusing a recycled one.
     */
    private View getCustomView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mySpinner = inflater.inflate(R.layout.custom_spinner_wifi, parent, false);
        TextView main_text = (TextView) mySpinner.findViewById(R.id.tvWifiSSid);
        main_text.setText(remoteBrandList.get(position));
        return mySpinner;

    }
}
