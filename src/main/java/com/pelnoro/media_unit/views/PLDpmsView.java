/*
 * Keeps a weak static reference to the most recently constructed instance, so getInstance can
 * reach it without keeping it alive; each construction and setVisibility call is logged.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class PLDpmsView extends FrameLayout {
  private static final String TAG = PLDpmsView.class.getSimpleName();
  /**
   * The last constructed view replaces any earlier one.
   */
  private static WeakReference<PLDpmsView> instance;

  public PLDpmsView(Context context) {
    super(context);
    Log.d(TAG, "Dpms created");
    instance = new WeakReference<PLDpmsView>(this);
  }

  public PLDpmsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.d(TAG, "Dpms created");
    instance = new WeakReference<PLDpmsView>(this);
  }

  public PLDpmsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Log.d(TAG, "Dpms created");
    instance = new WeakReference<PLDpmsView>(this);
  }

  public static PLDpmsView getInstance() {
    // Null if none has been constructed or the view has been garbage collected.
    return (instance != null) ? instance.get() : null;
  }

  @Override
  public void setVisibility(int visibility) {
    Log.d(TAG, "Dpms shown");
    super.setVisibility(visibility);
  }
}
