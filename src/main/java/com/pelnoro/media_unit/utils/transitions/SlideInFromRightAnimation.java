/*
 * Supplies the translations for a horizontal slide: toView enters from the right edge while
 * fromView leaves to the left. Both are measured in parent widths, and the base class runs them
 * together.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pelnoro.media_unit.views.PLItemViewBase;

class SlideInFromRightAnimation extends SlideTransitionAnimation {
   SlideInFromRightAnimation(PLItemViewBase fromView, PLItemViewBase toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      super(fromView, toView, parentView, duration, listenerAdapter);
   }

   @Override
   protected TranslateAnimation getTranslateAnimationForSourceView() {
      // X moves from 0 to -1 parent width, for example to -1280 px in a parent 1280 px wide, so
      // the view ends just past the left edge.
      return new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0, 
            Animation.RELATIVE_TO_PARENT, -1, 
            Animation.RELATIVE_TO_PARENT, 0, 
            Animation.RELATIVE_TO_PARENT, 0);
   }

   @Override
   protected TranslateAnimation getTranslateAnimationForTargetView() {
      // X starts one parent width to the right, just off the right edge, and ends at the view's
      // place.
      return new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 1, 
            Animation.RELATIVE_TO_PARENT, 0, 
            Animation.RELATIVE_TO_PARENT, 0, 
            Animation.RELATIVE_TO_PARENT, 0);
   }

}
