// Stand-in for Flashbar (not served by any registry): shows the flash_bar_view layout over the activity and dismisses it.
package com.andrognito.flashbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.andrognito.flashbar.anim.FlashAnim;
import com.andrognito.flashbar.databinding.FlashBarViewBinding;

/**
 * A bar with a title and a message, added on top of the activity's content view. With a duration
 * it dismisses itself that long after its enter animation; with an overlay, the dimmed rest of the
 * screen takes no touches while it is shown.
 */
public class Flashbar {

    private static final int OVERLAY_COLOR = Color.parseColor("#8A000000");

    private final Activity activity;
    private final Gravity gravity;
    private final long duration;
    private final Integer backgroundColor;
    private final Integer messageColor;
    private final String title;
    private final String message;
    private final boolean overlay;
    private final FlashAnim.Builder enterAnimation;
    private final FlashAnim.Builder exitAnimation;

    private FrameLayout host;

    private Flashbar(Builder builder) {
        activity = builder.activity;
        gravity = builder.gravity;
        duration = builder.duration;
        backgroundColor = builder.backgroundColor;
        messageColor = builder.messageColor;
        title = builder.title;
        message = builder.message;
        overlay = builder.overlay;
        enterAnimation = builder.enterAnimation;
        exitAnimation = builder.exitAnimation;
    }

    public void show() {
        activity.runOnUiThread(() -> {
            if (host != null) {
                return;
            }
            FlashBarViewBinding bar = FlashBarViewBinding.inflate(activity.getLayoutInflater());
            bar.fbTitle.setText(title);
            bar.fbMessage.setText(message);
            if (messageColor != null) {
                bar.fbMessage.setTextColor(messageColor);
            }
            if (backgroundColor != null) {
                bar.getRoot().setBackgroundColor(backgroundColor);
            }
            for (View unused : new View[] {bar.fbIcon, bar.fbLeftProgress, bar.fbRightProgress,
                    bar.fbPrimaryAction, bar.fbSecondaryActionContainer}) {
                unused.setVisibility(View.GONE);
            }

            host = new FrameLayout(activity);
            if (overlay) {
                host.setBackgroundColor(OVERLAY_COLOR);
                host.setClickable(true);
            }
            host.addView(bar.getRoot(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity.value));
            ((ViewGroup) activity.findViewById(android.R.id.content))
                    .addView(host, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            long entering = 0;
            if (enterAnimation != null) {
                Animation animation = enterAnimation.build(true);
                bar.getRoot().startAnimation(animation);
                entering = animation.getDuration();
            }
            if (duration > 0) {
                host.postDelayed(this::dismiss, entering + duration);
            }
        });
    }

    /** Plays the exit animation, then removes the bar. Does nothing if the bar is not shown. */
    public void dismiss() {
        activity.runOnUiThread(() -> {
            if (host == null) {
                return;
            }
            final FrameLayout shown = host;
            host = null;
            long leaving = 0;
            if (exitAnimation != null) {
                Animation animation = exitAnimation.build(false);
                shown.getChildAt(0).startAnimation(animation);
                leaving = animation.getDuration();
            }
            shown.postDelayed(() -> ((ViewGroup) shown.getParent()).removeView(shown), leaving);
        });
    }

    public enum Gravity {
        TOP(android.view.Gravity.TOP);

        final int value;

        Gravity(int value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Activity activity;
        private Gravity gravity = Gravity.TOP;
        private long duration;
        private Integer backgroundColor;
        private Integer messageColor;
        private String title;
        private String message;
        private boolean overlay;
        private FlashAnim.Builder enterAnimation;
        private FlashAnim.Builder exitAnimation;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        /** How long, in ms, the bar stays before dismissing itself; without one it stays until dismiss(). */
        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder messageColor(int color) {
            messageColor = color;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /** Dims the rest of the screen and blocks touches to it while the bar is shown. */
        public Builder showOverlay() {
            overlay = true;
            return this;
        }

        public Builder enterAnimation(FlashAnim.Builder animation) {
            enterAnimation = animation;
            return this;
        }

        public Builder exitAnimation(FlashAnim.Builder animation) {
            exitAnimation = animation;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
