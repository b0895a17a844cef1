/*
 * Wraps an Animator so that start and end tolerate a missing root, and provides a Builder that
 * chains animators to run one after another. Builder.play queues animators and shifts the next one
 * by any pending delay. build turns the queue into a single Animator: the animator itself when one
 * was queued, or a sequential AnimatorSet when there are more. The other calls pass straight to
 * the wrapped root.
 */
package com.pelnoro.media_unit.utils.transitions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnimatorEx extends Animator {
   private final static String TAG = AnimatorEx.class.getName();

   @Override
   public void start() {
      // With no root, start logs an error and returns instead of throwing.
      if (root == null) {
         Log.e(TAG, "root animation is null!");
      } else {
         root.start();
      }
   }
   @Override
   public void end() {
      if (root == null) {
         return;
      }
      root.end();
   }
   @Override
   public void cancel() {
      root.cancel();
   }
   @Override
   public void pause() {
      root.pause();
   }
   @Override
   public void resume() {
      root.resume();
   }
   @Override
   public long getStartDelay() {
      return root.getStartDelay();
   }
   @Override
   public void setStartDelay(long startDelay) {
      root.setStartDelay(startDelay);
   }
   @Override
   public Animator setDuration(long duration) {
      return root.setDuration(duration);
   }
   @Override
   public long getDuration() {
      return root.getDuration();
   }
   @Override
   public void setInterpolator(TimeInterpolator value) {
      root.setInterpolator(value);
   }
   @Override
   public boolean isRunning() {
      return root.isRunning();
   }
   
   private AnimatorEx(Animator root) {
      this.root = root;
   }
   
   private final Animator root;
   

   /**
    * Collects animators in play order, and build reads whatever the list holds at that moment.
    */
   public static class Builder {
      public Builder play(Animator animator) {
         // A delay set by delay() applies only to the next animator played and is then cleared.
         // For example, delay(200).play(a).play(b) starts a 200 ms late and starts b right after
         // a.
         if (hasDelay()) {
            animator.setStartDelay(delay);
            clearDelay();
         }
         
         animators.add(animator);
         return this;
      }
      /**
       * The varargs animators are grouped into one AnimatorSet that plays them together, and that
       * set counts as a single step in the sequence.
       */
      public Builder play(Animator... animator) {
         AnimatorSet set = new AnimatorSet();
         set.playTogether(animator);
         return play(set);
      }
      
      public Builder delay(long delay) {
         this.delay = delay;
         return this;
      }
      public Animator build() {
         // With nothing queued, build returns null, so callers must check the result before adding
         // listeners or starting it.
         if (animators.isEmpty()) return null;
         if (animators.size() > 1) {
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(animators);
            return set;
         } else return animators.get(0);
      }
      
      /**
       * -1 means "no pending delay", so calling delay(-1) has the same effect as never calling
       * delay.
       */
      static final long INVALID_DELAY = -1;
      long delay = INVALID_DELAY;
      protected boolean hasDelay() { return delay != INVALID_DELAY; }
      protected void clearDelay() { delay = INVALID_DELAY; }
      
      
      List<Animator> animators = new ArrayList<Animator>();
      
   }
}
