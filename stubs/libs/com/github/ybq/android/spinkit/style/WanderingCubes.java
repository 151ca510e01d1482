/*
 * Stand-in for Android-SpinKit: WanderingCubes, two small squares that travel round the corners
 * of the bounds half a lap apart, turning and shrinking on the way.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class WanderingCubes extends Sprite {

    private static final float[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    @Override
    protected long cycleMillis() {
        return 1800;
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float t, Paint paint) {
        float side = Math.min(bounds.width(), bounds.height());
        float cube = side / 4f;
        float travel = side - cube;
        float left0 = bounds.exactCenterX() - side / 2f;
        float top0 = bounds.exactCenterY() - side / 2f;
        for (int i = 0; i < 2; i++) {
            float lap = ((t + i * 0.5f) % 1f) * 4f;
            int leg = (int) lap;
            float f = lap - leg;
            float[] a = CORNERS[leg % 4];
            float[] b = CORNERS[(leg + 1) % 4];
            float cx = left0 + cube / 2f + travel * (a[0] + (b[0] - a[0]) * f);
            float cy = top0 + cube / 2f + travel * (a[1] + (b[1] - a[1]) * f);
            // half size in the middle of each leg, full size at the corners
            float scale = 1f - 0.5f * (float) Math.sin(Math.PI * f);
            float half = cube * scale / 2f;
            int save = canvas.save();
            canvas.rotate(-90f * lap, cx, cy);
            canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
            canvas.restoreToCount(save);
        }
    }
}
