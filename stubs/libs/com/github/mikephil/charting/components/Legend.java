/*
 * Stand-in for MPAndroidChart: Legend, the row of colour keys (one per labelled data set) the
 * BarChart stand-in draws under the chart while it is enabled.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
