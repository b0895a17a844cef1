/*
 * Frame layout that always reports a 100×100 size, whatever its parent offers.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.media_unit.controls.FrameLayoutEx;

@SuppressWarnings("unused")
public class HiddenView extends FrameLayoutEx {
  public HiddenView(Context context) {
    super(context);
  }

  public HiddenView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HiddenView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Set after super so the children are still measured with the parent's specs, while this
    // view's own size is fixed.
    setMeasuredDimension(100, 100);
  }
}
