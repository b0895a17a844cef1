/*
 * A ValueAnimator that passes its start, end and per-frame update events to a fixed list of views,
 * calling the abstract hooks once per view. Subclasses therefore only describe what happens to a
 * single view. Each view is invalidated after every update so that the change is drawn. Cancel and
 * repeat call no hooks, though a cancelled animator still reports an end.
 */
package com.pelnoro.media_unit.healthstatus;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewAnimator extends ValueAnimator {
    private List<View> views = new ArrayList<View>();

    public ViewAnimator(View... views) {
        for (View v : views) {
            // Clears the flag that lets a view, such as a layout, skip its own drawing, so these
            // views take part in drawing.
            v.setWillNotDraw(false);
            this.views.add(v);
        }

        addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                for (View v : ViewAnimator.this.views) {
                    ViewAnimator.this.onAnimationStart(v);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                for (View v : ViewAnimator.this.views) {
                    ViewAnimator.this.onAnimationEnd(v);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (View v : ViewAnimator.this.views) {
                    // The hook receives this animator; it is the same object as the listener's
                    // argument.
                    ViewAnimator.this.onAnimationUpdate(ViewAnimator.this, v);
                    v.invalidate();
                }
            }
        });
    }

    protected abstract void onAnimationUpdate(ValueAnimator animator, View v);

    protected abstract void onAnimationStart(View v);

    protected abstract void onAnimationEnd(View v);
}
