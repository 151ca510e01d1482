package com.proj.eden.client.powermonitoring.chart;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

/**
 * Maps x axis values to labels by using the value as a list index. The x values must be 0 to size
 * minus 1.
 */
public class DateAxisFormatter implements IAxisValueFormatter {

    /** Bar line chart base */
    private BarLineChartBase<?> chart;

    /** Axis labels, indexed by x value */
    ArrayList<String> data;

    public DateAxisFormatter(BarLineChartBase<?> chart, ArrayList<String> data) {
        this.chart = chart;
        this.data = data;
    }



    /**
     * Called when a value from an axis is to be formatted
     * before being drawn.
     *
     * @param value         the value to be formatted
     * @param axis          the axis the value belongs to
     *
     * @return formatted string label
     */
    @Override
    public String  getFormattedValue(float value, AxisBase axis) {
        // The cast truncates toward zero, so 2.7 reads label 2. An out-of-range value throws
        // IndexOutOfBoundsException.
        return data.get((int)value);
    }

}
