/*
 * Stand-in for IndicatorSeekBar: a horizontal seek bar View (range 0..100) with optional tick
 * marks, dragged by touch while enabled; during a drag the value is shown in a bubble above the
 * thumb. Progress is read as a whole number.
 */
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * The range is fixed at 0 to 100 and the layout attributes are only handed to View, so none of the
 * library's isb_ XML attributes (min, max, starting progress, tick count, colours) take effect.
 * The library also offers setMin and setMax to change the range, which this stub lacks.
 */
public class IndicatorSeekBar extends View {

    private final float min = 0f;
    private final float max = 100f;
    private float progress = 0f;
    private int tickCount = 0;
    private boolean tracking = false;
    private OnSeekChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        int accent = a.getColor(0, 0xFF3F51B5);
        a.recycle();
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(dp(2));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(accent);
        progressPaint.setStrokeWidth(dp(3));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(0xFF757575);
        thumbPaint.setColor(accent);
        indicatorTextPaint.setColor(0xFFFFFFFF);
        indicatorTextPaint.setTextSize(dp(12));
        indicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public int getProgress() {
        return Math.round(progress);
    }

    /** Sets the value (kept within 0..100); the listener hears it as not from the user. */
    public void setProgress(float value) {
        float v = clamp(value);
        if (v == progress) return;
        progress = v;
        invalidate();
        if (listener != null) listener.onSeeking(new SeekParams(this, progress, false));
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Number of tick marks spread evenly from 0 to 100 (0 or 1: none). */
    public void setTickCount(int count) {
        this.tickCount = Math.max(0, count);
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float thumbRadius() {
        return dp(8);
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float trackY() {
        return getHeight() - getPaddingBottom() - thumbRadius() - dp(4);
    }

    private float xOf(float value) {
        return trackLeft() + (value - min) / (max - min) * (trackRight() - trackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = Math.round(getPaddingTop() + getPaddingBottom() + dp(28) + 2 * thumbRadius() + dp(8));
        setMeasuredDimension(resolveSize(Math.round(dp(200)), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int alpha = isEnabled() ? 255 : 110;
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        tickPaint.setAlpha(alpha);
        thumbPaint.setAlpha(alpha);
        float y = trackY();
        float thumbX = xOf(progress);
        canvas.drawLine(trackLeft(), y, trackRight(), y, trackPaint);
        canvas.drawLine(trackLeft(), y, thumbX, y, progressPaint);
        if (tickCount >= 2) {
            for (int i = 0; i < tickCount; i++) {
                float v = min + (max - min) * i / (tickCount - 1);
                canvas.drawCircle(xOf(v), y, dp(3), tickPaint);
            }
        }
        canvas.drawCircle(thumbX, y, thumbRadius(), thumbPaint);
        if (tracking) {
            String text = String.valueOf(getProgress());
            float w = indicatorTextPaint.measureText(text) + dp(12);
            float h = dp(22);
            float bottom = y - thumbRadius() - dp(4);
            bubble.set(thumbX - w / 2f, bottom - h, thumbX + w / 2f, bottom);
            canvas.drawRoundRect(bubble, dp(4), dp(4), thumbPaint);
            Paint.FontMetrics fm = indicatorTextPaint.getFontMetrics();
            canvas.drawText(text, thumbX, bubble.centerY() - (fm.ascent + fm.descent) / 2f, indicatorTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                tracking = true;
                if (listener != null) listener.onStartTrackingTouch(this);
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) return true;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) seekTo(event.getX());
                tracking = false;
                invalidate();
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void seekTo(float x) {
        float width = trackRight() - trackLeft();
        float v = width <= 0 ? min : min + (x - trackLeft()) / width * (max - min);
        v = clamp(v);
        if (v != progress) {
            progress = v;
            if (listener != null) listener.onSeeking(new SeekParams(this, progress, true));
        }
        invalidate();
    }
}
