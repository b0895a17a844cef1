/*
 * Fades toView in over the full duration while fromView stays visible and opaque underneath, then
 * calls the caller's listener a single time. When toView is null, nothing is animated and the
 * listener is called at once, before go returns. When toView is non-null, fromView must also be
 * non-null, because it is reset at the same time.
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

class FadeInAnimation extends TransitionAnimation {
   private static final String TAG = FadeInAnimation.class.getName();

   FadeInAnimation(PLItemViewBase fromView, PLItemViewBase toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      super(fromView, toView, parentView, duration, listenerAdapter);
   }

   @Override
   public void go () {

      if (toView != null) {
         // set initial view state
         toView.setAlpha(0.0f);
         // fromView is forced opaque and visible, so it shows through until toView reaches full
         // alpha, and it is not hidden afterwards.
         fromView.setAlpha(1.0f);
         
         toView.setVisibility(View.VISIBLE);
         fromView.setVisibility(View.VISIBLE);
         
         Log.d(TAG, "Start animation " + (fromView != toView) + " for " + duration + " ms");
         
         final ValueAnimator fadeInAnimation = new AlphaAnimator(toView)
         .setMode(AlphaAnimator.Mode.FADE_IN)
         .setDuration(duration);
         
         // With a single play, build returns fadeInAnimation itself rather than a set.
         final Animator fade = new AnimatorEx.Builder()
         .play(fadeInAnimation)
         .build();
         
         fade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
               Log.d(TAG, "Started animation");
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) {
               Log.d(TAG, "Ended animation");

               // The null check and the reset make the callback fire at most once for this
               // transition.
               if (listenerAdapter != null) {
                  listenerAdapter.onAnimationEnd(null);
                  listenerAdapter = null;
               }

            }
            
            @Override
            public void onAnimationCancel(Animator animation) { }
         });
         
         fade.start();
      } else {
         // The same one-time callback, called synchronously here, so callers waiting on it still
         // continue when there is nothing to show.
         if (listenerAdapter != null) {
            listenerAdapter.onAnimationEnd(null);
            listenerAdapter = null;
         }
      }
   }
}
