/*
 * Labels chart Y axis values by appending " kWh" to the default string form of the raw float.
 */
package com.proj.eden.client.powermonitoring.chart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class ChartYAxisValueFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float, axis: AxisBase): String {
        return "$value kWh"
    }
}
