/*
 * Static entry points that create the matching transition and start it immediately with go, so the
 * animation is already running when the call returns. Every method takes the same arguments: the
 * outgoing view, the incoming view, their shared parent, the duration in milliseconds, and a
 * listener. The listener's onAnimationEnd receives null when the transition finishes.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

import com.pelnoro.media_unit.views.PLItemViewBase;

public class TransitionEx {

   /**
    * The slide methods need toView for the listener to be called; a null fromView just skips the
    * outgoing slide.
    */
   public static void slideInFromLeft(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new SlideInFromLeftAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   }

   public static void slideInFromTop(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new SlideInFromTopAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   } 

   public static void slideInFromBottom(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new SlideInFromBottomAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   }

   public static void slideInFromRight(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new SlideInFromRightAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   }

   /**
    * Either view may be null here, but with both null the listener is never called.
    */
   public static void crossFade(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new CrossFadeAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   }

   /**
    * Both views must be non-null, and the duration is split evenly between the fade-out and the
    * fade-in.
    */
   public static void fade(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new FadeAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   }

   /**
    * With a null toView, the listener is called before this method returns.
    */
   public static void fadeIn(PLItemViewBase<?> fromView, PLItemViewBase<?> toView, ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      new FadeInAnimation(fromView, toView, parentView, duration, listenerAdapter).go();
   }
}
