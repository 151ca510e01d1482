/*
 * Stand-in for Android-SpinKit: DoubleBounce, two overlaid translucent circles that grow and
 * shrink half a cycle apart.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {

    @Override
    protected long cycleMillis() {
        return 2000;
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float t, Paint paint) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        int alpha = paint.getAlpha();
        paint.setAlpha(Math.round(alpha * 0.6f));
        for (int i = 0; i < 2; i++) {
            float phase = (t + i * 0.5f) % 1f;
            // scale goes 0 -> 1 -> 0 over one cycle
            float scale = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * scale, paint);
        }
        paint.setAlpha(alpha);
    }
}
