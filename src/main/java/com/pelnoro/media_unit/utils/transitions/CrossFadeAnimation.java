/*
 * Fades toView in while fromView fades out, both at once and over the full duration. The caller's
 * listener is called a single time after every running fade has finished. Either view may be
 * missing. toView is attached to parentView if it has no parent, and fromView ends up GONE.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.media_unit.views.PLItemViewBase;

class CrossFadeAnimation extends TransitionAnimation {
   CrossFadeAnimation(PLItemViewBase fromView, PLItemViewBase toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      super(fromView, toView, parentView, duration, listenerAdapter);
   }

   @Override
   public void go () {
      // aggregate animation listeners
      AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
         // Counts the fades that will report an end. With both views present, count starts at 2:
         // the first end leaves 1, and the second reaches 0 and fires the listener. With both
         // views null, nothing runs and the listener is never called.
         int count = 0;
         {
            if (toView != null) count++;
            if (fromView != null) count++;
         }
         @Override
         public void onAnimationEnd(Animator animation) {
            count--;
            if (count == 0) {
               listenerAdapter.onAnimationEnd(null);
               // Cleared so the caller's listener is reached at most once.
               listenerAdapter = null;
            }
         }
      };

      if (toView != null) {
         toView.setAlpha(0.0f);
         toView.setVisibility(View.VISIBLE);
         // Brought to the front so the view fading in draws over fromView.
         toView.bringToFront();
         
         if (toView.getParent() == null) {
            parentView.addView(toView);
         }
         
         toView.animate().alpha(1.0f)
         .setDuration(duration)
         .setListener(listener);
      }

      // fade out and hide fromView
      if (fromView != null) {
         fromView.setAlpha(1.0f);
         fromView.animate().alpha(0.0f)
         .setDuration(duration)
         .setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
               // fromView is hidden before the end is forwarded, so it is already GONE when the
               // caller's listener runs.
               fromView.setVisibility(View.GONE);
               listener.onAnimationEnd(animation);
            }
         });
      }
   }
}
