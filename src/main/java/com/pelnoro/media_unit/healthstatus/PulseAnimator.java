/*
 * On every frame, scales each given view equally in X and Y to the animator's current float value.
 */
package com.pelnoro.media_unit.healthstatus;

import android.animation.ValueAnimator;
import android.view.View;

class PulseAnimator extends ViewAnimator {
    private float pulse = 0;

    public PulseAnimator(View... views) {
        super(views);
    }

    @Override
    protected void onAnimationStart(View view) {
        pulse = 0;
    }

    @Override
    protected void onAnimationUpdate(ValueAnimator animation, View view) {
        // The cast needs an animator set up with float values, as ProgressView does with
        // setFloatValues.
        float scale = (Float) animation.getAnimatedValue();
        view.setScaleX(scale);
        view.setScaleY(scale);

    }

    @Override
    protected void onAnimationEnd(View view) {
    }
}
