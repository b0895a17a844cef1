// Stand-in for Flashbar (not served by any registry): describes how a flash bar enters or leaves the screen.
package com.andrognito.flashbar.anim;

import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/** Entry point for flash bar enter and exit animations. */
public class FlashAnim {

    private FlashAnim() {
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    /** Collects the parts of one animation; Flashbar turns it into a view animation with build(boolean). */
    public static class Builder {
        private boolean slide;
        private boolean alpha;
        private long duration;
        private Interpolator interpolator;

        /** Slides the bar in from (or out to) the top edge. */
        public Builder animateBar() {
            slide = true;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        /** Fades the bar in or out as well. */
        public Builder alpha() {
            alpha = true;
            return this;
        }

        public Builder overshoot() {
            interpolator = new OvershootInterpolator();
            return this;
        }

        public Builder accelerateDecelerate() {
            interpolator = new AccelerateDecelerateInterpolator();
            return this;
        }

        /** The animation bringing the bar on screen (enter) or taking it off (exit); it keeps its end state. */
        public Animation build(boolean enter) {
            AnimationSet set = new AnimationSet(true);
            if (slide) {
                set.addAnimation(new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, enter ? -1 : 0, Animation.RELATIVE_TO_SELF, enter ? 0 : -1));
            }
            if (alpha) {
                set.addAnimation(new AlphaAnimation(enter ? 0 : 1, enter ? 1 : 0));
            }
            set.setInterpolator(interpolator);
            set.setDuration(duration);
            set.setFillAfter(true);
            return set;
        }
    }
}
