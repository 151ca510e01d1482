/*
 * Stand-in for MPAndroidChart: Description, the chart's caption. The project only switches it
 * off and never gives it a text, so the stand-in has no text to draw.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
