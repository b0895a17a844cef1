/*
 * Arranges its visible children left to right in rows, starting a new row whenever the next child
 * plus its right margin and the right padding would pass the available width. onMeasure measures
 * every non-GONE child and adds up the row heights to size the layout. onLayout then repeats the
 * same row-breaking walk over those measured sizes to place each child. Rows are separated by a
 * gap of 2 dp, converted to pixels by DisplayEx. The nested LayoutParams carry margins, and the
 * params hooks make every child hold that type so both passes can cast it.
 */
package com.pelnoro.media_unit.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.shared.objects.DisplayEx;

public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FlowLayout(final Context context, final AttributeSet attributeSet, final int defStyle_attr) {
        super(context, attributeSet, defStyle_attr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int currentWidth = getPaddingLeft();
        int currentHeight = getPaddingTop();

        // Width comes from the parent's spec: its size under EXACTLY, the smaller of 100 and its
        // size under AT_MOST, and 100 under UNSPECIFIED.
        final int widthSize = resolveSize(100, widthMeasureSpec);
        final int row_padding = DisplayEx.convertDpToPx(2);

        // Lowest bottom reached so far, including bottom margin and row gap; it becomes the top of
        // the next row on a wrap and the content height at the end.
        int height = 0;
        int currentRowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // Children are measured against the parent's own spec with no padding taken off, so a
            // MATCH_PARENT child is offered the whole parent width.
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                    getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            currentRowHeight = Math.max(childHeight, currentRowHeight);

            final LayoutParams params = (LayoutParams) child.getLayoutParams();

            int left = currentWidth + params.leftMargin;
            // currentHeight is reset only on a wrap, so the top margins of children sharing a row
            // accumulate.
            currentHeight += params.topMargin;

            // Wrap to the next row when the child does not fit
            if (left + childWidth + params.rightMargin + getPaddingRight() > widthSize) {
                // Example: width 300, no padding or margins, children 120 wide; the third starts
                // at 240, and 240 + 120 = 360 > 300, so it wraps to left 0.
                left = params.leftMargin;
                currentHeight = params.topMargin + height;
                // The new row's height starts from this child plus the row gap.
                currentRowHeight = childHeight + row_padding;
            }

            currentWidth = left + childWidth + params.rightMargin;

            final int bottom = currentHeight + currentRowHeight;

            // Height is raised only when this child reaches lower than anything placed before it.
            if (params.bottomMargin + bottom + row_padding > height) {
                height = bottom + params.bottomMargin + row_padding;
            }

        }

        // Bottom padding is added once at the end, and resolveSize then clamps the total to the
        // parent's height spec.
        setMeasuredDimension(widthSize,
                resolveSize(height + getPaddingBottom(), heightMeasureSpec));

    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int row_vertical_padding = DisplayEx.convertDpToPx(2);
        int currentWidth = getPaddingLeft();
        int currentHeight = getPaddingTop();

        // Row breaking here uses the width actually assigned to the layout, not the width computed
        // in onMeasure.
        final int availableWidth = r - l;
        // In this pass currentRowHeight holds the lowest bottom placed so far plus bottom margin
        // and row gap, and it serves as the starting line of the next row.
        int currentRowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            final LayoutParams params = (LayoutParams) child.getLayoutParams();

            int left = currentWidth + params.leftMargin;
            currentHeight += params.topMargin;

            // Wrap to the next row when the child does not fit
            if (left + childWidth + params.rightMargin + getPaddingRight() > availableWidth) {
                left = params.leftMargin;
                // A wrapped row starts below that line, plus one more row gap and the child's top
                // margin.
                currentHeight = params.topMargin + currentRowHeight + row_vertical_padding;
            }

            final int height = childHeight + currentHeight;

            // Children get exactly their measured size; margins only shift their position.
            child.layout(left, currentHeight, left + childWidth, height);
            currentWidth = left + childWidth + params.rightMargin;

            if (params.bottomMargin + height + row_vertical_padding > currentRowHeight) {
                currentRowHeight = height + params.bottomMargin + row_vertical_padding;
            }

        }

    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Rejecting other params types makes ViewGroup convert them through generateLayoutParams,
        // which keeps the casts in onMeasure and onLayout valid.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attributeSet) {
        return new LayoutParams(this.getContext(), attributeSet);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        // Margins are copied when the source has them; plain params get zero margins.
        if (layoutParams instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) layoutParams);
        } else if (layoutParams instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) layoutParams);
        } else {
            return new LayoutParams(layoutParams);
        }

    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(final Context context, final AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }

        public LayoutParams(final ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        public LayoutParams(final MarginLayoutParams layoutParams) {
            super(layoutParams);
        }

        public LayoutParams(final FlowLayout.LayoutParams layoutParams) {
            super(layoutParams);
        }

    }

}
