/*
 * Base for the transitions. It holds the outgoing and incoming views, the parent, the duration in
 * milliseconds and the caller's end listener as public fields. Subclasses read these in go and may
 * clear the listener once it has fired. Construction first calls prepare, which on non-generic
 * unit types forces the system animator duration scale back to 1 so that durations play as given.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.shared.objects.ContextEx;

import java.lang.reflect.Method;

public abstract class TransitionAnimation {
   TransitionAnimation(PLItemViewBase fromView, PLItemViewBase toView, 
         ViewGroup parentView, int duration, AnimatorListenerAdapter listenerAdapter) {
      prepare();
      this.toView = toView;
      this.fromView = fromView;
      this.duration = duration;
      this.parentView = parentView;
      this.listenerAdapter = listenerAdapter;
   }

   public abstract void go();
   
   /**
    * The base returns null, meaning no interpolator is specified.
    */
   public Interpolator getInterpolator() {
      return null;
   }

   public static void prepare() {
      // Generic Android units keep whatever animator scale the system is set to.
      if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType())) {
         return;
      }
      try {
        // reset the system animator duration scale to 1 through the hidden ValueAnimator API
        if (Settings.Global.getFloat(ContextEx.getInstance().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 0) != 1) {
          Method m = ValueAnimator.class.getMethod("setDurationScale", float.class);

          m.invoke(null, 1.0f);
        }
      } catch (Exception e) {
        // Any failure in the settings read or the reflective call is printed and ignored, so
        // transitions still run at the current scale.
        e.printStackTrace();
      }
    }

   private static boolean prepared = false;
   public PLItemViewBase toView = null;
   public PLItemViewBase fromView = null;
   public int duration;
   public ViewGroup parentView;
   public AnimatorListenerAdapter listenerAdapter;
}
