/*
 * Pulses every child present after inflation, scaling it between half and double size in 3-second
 * cycles that repeat without end. The animation is cancelled when the view leaves a window and
 * started again when it rejoins one.
 */
package com.pelnoro.media_unit.healthstatus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ProgressView extends LinearLayout {
    private PulseAnimator pulseAnim;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Children are captured once here, so children added later are not animated.
        View[] views = new View[getChildCount()];
        for (int i = 0; i < getChildCount(); ++i) {
            views[i] = getChildAt(i);
        }

        PulseAnimator anim = new PulseAnimator(views);
        anim.setDuration(3000);
        anim.setFloatValues(0.5f, 2.0f);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.start();
        pulseAnim = anim;

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // pulseAnim is null when the view was built in code, because only onFinishInflate creates
        // it. isStarted stops a running pulse from being restarted.
        if (pulseAnim != null && !pulseAnim.isStarted()) {
            pulseAnim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulseAnim != null) {
            pulseAnim.cancel();
        }
        super.onDetachedFromWindow();
    }
}
