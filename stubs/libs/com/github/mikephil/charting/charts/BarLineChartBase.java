/*
 * Stand-in for MPAndroidChart: BarLineChartBase, a plain Android View that owns the axes, legend
 * and description of a chart, scales data values to pixels, draws the grid, axis lines and axis
 * labels, and runs the grow-in animation. Subclasses draw the data themselves.
 * No zoom or drag gestures exist in this stand-in: the whole data range is always in view, so the
 * zoom switches only record the wish.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BarLineChartBase<T> extends View {

    /**
     * The text is fixed here; there is no setNoDataText to change it.
     */
    private static final String NO_DATA_TEXT = "No chart data available.";

    protected T mData;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * Held for getDescription but never drawn here, whereas the library draws the description text
     * in a corner of the chart.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();

    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private boolean drawGridBackground = false;
    private boolean autoScaleMinMax = false;

    /** Value range shown on the axes (data range plus margins). */
    protected float xMinAxis = 0f, xMaxAxis = 1f, yMinAxis = 0f, yMaxAxis = 1f;
    /** Plotting area in pixels. */
    protected final RectF content = new RectF();
    /** Animation phases: share of bars shown (x) and share of their height (y). */
    protected float phaseX = 1f, phaseY = 1f;

    private ValueAnimator animatorX, animatorY;
    private float[] yLabels = new float[0];
    private int yDecimals = 0;
    private float[] xLabels = new float[0];
    private int xDecimals = 0;

    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint legendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ValueFormatter plainFormatter = new ValueFormatter() { };

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Label size, grid and axis line colours and widths are fixed here; the axes' own text
        // size, grid colour and line colour settings are never read, unlike the library.
        labelPaint.setTextSize(dp(10f));
        gridPaint.setColor(0xFFBDBDBD);
        gridPaint.setStrokeWidth(dp(0.75f));
        gridPaint.setStyle(Paint.Style.STROKE);
        axisLinePaint.setColor(0xFF9E9E9E);
        axisLinePaint.setStrokeWidth(dp(1f));
        axisLinePaint.setStyle(Paint.Style.STROKE);
        gridBackgroundPaint.setColor(0xFFF0F0F0);
        gridBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    // ----- settings -----

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    /**
     * The y range follows the values in view; with the whole range always in view this is the
     * range of all values, which is what the stand-in uses either way.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMax = enabled;
    }

    // ----- data -----

    public void setData(T data) {
        this.mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Removes the data; the chart then shows its no-data text. */
    public void clear() {
        this.mData = null;
        notifyDataSetChanged();
        invalidate();
    }

    /** Recomputes the axis ranges and labels from the current data. */
    public void notifyDataSetChanged() {
        computeAxes();
        requestLayout();
        invalidate();
    }

    /** Grows the data in: bars appear left to right over durationX, and rise over durationY. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        if (animatorX != null) animatorX.cancel();
        if (animatorY != null) animatorY.cancel();
        animatorX = phaseAnimator(durationMillisX, true);
        animatorY = phaseAnimator(durationMillisY, false);
        animatorX.start();
        animatorY.start();
    }

    private ValueAnimator phaseAnimator(int duration, final boolean x) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(Math.max(0, duration));
        if (x) phaseX = 0f; else phaseY = 0f;
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                if (x) phaseX = v; else phaseY = v;
                postInvalidateOnAnimation();
            }
        });
        return a;
    }

    // ----- value <-> pixel -----

    /** Pixel position of an entry's value; give it back with MPPointF.recycleInstance. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        // The axis argument is ignored: both y axes map values through the same range here.
        if (e == null) return null;
        computeOffsets();
        return MPPointF.getInstance(pixelX(e.getX()), pixelY(e.getY()));
    }

    public float getLowestVisibleX() {
        return xMinAxis;
    }

    public float getHighestVisibleX() {
        return xMaxAxis;
    }

    protected float pixelX(float x) {
        return content.left + (x - xMinAxis) / (xMaxAxis - xMinAxis) * content.width();
    }

    protected float pixelY(float y) {
        return content.bottom - (y - yMinAxis) / (yMaxAxis - yMinAxis) * content.height();
    }

    // ----- for subclasses -----

    /** {xMin, xMax, yMin, yMax} of the data, or null when there is none. */
    protected abstract float[] dataRange();

    /** Room kept left of the first and right of the last x value, in x units. */
    protected abstract float xSpace();

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawValues(Canvas canvas);

    /** Adds the label and colour of every data set that has a label. */
    protected abstract void legendEntries(List<String> labels, List<Integer> colors);

    protected final float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    // ----- layout -----

    private void computeAxes() {
        float[] r = mData == null ? null : dataRange();
        if (r == null) {
            xMinAxis = 0f;
            xMaxAxis = 1f;
            yMinAxis = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : 0f;
            yMaxAxis = yMinAxis + 1f;
        } else {
            float space = xSpace();
            xMinAxis = r[0] - space;
            xMaxAxis = r[1] + space;
            if (xMaxAxis <= xMinAxis) xMaxAxis = xMinAxis + 1f;
            boolean custom = axisLeft.isAxisMinCustom();
            // Without a set minimum, zero is always kept inside the y range, and only the top gets
            // 10% room (the bottom only for negative data); the library pads the data range by its
            // space settings instead, and a set axis maximum is never read here.
            float lo = custom ? axisLeft.getAxisMinimum() : Math.min(0f, r[2]);
            float hi = Math.max(Math.max(r[3], 0f), lo);
            float span = hi - lo;
            if (span <= 0f) span = Math.abs(hi) > 0f ? Math.abs(hi) : 1f;
            hi += span * 0.1f;
            if (!custom && r[2] < 0f) lo -= span * 0.1f;
            yMinAxis = lo;
            yMaxAxis = hi;
        }
        // Both y axes share these labels, built from axisLeft's settings only; axisRight's
        // minimum, label count and granularity are not used, and data sets are not split by axis
        // dependency as in the library.
        yLabels = labelValues(yMinAxis, yMaxAxis, axisLeft);
        yDecimals = decimals(yLabels);
        xLabels = r == null ? new float[0] : labelValues(xMinAxis, xMaxAxis, xAxis);
        xDecimals = decimals(xLabels);
    }

    /** Label positions: multiples of a round step (1, 2 or 5 times a power of ten). */
    private static float[] labelValues(float min, float max, AxisBase axis) {
        double range = (double) max - min;
        int count = axis.getLabelCount();
        if (range <= 0 || count <= 0) return new float[0];
        double raw = range / count;
        double base = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / base;
        double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * base;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) step = axis.getGranularity();
        double first = Math.ceil(min / step) * step;
        List<Float> out = new ArrayList<>();
        for (double v = first; v <= max + step * 1e-6 && out.size() < 100; v += step) {
            out.add((float) (Math.abs(v) < step * 1e-6 ? 0 : v));
        }
        float[] a = new float[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    private static int decimals(float[] labels) {
        if (labels.length < 2) return 0;
        float step = Math.abs(labels[1] - labels[0]);
        if (step >= 1f || step == 0f) return 0;
        return Math.min(6, new BigDecimal(Float.toString(step)).stripTrailingZeros().scale());
    }

    private String axisLabel(AxisBase axis, float value, int decimals) {
        ValueFormatter f = axis.getValueFormatter();
        if (f != null) return f.getFormattedValue(value, axis);
        if (decimals == 0) return plainFormatter.getFormattedValue(value).replaceAll("\\.0$", "");
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }

    private boolean hasLegend() {
        List<String> labels = new ArrayList<>();
        legendEntries(labels, new ArrayList<Integer>());
        return legend.isEnabled() && mData != null && !labels.isEmpty();
    }

    private float textHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    protected void computeOffsets() {
        float left = getPaddingLeft();
        float top = getPaddingTop() + dp(8);
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float labelH = textHeight(labelPaint);
        if (hasLegend()) bottom -= labelH + dp(8);
        if (xAxis.isEnabled() && mData != null) {
            // Any position other than BOTTOM is laid out as top outside; the library's inside and
            // both-sided positions are not told apart here.
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= labelH + dp(4);
            else top += labelH + dp(4);
        }
        float yLabelW = 0f;
        for (float v : yLabels) {
            yLabelW = Math.max(yLabelW, labelPaint.measureText(axisLabel(axisLeft, v, yDecimals)));
        }
        if (axisLeft.isEnabled() && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            left += yLabelW + dp(6);
        } else {
            left += dp(8);
        }
        if (axisRight.isEnabled() && axisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            right -= yLabelW + dp(6);
        } else {
            right -= dp(8);
        }
        content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) dp(300), widthMeasureSpec);
        int h = resolveSize((int) dp(200), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    // ----- drawing -----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeOffsets();
        if (mData == null) {
            labelPaint.setColor(0xFFF7B500);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, labelPaint);
            return;
        }
        if (drawGridBackground) canvas.drawRect(content, gridBackgroundPaint);
        drawGrid(canvas);
        int save = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(save);
        drawAxes(canvas);
        drawValues(canvas);
        drawLegend(canvas);
    }

    private void drawGrid(Canvas canvas) {
        if ((axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled())
                || (axisRight.isEnabled() && axisRight.isDrawGridLinesEnabled())) {
            for (float v : yLabels) {
                float y = pixelY(v);
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xLabels) {
                float x = pixelX(v);
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        float labelH = textHeight(labelPaint);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        if (xAxis.isEnabled()) {
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? content.bottom : content.top;
            // The axis line is drawn whenever the axis is enabled; no draw-axis-line switch is
            // read, unlike the library.
            canvas.drawLine(content.left, lineY, content.right, lineY, axisLinePaint);
            labelPaint.setColor(xAxis.getTextColor());
            labelPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = bottom ? content.bottom + dp(4) - fm.ascent : content.top - dp(4) - fm.descent;
            for (float v : xLabels) {
                canvas.drawText(axisLabel(xAxis, v, xDecimals), pixelX(v), baseline, labelPaint);
            }
        }
        drawYAxis(canvas, axisLeft, true, labelH);
        drawYAxis(canvas, axisRight, false, labelH);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left, float labelH) {
        if (!axis.isEnabled()) return;
        float lineX = left ? content.left : content.right;
        canvas.drawLine(lineX, content.top, lineX, content.bottom, axisLinePaint);
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        labelPaint.setColor(axis.getTextColor());
        // Labels outside a left axis and inside a right one stand right-aligned left of the line.
        boolean alignRight = left == outside;
        labelPaint.setTextAlign(alignRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = alignRight ? lineX - dp(4) : lineX + dp(4);
        for (float v : yLabels) {
            canvas.drawText(axisLabel(axis, v, yDecimals), x, pixelY(v) + labelH / 2f - labelPaint.getFontMetrics().descent, labelPaint);
        }
    }

    /**
     * Always one unwrapped row at the bottom left; the library's legend alignment, orientation and
     * wrapping settings do not apply here.
     */
    private void drawLegend(Canvas canvas) {
        if (!hasLegend()) return;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        legendEntries(labels, colors);
        float size = dp(8);
        float x = content.left;
        float baseline = getHeight() - getPaddingBottom() - dp(4) - labelPaint.getFontMetrics().descent;
        labelPaint.setColor(legend.getTextColor());
        labelPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            legendFormPaint.setColor(colors.get(i));
            canvas.drawRect(x, baseline - size, x + size, baseline, legendFormPaint);
            x += size + dp(4);
            canvas.drawText(labels.get(i), x, baseline, labelPaint);
            x += labelPaint.measureText(labels.get(i)) + dp(12);
        }
    }
}
