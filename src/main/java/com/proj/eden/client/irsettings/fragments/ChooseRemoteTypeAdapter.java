/*
 * Lists remote type names in a spinner: each position inflates a new row from the wifi spinner
 * layout and shows the matching string from the list. getItem and getItemId return null and 0 for
 * all positions, so only the position identifies a chosen row.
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

public class ChooseRemoteTypeAdapter extends BaseAdapter {
    /**
     * Context
     */
    private Context context;

    /**
     *  remote type list
     */
    private List<String> remoteTypeList;

    /**
     * Spinner Adapter Constructor
     */
    public ChooseRemoteTypeAdapter(final Context context, List<String> remoteTypeList) {
        this.context = context;
        this.remoteTypeList = remoteTypeList;
    }

    @Override
    public int getCount() {
        // Positions run from 0 to size minus one, and getCustomView reads the list with the same
        // index; an empty list shows no rows.
        return remoteTypeList.size();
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
     * No recycling: convertView is never read, and a new row is inflated for every request.
     */
    private View getCustomView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mySpinner = inflater.inflate(R.layout.custom_spinner_wifi, parent, false);
        TextView main_text = (TextView) mySpinner.findViewById(R.id.tvWifiSSid);
        main_text.setText(remoteTypeList.get(position));
        return mySpinner;
    }
}
