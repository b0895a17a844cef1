/*
 * Runs a slide transition with view Animations. Subclasses supply one TranslateAnimation for the
 * outgoing view and one for the incoming view, and go starts both at once with the same duration.
 * The outgoing view becomes INVISIBLE when its slide ends. The caller's listener is called when
 * the incoming slide ends, so a transition without toView never reports completion.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pelnoro.media_unit.views.PLItemViewBase;

abstract class SlideTransitionAnimation extends TransitionAnimation
{
    SlideTransitionAnimation(PLItemViewBase fromView, PLItemViewBase toView,
            ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
        super(fromView, toView, parentView, duration, listenerAdapter);
      }
   
   @Override
   public void go () {
      if (fromView != null) {
         // slide out and hide fromView
         Animation animation = getTranslateAnimationForSourceView();
         // Each getter call builds a new TranslateAnimation, so the two views get separate
         // animation instances and separate listeners.
         animation.setDuration(duration);
         animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
   
            @Override
            public void onAnimationRepeat(Animation animation) { }
   
            @Override
            public void onAnimationEnd(Animation animation) {
               // A view Animation moves only the drawing, so without hiding it here fromView would
               // reappear at its original place when the animation ends. INVISIBLE keeps its
               // layout space, so the parent's layout does not shift.
               fromView.setVisibility(View.INVISIBLE);
            }
         });
         fromView.startAnimation(animation);
      }
      
      if (toView != null) {
         Animation animation = getTranslateAnimationForTargetView();
         animation.setDuration(duration);
         animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
               toView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
   
            @Override
            public void onAnimationEnd(Animation animation) {
               toView.setVisibility(View.VISIBLE);
               // The listener receives null as its animator argument, the same as in the fade
               // transitions.
               if (listenerAdapter != null) {
                  listenerAdapter.onAnimationEnd(null);
               }
            }
         });
         // Alpha is reset to 1 because a view left transparent by an earlier fade would otherwise
         // slide in unseen.
         toView.setAlpha(1.0f);
         toView.startAnimation(animation);
      }
   }


   /**
    * Must return a new animation describing fromView's motion relative to its parent. go then sets
    * its duration and listener.
    */
   protected abstract TranslateAnimation getTranslateAnimationForSourceView();

   protected abstract TranslateAnimation getTranslateAnimationForTargetView();
}
