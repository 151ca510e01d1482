/*
 * Stand-in for IndicatorSeekBar: SeekParams, the state handed to onSeeking.
 */
package com.warkiz.widget;

/**
 * The library's thumbPosition and tickText fields are missing here.
 */
public class SeekParams {

    public final IndicatorSeekBar seekBar;
    public final int progress;
    public final float progressFloat;
    public final boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, float progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = Math.round(progress);
        this.progressFloat = progress;
        this.fromUser = fromUser;
    }
}
