/*
 * Stand-in for MPAndroidChart: IAxisValueFormatter, the older one-method axis label interface.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
