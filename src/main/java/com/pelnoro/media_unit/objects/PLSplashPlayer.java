/*
 * Shows and hides an overlay item on the screen singleton and pauses the current view while the
 * overlay is up. acquire deactivates the current view, invalidates every nested PLWebView on
 * PHILIPS_4050D units, and returns the state from showOverlay. release takes that state back,
 * hides the overlay and reactivates whichever view is current at that time. peek only queries
 * peekOverlay and leaves playback alone.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.views.PLOverlayState;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;
import com.pelnoro.media_unit.views.PLWebView;
import com.pelnoro.shared.objects.ViewEx;

import java.util.List;

public class PLSplashPlayer
{
		private static final String TAG = "com.pelnoro.media_unit.objects.PLSplashPlayer";

		/**
		 * Returns false when there is no item or no screen view.
		 */
		public static boolean peek(PLItemBase item, String layerName)
		{
				if (item == null)
				{
						return false;
				}
				PLScreenView screenView = PLScreenView.getInstance();
				if (screenView == null)
				{
						return false;
				}
				return screenView.peekOverlay(item, layerName);
		}

		/**
		 * Returns null without deactivating anything when the item or screen view is missing.
		 * release ignores null, so the result can always be passed to it.
		 */
		public static PLOverlayState acquire(PLItemBase item, String layerName)
		{
				if (item == null)
				{
						return null;
				}
				Log.d(TAG, "acquire");

				PLScreenView screenView = PLScreenView.getInstance();
				if (screenView == null)
				{
						return null;
				}
            /* Выключим воспроизведение (на время оверлея) */
				PLViewView viewView = screenView.getCurrentView();
				if (viewView != null)
				{
            /* Только если есть текущий вид */
						viewView.onDeactivate();
				}
            /* На PHILIPS_4050D перерисовываем все WebView перед показом оверлея */
				if (UnitTypeConstants.getUnitType() == UnitTypeConstants.PHILIPS_4050D)
				{
						List<PLWebView> webViews = ViewEx.getRecursiveChildrenOfClass(screenView, PLWebView.class);
						for (PLWebView webView : webViews)
						{
								webView.invalidate();
						}
				}
				return screenView.showOverlay(item, layerName);
		}

		public static void release(PLOverlayState overlayState)
		{
				if (overlayState == null)
				{
						return;
				}
				Log.d(TAG, "release");
				PLScreenView screenView = PLScreenView.getInstance();
				if (screenView == null)
				{
						return;
				}
				screenView.hideOverlay(overlayState);
            /* Включим воспроизведение */
				PLViewView viewView = screenView.getCurrentView();
				if (viewView != null)
				{
						/* Если нет текущего - включать и так нельзя */
						viewView.onActivate();
				}
		}
}
