/*
 * Fades fromView out and then fades toView in, each step taking half of the requested duration.
 * The two steps run as one sequential animator built with AnimatorEx.Builder, and the caller's
 * listener is called a single time when the sequence ends. Both views must be non-null. Both are
 * made visible before anything starts, with toView transparent and fromView opaque.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.media_unit.utils.AlphaAnimator;
import com.pelnoro.media_unit.views.PLItemViewBase;

public class FadeAnimation extends TransitionAnimation {
   private static final String TAG = FadeAnimation.class.getName();

   FadeAnimation(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      super(fromView, toView, parentView, duration, listenerAdapter);
   }

   @Override
   public void go() {
      // Resets the system animator duration scale again right before animating, on top of the
      // reset already done in the constructor.
      prepare();

      // set initial view state
      toView.setAlpha(0.0f);
      fromView.setAlpha(1.0f);
      
      toView.setVisibility(View.VISIBLE);
      fromView.setVisibility(View.VISIBLE);

      Log.d(TAG, "Start animation " + (fromView != toView) + " for " + duration + " ms");
         
         
      // Integer division halves the duration: 500 ms gives two 250 ms steps, and 301 ms gives two
      // 150 ms steps.
      final ValueAnimator fadeOutAnimation = new AlphaAnimator(fromView)
      .setMode(AlphaAnimator.Mode.FADE_OUT)
      .setDuration(duration / 2);
      final ValueAnimator fadeInAnimation = new AlphaAnimator(toView)
      .setMode(AlphaAnimator.Mode.FADE_IN)
      .setDuration(duration / 2);
         
      // Two plays with no delay make build return an AnimatorSet that runs the fade-out first and
      // the fade-in after it.
      final Animator fade = new AnimatorEx.Builder()
      .play(fadeOutAnimation)
      .play(fadeInAnimation)
      .build();
      
      fade.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) { }

         @Override
         public void onAnimationRepeat(Animator animation) { }

         @Override
         public void onAnimationEnd(Animator animation) {
            // The null check and the reset mean the caller's listener is reached at most once for
            // this transition.
            if (listenerAdapter != null) {
               listenerAdapter.onAnimationEnd(null);
               listenerAdapter = null;
            }
         }

         @Override
         public void onAnimationCancel(Animator animation) { }
      });
      
      fade.start();
   }
}
