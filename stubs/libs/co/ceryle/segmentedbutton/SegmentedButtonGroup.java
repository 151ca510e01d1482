/*
 * Stand-in for SegmentedButton: SegmentedButtonGroup, a row (LinearLayout) whose child views are
 * the segments. Tapping a segment selects it (the chosen child is marked selected and a
 * highlight is drawn behind it) and tells the listener its position. Segment 0 starts selected.
 */
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }

    private OnClickedButtonListener listener;
    private int position = 0;
    private final Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    /**
     * The library's XML attributes are not read: the highlight always takes colorAccent at a fixed
     * 0x66 alpha, and the start position is always 0.
     */
    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        int accent = a.getColor(0, 0xFF3F51B5);
        a.recycle();
        highlight.setColor((accent & 0x00FFFFFF) | 0x66000000);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = indexOfChild(v);
                if (index < 0) return;
                select(index);
                if (listener != null) listener.onClickedButton(index);
            }
        });
        child.setSelected(indexOfChild(child) == position);
    }

    /**
     * The highlight moves to the new segment at the next draw, with no sliding animation as in the
     * library.
     */
    private void select(int index) {
        position = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View child = position < getChildCount() ? getChildAt(position) : null;
        if (child == null || child.getVisibility() != View.VISIBLE) return;
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        canvas.drawRoundRect(rect, radius, radius, highlight);
    }
}
