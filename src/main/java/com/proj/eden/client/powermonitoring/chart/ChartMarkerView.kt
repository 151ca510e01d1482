package com.proj.eden.client.powermonitoring.chart

import android.content.Context
import com.github.mikephil.charting.components.MarkerView

/**
 * Marker for the power usage chart, inflated from layoutResource.
 */
class ChartMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource)
