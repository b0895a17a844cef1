/*
 * Absolute layout that keeps the most recently constructed instance in a static field, so other
 * code can reach it through getInstance without a reference.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

public class PLPlaceholderView extends AbsoluteLayout {

    /**
     * Every constructor overwrites this, so only the newest view is returned; it is null until one
     * is created.
     */
    private static PLPlaceholderView instance;

    public static PLPlaceholderView getInstance() {
        return instance;
    }

    public PLPlaceholderView(Context context) {
        super(context);
        instance = this;
    }

    public PLPlaceholderView(Context context, AttributeSet attrs)  {
        super(context, attrs);
        instance = this;
    }

    public PLPlaceholderView(Context context, AttributeSet attrs, int defStyle)  {
        super(context, attrs, defStyle);
        instance = this;
    }
}
