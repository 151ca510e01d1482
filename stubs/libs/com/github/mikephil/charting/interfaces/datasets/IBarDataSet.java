/*
 * Stand-in for MPAndroidChart: IBarDataSet, the read side of a bar data set as the BarChart
 * stand-in draws it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    int getValueTextColor();

    boolean isDrawValuesEnabled();
}
