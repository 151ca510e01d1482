/*
 * Stand-in for MPAndroidChart: IndexAxisValueFormatter, labels an axis value with the text at
 * that (rounded) index of a list; values outside the list get an empty label.
 */
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {

    private final List<String> values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = values == null ? new ArrayList<String>() : new ArrayList<>(values);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (index < 0 || index >= values.size()) return "";
        String s = values.get(index);
        return s == null ? "" : s;
    }
}
