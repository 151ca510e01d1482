/*
 * Gives every RecyclerView item the same inset on all four sides, taken either as pixels or from a
 * dimension resource.
 */
package com.proj.eden;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    private int mItemOffset;

    public ItemOffsetDecoration(int itemOffset) {
        this.mItemOffset = itemOffset;
    }

    public ItemOffsetDecoration(Context context, int itemOffsetId) {
        // The resource is converted to whole pixels.
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        int offset = this.mItemOffset;
        // Neighbouring items each add this inset, so the gap between two items is twice the
        // offset.
        rect.set(offset, offset, offset, offset);
    }
}
