/*
 * Stand-in for IndicatorSeekBar: OnSeekChangeListener, told while the value changes and when a
 * drag starts and ends.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
