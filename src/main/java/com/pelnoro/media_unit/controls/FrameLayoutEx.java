/*
 * FrameLayout base whose constructors all call the onInflate hook right after the superclass
 * constructor. Subclasses override onInflate and call setContentView there, which inflates a
 * layout resource as children of this frame.
 */
package com.pelnoro.media_unit.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnoro.shared.objects.ApplicationEx;

public class FrameLayoutEx extends FrameLayout {
    public FrameLayoutEx(Context context) {
        super(context);
        // onInflate runs inside the constructor, before a subclass's own field initializers run,
        // so values assigned there to fields with initializers are overwritten.
        onInflate(context);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInflate(context);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInflate(context);
    }

    protected void onInflate(Context context) {
    }

    protected void setContentView(int resource) {
        // Passing this with attachToRoot true adds the inflated views as children of the frame.
        LayoutInflater.from(getContext()).inflate(resource, this, true);
    }

    protected String getString(int id) {
        // Strings are read from the application instance rather than from this view's context.
        return ApplicationEx.getInstance().getString(id);
    }

    public void toggleVisibility() {
        // INVISIBLE also counts as not visible here, so it toggles to VISIBLE, while VISIBLE
        // always goes to GONE.
        if (getVisibility() != View.VISIBLE)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }
}
