/*
 * Stand-in for MPAndroidChart: ValueFormatter, turns axis values and bar values into label text.
 * Each hook falls back to the plainer one, ending at getFormattedValue(float).
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    private final DecimalFormat plain = new DecimalFormat("###,###,##0.0");

    /** Plain text for a number: grouped, one decimal. */
    public String getFormattedValue(float value) {
        synchronized (plain) {
            return plain.format(value);
        }
    }

    /** Text of an axis label; the chart calls this for every label it draws. */
    public String getFormattedValue(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    public String getPointLabel(Entry entry) {
        return getFormattedValue(entry.getY());
    }

    /** Text drawn on or above a bar. */
    public String getBarLabel(BarEntry barEntry) {
        return getFormattedValue(barEntry.getY());
    }
}
