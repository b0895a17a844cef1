/*
 * Animates the text color of the views handed to the ViewAnimator base, from one color to another.
 * On each frame update it blends the two colors in ARGB space. setColors must be called before the
 * animation runs. The start and end hooks do nothing.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.pelnoro.media_unit.healthstatus.ViewAnimator;

public class ColorAnimator extends ViewAnimator {
   private static final String TAG = ColorAnimator.class.getName();

   public ColorAnimator(View... view) {
      super(view);
      // AccelerateInterpolator with factor 2 makes the blend change slowly at first and quickly
      // near the end.
      setEvaluator(evaluator);
      setInterpolator(new AccelerateInterpolator(2.0f));
   }
   
   public void setColors(int... colors) {
      // Only the first two values are used, and passing fewer than two throws
      // ArrayIndexOutOfBoundsException.
      this.color1 = colors[0];
      this.color2 = colors[1];
   }

   @Override
   protected void onAnimationUpdate(ValueAnimator animator, View view) {
      float fraction = animator.getAnimatedFraction();
      // The cast below means every animated view must be a TextView.
      int color = (Integer)evaluator.evaluate(fraction, color1, color2);
      ((TextView)view).setTextColor(color);
   }

   @Override
   protected void onAnimationEnd(View view) {
   }

   @Override
   protected void onAnimationStart(View view) {
   }
   
   private ArgbEvaluator evaluator = new ArgbEvaluator();
   private int color1;
   private int color2;
}
