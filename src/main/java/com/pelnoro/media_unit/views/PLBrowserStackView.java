/*
 * Overlay that hosts at most one web view for a timed browsing session. loadUrl destroys any
 * current web view and builds a new one of the configured type, sized, centered and loaded with
 * the URL after placeholder substitution. It then schedules clear to run after the timeout, which
 * destroys the web view and hides the overlay. Busy means a web view exists, and every visibility
 * change sends that state to both listener sets.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.AdBlocker;
import com.pelnoro.media_unit.objects.SiteBlocker;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PLBrowserStackView extends AbsoluteLayout {
  /**
   * 60 seconds, used when loadUrl is given a timeout of 0.
   */
  private static final int DEFAULT_TIMEOUT = 60 * 1000;
  public static OnBusyListeners<PLBrowserStackView> OnBusyListenersOnUI = new OnBusyListeners<PLBrowserStackView>(true);
  public static OnBusyListeners<PLBrowserStackView> OnBusyListeners = new OnBusyListeners<PLBrowserStackView>();

  protected PLWebView control;
  /**
   * When the pending clear is due; reset on every loadUrl.
   */
  public NTPDate endDate = null;

  public PLBrowserStackView(Context context) {
    super(context);
  }

  public PLBrowserStackView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public PLBrowserStackView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }

  /**
   * False when no activity or view can be found, since any exception is swallowed.
   */
  public static boolean isBusy() {
    boolean result = false;

    try {
      result = peekInstance().control != null;

    } catch (Exception ignored) {
    }

    return result;
  }

  public static PLBrowserStackView getInstance() {
    try {
      return ActivityMain.getInstance().findViewById(R.id.vwBrowserStack);

    } catch (Exception ignored) {
    }

    return null;
  }

  public static PLBrowserStackView peekInstance() {
    try {
      return ActivityMain.getInstance().findViewById(R.id.vwBrowserStack);

    } catch (Exception ignored) {
    }

    return null;
  }

  /**
   * Zero values fall back to defaults: width 0 on a 1920×1080 display becomes 1920, and a timeout
   * of 0 becomes 60 seconds.
   */
  public void loadUrl(String url, int width, int height, int timeOut, boolean bypassCache) {
    if (width == 0) {
      width = DisplayEx.getDefaultDisplaySize().w;
    }

    if (height == 0) {
      height = DisplayEx.getDefaultDisplaySize().h;
    }

    if (timeOut == 0) {
      timeOut = DEFAULT_TIMEOUT;
    }

    if (control != null) {
      control.onDestroy();
      control = null;
    }

    Map<String, String> substitutions = new HashMap<String, String>();

    substitutions.put("viewWidth", String.valueOf(width));
    substitutions.put("viewHeight", String.valueOf(height));

    // Fills the viewWidth and viewHeight placeholders with the final pixel size.
    url = URI.createURL(url, substitutions);
    // Cancels an earlier timeout so it can't clear the page about to be loaded.
    ThreadEx.removeCallbacks(clear);

    // An empty URL leaves no web view, so the overlay is hidden, yet a clear is still scheduled.
    if (!StringUtils.isEmpty(url)) {
      if (PLItemViewWeb.getDefaultWebViewClass() == PLWebViewDefault.class) {
        control = new PLWebViewDefault(getContext());

      } else {
        control = new PLWebViewXWalk(getContext());
      }

      // Blockers are attached only when the URL itself is not matched by AdBlocker.
      if (!AdBlocker.isUrl(AdBlocker.getInstance(), url)) {
        control.adBlocker = AdBlocker.getInstance();
        control.siteBlocker = SiteBlocker.getInstance();

      } else {
        control.adBlocker = null;
        control.siteBlocker = null;
      }

      control.desktopMode = true;
      control.setIsBypassingCache(bypassCache);
      control.size = new SizeEx(width, height);
      control.setFocusableInTouchMode(false);
      control.setVisibility(VISIBLE);
      control.setFocusable(false);
      control.prepare();

      // Added before reading layout params, so getLayoutParams returns the AbsoluteLayout params
      // the cast needs.
      addView(control);

      SizeEx displaySize = DisplayEx.getDefaultDisplaySize();
      LayoutParams layoutParams = (LayoutParams) control.getLayoutParams();

      // Centers the view on the display: 1280×720 on 1920×1080 gives x=320, y=180; a view larger
      // than the display gets a negative offset.
      layoutParams.x = (displaySize.w - width) / 2;
      layoutParams.y = (displaySize.h - height) / 2;
      layoutParams.width = width;
      layoutParams.height = height;

      control.setLayoutParams(layoutParams);
      control.setIsBypassingCache(bypassCache);
      control.size = new SizeEx(width, height);
      control.loadUrl(url, url);

      setBackgroundColor(ResourcesEx.getInstance().getColor(R.color.BrowserStackColor));
    }

    reloadVisibility();

    endDate = NTPDate.createFromFuture(timeOut);

    ThreadEx.runOnUIThread(clear, timeOut);
  }

  private void reloadVisibility() {
    boolean isBusyWithBrowsing = (control != null);
    setVisibility(isBusyWithBrowsing ? VISIBLE : GONE);
    OnBusyListenersOnUI.onState(isBusyWithBrowsing, this);
    OnBusyListeners.onState(isBusyWithBrowsing, this);
  }

  private void clear() {
    if (control != null) {
      control.onDestroy();
      control = null;
    }

    reloadVisibility();
  }

  private Runnable clear = new Runnable() {
    @Override
    public void run() {
      clear();
    }
  };
}
