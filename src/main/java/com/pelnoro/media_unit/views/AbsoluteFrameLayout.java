/*
 * FrameLayout that always reports a fixed measured size and ignores the parent's measure specs:
 * the public size field when set, otherwise the display size from the PLResponse singleton.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.shared.objects.SizeEx;

public class AbsoluteFrameLayout extends FrameLayout {
    public AbsoluteFrameLayout(Context context) {
        super(context);
    }

    public AbsoluteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsoluteFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Assigning this field does not request a new layout; the value takes effect at the next
     * measure pass.
     */
    public SizeEx size;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are still measured by the normal FrameLayout pass; only this view's own
        // dimensions are replaced afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        SizeEx size = this.size;
        if(size==null) size = PLResponse.getInstance().getDisplaySize();
        setMeasuredDimension(size.w, size.h);
    }
}
