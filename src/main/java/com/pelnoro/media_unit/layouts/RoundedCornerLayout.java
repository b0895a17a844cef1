/*
 * Clips everything its children draw to a rounded rectangle covering the whole view. onSizeChanged
 * builds the clip path from the current corner radius, and dispatchDraw applies that path before
 * the children draw.
 */
package com.pelnoro.media_unit.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedCornerLayout extends FrameLayout {

    private int cornerRadius = 0;
    private Path path = null;

    public RoundedCornerLayout(final Context context) {
        super(context);
    }

    public RoundedCornerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedCornerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The path is built only in onSizeChanged, so a new radius appears once that method next
     * rebuilds it.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is null until the first size change, so drawing before then is not clipped.
        if (path != null) {
            canvas.clipPath(path);
        }

        super.dispatchDraw(canvas);
    }
}
