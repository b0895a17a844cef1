/*
 * Shows or hides the soft keyboard for the view that has focus in the current activity, and offers
 * a hide that waits briefly for the input method's result. Each method does nothing, or returns
 * false, when no view has focus.
 */
package com.pelnoro.shared.objects;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputManagerEx {
  public static void hideKeyboard() {
    Activity activity = com.pelnoro.media_unit.utils.ApplicationEx.getCurrentActivity();
    View v = activity.getCurrentFocus();
    if (v != null) {
      InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm!=null) {
        imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
      }
    }
  }

  public static void showKeyboard() {
    Activity activity = com.pelnoro.media_unit.utils.ApplicationEx.getCurrentActivity();
    View v = activity.getCurrentFocus();
    if (v != null) {
      InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm!=null) {
        imm.showSoftInput( v, InputMethodManager.SHOW_IMPLICIT );
      }
    }
  }

  public static boolean hideKeyboardAsync(ResultReceiver resultReceiver) {
    Activity activity = com.pelnoro.media_unit.utils.ApplicationEx.getCurrentActivity();
    InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
    View v = activity.getCurrentFocus();
    if (v==null) return false;
    // Returns whether the request was sent; the outcome arrives later through resultReceiver.
    return imm.hideSoftInputFromWindow(v.getWindowToken(), 0, resultReceiver);
  }

  /**
   * Written by the receiver in hideKeyboardSync and volatile so the waiting thread sees the
   * callback's value.
   */
  private static volatile int keyboardResultCode;

  public static boolean hideKeyboardSync() {
    // A null handler lets onReceiveResult run on any thread, so the result is passed through the
    // volatile field.
    ResultReceiver receiver=new ResultReceiver( null ) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        keyboardResultCode=resultCode;
      }
    };
    // Preset so that a callback which never arrives counts as not hidden.
    keyboardResultCode= InputMethodManager.RESULT_UNCHANGED_HIDDEN;
    if (hideKeyboardAsync(receiver)) {
      // Wait up to 500 ms for the receiver to report the result
      try {
        int ms=500;
        // Each pass waits up to 10 ms and subtracts 10, so there are 50 passes, about 500 ms in
        // all, however early the result arrives.
        do {
          synchronized (receiver) {
            receiver.wait( 10 );
          }
          ms-=10;
        } while (ms>0);
        // Jumps to the catch below, the one place the result is checked; a real interrupt lands
        // there too.
        throw new InterruptedException();
      } catch (InterruptedException ignored) {
        // Only RESULT_HIDDEN counts, so a keyboard that was already hidden returns false.
        if (keyboardResultCode== InputMethodManager.RESULT_HIDDEN) return true;
      }
    }
    return false;
  }

}
