/*
 * Draws a divider drawable after each visible RecyclerView child: below it in a vertical list, or
 * to its right in a horizontal one. Because it draws in onDrawOver, the divider lands on top of
 * the item content. The drawable is either the theme's listDivider or a given resource. Only the
 * four-argument constructor sets the orientation, the start inset and whether the last item gets a
 * divider. No item offsets are added, so no space is reserved for the divider.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The single theme attribute read by the one-argument constructor; index 0 of the TypedArray
     * refers to it.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;
    private int mOrientation = LinearLayoutManager.VERTICAL;
    private int mInset;
    private boolean mDrawLast;

    public DividerItemDecoration(Context context) {
        // The drawable is read before recycle(), since a recycled TypedArray must not be used
        // again.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * Uses the given drawable resource with the default settings: vertical, no inset and no
     * divider after the last item.
     */
    public DividerItemDecoration(Context context, int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    /**
     * The theme's divider for a list of the given LinearLayoutManager orientation, indented by
     * inset pixels on the start side (for a vertical list); drawLast also puts one under the last
     * item.
     */
    public DividerItemDecoration(Context context, int orientation, int inset, boolean drawLast) {
        this(context);
        mOrientation = orientation;
        mInset = inset;
        mDrawLast = drawLast;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The inset goes on the start side. In LTR, a width of 1080 with padding 16 on each side
        // and inset 72 gives left 88 and right 1064. In RTL the same values give left 16 and right
        // 992.
        final boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final int left = parent.getPaddingLeft() + (rtl ? 0 : mInset);
        final int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? mInset : 0);

        final int itemCount = state.getItemCount();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // When the item count is 0 every child gets a divider; otherwise the child at the last
            // adapter position is skipped unless drawLast was set.
            if(mDrawLast || itemCount <= 0 || parent.getChildAdapterPosition(child) != state.getItemCount() - 1) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Horizontal lists ignore the inset. The divider spans the padded height and takes
                // its width from the drawable's intrinsic width.
                if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                    final int start = child.getRight() + params.rightMargin;
                    mDivider.setBounds(start, parent.getPaddingTop(), start + mDivider.getIntrinsicWidth(),
                            parent.getHeight() - parent.getPaddingBottom());
                    mDivider.draw(c);
                    continue;
                }

                // Vertical dividers start just below the child's bottom margin and are as tall as
                // the drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
