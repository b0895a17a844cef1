// Stand-in for rotate-layout (not served by any registry): a layout that shows its one child rotated by 0, 90, 180 or 270 degrees.
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

/**
 * Measures its first child with width and height swapped for 90 and 270 degrees, centres it, and
 * draws it rotated about the centre. Touches are rotated back before they reach the child.
 */
public class RotateLayout extends ViewGroup {

    private int angle;

    public RotateLayout(Context context) {
        this(context, null);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    /** Angle in degrees, clockwise. */
    public void setAngle(int angle) {
        angle = ((angle % 360) + 360) % 360;
        if (this.angle != angle) {
            this.angle = angle;
            requestLayout();
            invalidate();
        }
    }

    private boolean isSideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        boolean sideways = isSideways();
        if (sideways) {
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        int width = sideways ? child.getMeasuredHeight() : child.getMeasuredWidth();
        int height = sideways ? child.getMeasuredWidth() : child.getMeasuredHeight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int left = (r - l - width) / 2;
        int top = (b - t - height) / 2;
        child.layout(left, top, left + width, top + height);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        if (angle == 0) {
            return false;
        }
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        t.getMatrix().setRotate(angle, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (angle == 0) {
            return super.dispatchTouchEvent(event);
        }
        MotionEvent rotated = MotionEvent.obtain(event);
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, getWidth() / 2f, getHeight() / 2f);
        rotated.transform(matrix);
        boolean handled = super.dispatchTouchEvent(rotated);
        rotated.recycle();
        return handled;
    }
}
