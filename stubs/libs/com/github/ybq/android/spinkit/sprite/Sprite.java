/*
 * Stand-in for Android-SpinKit: Sprite, an animated Drawable in one colour. A looping animator
 * drives a 0..1 cycle position; subclasses draw the shapes for that position.
 */
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Draws a spinner in one colour, with the drawable's alpha applied, by handing a cycle position
 * from 0 to 1 to the subclass. The first start builds a looping linear animator that sets this
 * position and redraws. The animator is kept after stop cancels it, so a later start reuses it.
 */
public abstract class Sprite extends Drawable implements Animatable {

    private int color = 0xFFFFFFFF;
    private int alpha = 255;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float cycle;

    protected Sprite() {
        paint.setStyle(Paint.Style.FILL);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    /** Length of one animation cycle. */
    protected abstract long cycleMillis();

    /** Draws the shapes at cycle position t (0..1) inside bounds, with paint already coloured. */
    protected abstract void draw(Canvas canvas, Rect bounds, float t, Paint paint);

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        paint.setColor(color);
        paint.setAlpha(Math.round(Color.alpha(color) * alpha / 255f));
        draw(canvas, b, cycle, paint);
    }

    @Override
    public void start() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(cycleMillis());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    cycle = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
        }
        if (!animator.isStarted()) animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
