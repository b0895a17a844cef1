/*
 * Renders a view's splash screen. It sizes itself to the view's own resolution once an object is
 * set. It reports itself opaque only when the first item of the first layer has a splash
 * background color.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.shared.objects.ListsEx;

import org.apache.commons.lang3.StringUtils;

public class PLViewSplashView extends PLViewView {
    private static final String TAG = PLViewSplashView.class.getSimpleName();

    public PLViewSplashView(Context context) {
        super(context);
    }

    public PLViewSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLViewSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without an object, the size measured by the superclass is kept.
        Integer w = getMeasuredWidth();
        Integer h = getMeasuredHeight();

        if (object != null) {
            w = object.xres;
            h = object.yres;
        }

        Log.d(TAG, "View size = " + w + " x " + h);

        setMeasuredDimension(w, h);
    }

    @Override
    public boolean isOpaque() {
        // A null object or missing lists end in the catch and report not opaque.
        try {
            final PLLayer layer = ListsEx.getFirst(object.layers);
            if (layer != null) {
                final PLItemBase layer_item = ListsEx.getFirst(layer.list.items);
                if (layer_item != null && !StringUtils.isEmpty(layer_item.splashBackgroundColor)) return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    @Override
    protected int getDefaultBackgroundColor() {
        // Transparent by default, so content behind shows through unless a splash color is set.
        return Color.TRANSPARENT;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
