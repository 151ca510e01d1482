/*
 * Stand-in for MPAndroidChart: BarChart, a View that draws the bars of its BarData (one column
 * per entry, centred on the entry's x, from zero to its y), their value labels, and reports where
 * a bar sits on screen.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    /**
     * Value labels always go through this default formatter; a formatter set on the data or its
     * data sets is never consulted, unlike the library.
     */
    private final ValueFormatter valueFormatter = new ValueFormatter() { };

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStyle(Paint.Style.FILL);
        // The shadow colour is fixed here; a data set's bar shadow colour is not read, unlike the
        // library.
        shadowPaint.setColor(0x40D7D7D7);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Draws a pale full-height column behind every bar. */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
        invalidate();
    }

    /** Value labels above the bar tops (true) or just inside them (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
        invalidate();
    }

    /** Fills outputRect with the on-screen bounds (pixels) of the bar of entry e. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        if (e == null || mData == null) {
            outputRect.setEmpty();
            return;
        }
        computeOffsets();
        barRect(e, 1f, outputRect);
    }

    private void barRect(BarEntry e, float phase, RectF out) {
        float half = mData.getBarWidth() / 2f;
        float y = e.getY() * phase;
        float top = Math.max(y, 0f);
        float bottom = Math.min(y, 0f);
        out.set(pixelX(e.getX() - half), pixelY(top), pixelX(e.getX() + half), pixelY(bottom));
    }

    @Override
    protected float[] dataRange() {
        return mData.calcRange();
    }

    @Override
    protected float xSpace() {
        return mData == null ? 0.5f : mData.getBarWidth() / 2f;
    }

    private int shownCount(IBarDataSet set) {
        return (int) Math.ceil(set.getEntryCount() * phaseX);
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData == null) return;
        for (IBarDataSet set : mData.getDataSets()) {
            // Every bar of a set gets the set's single colour; per-entry colours from a colour
            // list are not applied, unlike the library.
            barPaint.setColor(set.getColor());
            int shown = shownCount(set);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (drawBarShadow) {
                    float half = mData.getBarWidth() / 2f;
                    canvas.drawRect(pixelX(e.getX() - half), content.top, pixelX(e.getX() + half),
                            content.bottom, shadowPaint);
                }
                barRect(e, phaseY, bar);
                canvas.drawRect(bar, barPaint);
            }
        }
    }

    /**
     * Labels are drawn for every shown entry; the library's maximum visible value count does not
     * limit them here.
     */
    @Override
    protected void drawValues(Canvas canvas) {
        if (mData == null) return;
        valuePaint.setTextSize(dp(mData.getValueTextSize()));
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        float gap = dp(4);
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            valuePaint.setColor(set.getValueTextColor());
            int shown = shownCount(set);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e, phaseY, bar);
                boolean negative = e.getY() < 0f;
                float baseline;
                if (drawValueAboveBar) {
                    baseline = negative ? bar.bottom + gap - fm.ascent : bar.top - gap - fm.descent;
                } else {
                    baseline = negative ? bar.bottom - gap - fm.descent : bar.top + gap - fm.ascent;
                }
                canvas.drawText(valueFormatter.getBarLabel(e), bar.centerX(), baseline, valuePaint);
            }
        }
    }

    @Override
    protected void legendEntries(List<String> labels, List<Integer> colors) {
        if (mData == null) return;
        for (IBarDataSet set : mData.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                labels.add(set.getLabel());
                colors.add(set.getColor());
            }
        }
    }
}
