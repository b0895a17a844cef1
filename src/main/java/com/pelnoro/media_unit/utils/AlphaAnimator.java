package com.pelnoro.media_unit.utils;

import android.animation.ValueAnimator;
import android.view.View;

import com.pelnoro.media_unit.healthstatus.ViewAnimator;

/**
 * Fades its views in (alpha 0 to 1) or out (alpha 1 to 0), depending on the mode.
 */
public class AlphaAnimator extends ViewAnimator {

    public enum Mode {
        FADE_IN,
        FADE_OUT
    }

    public AlphaAnimator(View... views) {
        super(views);
        setMode(Mode.FADE_IN);
    }

    public AlphaAnimator setMode(Mode mode) {
        if (mode == Mode.FADE_OUT)
            setFloatValues(1.0f, 0.0f);
        else
            setFloatValues(0.0f, 1.0f);
        return this;
    }

    @Override
    protected void onAnimationUpdate(ValueAnimator animator, View view) {
        view.setAlpha((Float) animator.getAnimatedValue());
    }

    @Override
    protected void onAnimationStart(View view) {
    }

    @Override
    protected void onAnimationEnd(View view) {
    }
}
