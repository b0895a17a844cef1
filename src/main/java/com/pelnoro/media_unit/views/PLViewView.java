/*
 * Shows one PLView as a stack of PLLayerView children inside an absolute-positioned container. The
 * container is scaled to the display size. reloadData takes the available layers (active, positive
 * view size, sorted by order) and creates or updates one child per layer key in the views map. It
 * then restacks the children and removes any child whose key is no longer available. Playback and
 * lifecycle calls are passed down to the children. The first-render listener fires once, when
 * every available layer reports rendered or when its timeout runs out. Running state and snapshots
 * gather per-layer state for JSON output.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.interfaces.OnFirstRenderListener;
import com.pelnoro.media_unit.interfaces.OnLayerListener;
import com.pelnoro.media_unit.interfaces.OnViewListeners;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLPlaybackCatchupJob;
import com.pelnoro.media_unit.objects.PLPlayerPlaylist;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ColorUtils;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.Scale;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ViewEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLViewView extends ObjectView<PLView> {

    private static final String TAG = PLViewView.class.getName();

	/**
	 * Stored here so that layer views created later in getView start in the current playback
	 * state.
	 */
	public PLPlaybackState playbackState = PLPlaybackState.INITIALIZING;
	
	protected AbsoluteLayout vwViewContentsContainer;

	/**
	 * Places a layer at its own xpos/ypos with its xres/yres size, in the unscaled coordinates of
	 * the container.
	 */
	public static AbsoluteLayout.LayoutParams getLayoutParamsForItem(PLView object, PLLayer item) {
		return new AbsoluteLayout.LayoutParams(item.xres, item.yres, item.xpos, item.ypos);
	}
	/**
	 * Sizes the whole container to the view's own xres/yres at the origin; scaling is applied
	 * separately in reloadData.
	 */
	public static AbsoluteLayout.LayoutParams getLayoutParamsForItem(PLView object) {
		getScale(object);
		return new AbsoluteLayout.LayoutParams(object.xres, object.yres, 0, 0);
	}

    /**
     * Layer views are keyed by layer.key, so two layers sharing a key share one child view.
     */
    private String getKey(PLLayer layer) {
        if (layer == null) return null;
        return layer.key;
    }

    /**
     * Looks up an existing child without creating one, so isRendered can inspect children without
     * side effects.
     */
    private PLLayerView findView(PLLayer layer) {
	    return views.get(getKey(layer));
	}

    private PLLayerView peekView(PLLayer layer) {
        return views.get(getKey(layer));
    }

    /**
     * Returns the child view for a layer, creating, wiring and attaching it on first request.
     * Because of this, callers such as getCurrentViews and getRunningState create views as a side
     * effect.
     */
    public PLLayerView getView(PLLayer layer) {
		String key = getKey(layer);
		PLLayerView view = views.get(key);
        if (view == null) {
            Log.d(TAG, String.format("View Log : Creating layer %s", key));
            view = new PLLayerView(getContext());

			// Forwards the layer's events to OnViewListeners with this view as the source; a
			// rendered layer also triggers the first-render check.
			view.OnLayerListeners.add(new OnLayerListener() {
				@Override
				public void onTick(PLLayerView view) {
					OnViewListeners.onLayerTick(PLViewView.this, view);
				}

				@Override
				public void onRendered(PLLayerView view, PLItemViewBase<?> itemView) {
					OnViewListeners.onLayerRendered(PLViewView.this, view, itemView);

					onRender();
				}

				@Override
				public void onStateChanged(PLLayerView view, PLListState state) {
					OnViewListeners.onLayerStateChanged(PLViewView.this, view, state);
				}
			});
			view.setLayoutParams(getLayoutParamsForItem(object, layer));
			view.setFocusable(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.setFocusedByDefault(false);
			view.setFocusableInTouchMode(false);
			view.setVisibility(VISIBLE);
			view.setObject(layer);
			// A catch-up snapshot set through setRunningState seeds a newly created layer with its
			// saved state, looked up by layer.
			if (initialState != null) {
				PLListState state = initialState.layers.get(layer);
				if (state != null) {
				    view.setRunningState(state);
				}
			}
			view.setPlaybackState(playbackState);

            Log.d(TAG, "Layer size " + layer.xres + " x " + layer.yres);
			vwViewContentsContainer.addView(view, layer.xres, layer.yres);
			views.put(getKey(layer), view);
		}
		// Applied on every call, so an existing child picks up changed position or size from the
		// current layer object.
		view.setLayoutParams(getLayoutParamsForItem(object, layer));

		return view;
	}


	/**
	 * Returns the factors that stretch the view's xres/yres to the display, or null when the view
	 * has no size or already matches. For example, a 1920x1080 view with an effective display size
	 * of 1280x720 gives 1280/1920 = 0.6667 on both axes.
	 */
	public static Scale getScale(PLView object) {

		SizeEx layerSize = new SizeEx(object.xres, object.yres);

		if (SizeEx.isEmpty(layerSize)) return null;

		// The display size is turned to landscape when the view is wider than tall, and to
		// portrait otherwise, before the matching side pair is picked.
		SizeEx displaySize = new SizeEx(DisplayEx.getDefaultDisplaySize().toOrientation(object.xres > object.yres ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT));
		SizeEx effectiveLayerSize = layerSize.isPortrait() ? displaySize.getPortrait() : displaySize.getLandscape();

		// No scaling needed if the view already matches the display
		if (SizeEx.isEqual(layerSize, effectiveLayerSize)) return null;

		double xscale = effectiveLayerSize.w / (double)layerSize.w;
		double yscale = effectiveLayerSize.h / (double)layerSize.h;

        Log.d(TAG, "Found scale " + xscale + "," + yscale);
		return new Scale(xscale, yscale);
	}
	public Scale getCurrentScale() {
		return getScale(object);
	}
	/**
	 * Returns the keys of existing children whose layer is no longer available; reloadData removes
	 * these.
	 */
	public Collection<String> getPurgeableViews() {

		Set<String> preservedKeys = new HashSet<>(
				ListsEx.<PLLayer, String>transform(
						getAvailableLayers(),
						new Function<PLLayer, String>() {
							@Override
							public String apply(PLLayer layer) {
								return getKey(layer);
							}
						}
				)
		);

		return ListsEx.filter(
			views.keySet(),
			new Predicate<String>() {
				@Override
				public boolean apply(String key) {
					return !preservedKeys.contains(key);
				}
			}
		);
	}
	private void gc() {
		gc(false);
	}
	private void gc(boolean destroying) {
		gc(getPurgeableViews());
	}
	private void gc(Collection<String> purgableKeys) {
		gc(purgableKeys, false);
	}
	/**
	 * Copies the keys before looping, because each removal edits the views map, which may be the
	 * very key set being iterated (as in onDestroy).
	 */
	private void gc(Collection<String> purgableKeys, boolean destroying) {
		if (CollectionsEx.isEmpty(purgableKeys)) return;
		for(String key : new ArrayList<String>(purgableKeys)) gc(key, destroying);
	}
	public void onDestroy() {
		gc(views.keySet(), true);
	}
	private void gc(String key) {
		gc(key, false);
	}
	/**
	 * Hides the child, destroys it and detaches it from its parent. The map entry is removed even
	 * when no view was stored for the key.
	 */
	private void gc(String key, boolean destroying) {
		Log.d(this.getClass().getName(), String.format("Garbage collecting %s", key));

		PLLayerView view = views.get(key);

		if (view != null) {
            view.setVisibility(GONE);
			view.setAlpha(0.01f);
			view.onDestroy();
			((ViewGroup)view.getParent()).removeView(view);
		}

		views.remove(key);
	}
	/**
	 * The sort by comparatorByOrder sets the stacking: reloadZOrder brings each child to the front
	 * in this order, so the last layer ends up on top.
	 */
	private List<PLLayer> getAvailableLayers() {
		return ListsEx.sorted(ListsEx.filter(object.layers, new Predicate<PLLayer>() {
			@Override
			public boolean apply(PLLayer element) {
				return isAvailable(element);
			}
		}), PLLayer.comparatorByOrder);
	}
	/**
	 * Inflation must finish before reloadData, because reloadData does nothing while the container
	 * is null.
	 */
	protected @Override void onInflate(Context context) {

		setContentView(R.layout.view_view);

		vwViewContentsContainer = (AbsoluteLayout)findViewById(R.id.vwViewContentsContainer);

		setMeasureAllChildren(true);

		this.reloadData();
	}
	public boolean isActive() {
		return getVisibility() == VISIBLE;
	}
	/**
	 * A layer counts only when it is non-null, active and has a positive viewWidth and viewHeight;
	 * a zero-sized layer gets no child and is removed.
	 */
	private boolean isAvailable(PLLayer item) {
		return item != null && item.viewHeight > 0 && item.viewWidth > 0 && item.active;
	}
	/**
	 * Rebuilds the children from the current object. It updates existing children first, then
	 * resets the container size and scale, then creates and shows missing children. Finally it
	 * restacks the children, removes stale ones and asks for layout.
	 */
	protected @Override void reloadData() {

		if (object == null) return;
		if (vwViewContentsContainer == null) return;

		reloadBackgroundColor();

		// Set default layout params
		final List<PLLayer> layers = getAvailableLayers();
        for(PLLayer item : layers) {
            PLLayerView view = peekView(item);
            if (view != null) {
                view.setLayoutParams(getLayoutParamsForItem(object, item));
                view.setObject(item);
            }
        }

		Scale scale = getScale(object);

		vwViewContentsContainer.setLayoutParams(getLayoutParamsForItem(object));
        // A null scale becomes 1,1, so a view that now matches the display clears any earlier
        // scaling.
        if (scale == null) scale = new Scale(1, 1);
		if (scale != null) {
			vwViewContentsContainer.setScaleX((float)scale.x);
			vwViewContentsContainer.setScaleY((float)scale.y);
			// Pivot at the top-left corner keeps the scaled content anchored at the origin instead
			// of shrinking toward the centre.
			vwViewContentsContainer.setPivotX(0);
			vwViewContentsContainer.setPivotY(0);
		}

		// Create missing layer views and show them
        for(PLLayer item : layers) {
            PLLayerView view = getView(item);
            if (view != null) {
                // Full alpha and VISIBLE are set here because a child may have been hidden
                // earlier.
                view.setAlpha(1);
                view.setVisibility(VISIBLE);
            }
        }

		reloadZOrder();
		gc();

        requestLayout();
	}
	private void reloadZOrder() {

		for(PLLayer layer : getAvailableLayers()) {
			View view = getView(layer);
			if (view != null) view.bringToFront();
		}
	}
    protected int getDefaultBackgroundColor() {
        return Color.WHITE;
    }
	/**
	 * Uses the subclass default unless the object names a color. The object's color gets a "#"
	 * prefix before parsing, and an unparsable string falls back to white rather than the default.
	 * An experimental "viewBackgroundColor" option overrides both; any exception while reading it
	 * keeps the earlier result.
	 */
	protected int getBackgroundColor() {
        int result = getDefaultBackgroundColor();
        if (!StringUtils.isEmpty(object.backgroundColor)) {
            result = ColorUtils.parseColor(StringEx.addPrefix(object.backgroundColor, "#"), Color.WHITE);
        }
        try {

            result = PLResponse.getInstance().getExperimentalOptions().getColor("viewBackgroundColor", result);

        } catch (Exception ex) {
        }

		return result;
	}
	protected void reloadBackgroundColor() {
		vwViewContentsContainer.setBackgroundColor(getBackgroundColor());
	}
	/**
	 * Returning false tells Android no offscreen buffer is needed when this view is drawn with
	 * alpha.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
	@Override
	public boolean isOpaque() {
		return true;
	}
	/**
	 * Lists the PLLayerView children actually attached to the container, whatever their
	 * visibility.
	 */
	public List<PLLayerView> getVisibleLayers() {
        return ViewEx.getChildrenOfClass(vwViewContentsContainer, PLLayerView.class);
    }

    /**
     * Child layer views by layer key; the only store that getView, gc and the activation calls
     * use.
     */
    private Map<String, PLLayerView> views = new HashMap<>();
	public boolean isPaused() {
		// Requires a PLScreenView ancestor, which decides whether this view counts as paused.
		return ((PLScreenView)ViewEx.getParentOfClass(this.getParent(), PLScreenView.class)).isPaused(this);
	}
    private Date initialStartDate;

	private static final float defaultVolumeBaseLevel = 0.5f;
	public boolean playPrev() {
		// The default implementation does nothing
		return true;
	}
	@Override
	public void onPause() {
		// Goes through getCurrentViews, so pausing also creates views for available layers that
		// have none yet.
		for(PLLayerView layer : getCurrentViews()) layer.onPause();
	}
	@Override
	public void onResume() {
		for(PLLayerView layer : getCurrentViews()) layer.onResume();
	}
	public List<PLLayerView> getCurrentViews() {
		return ListsEx.transform(getAvailableLayers(), new Function<PLLayer, PLLayerView>() {
            @Override
            public PLLayerView apply(PLLayer layer) {
                return getView(layer);
            }
        });
	}

    private PLPlaybackCatchupJob.Snapshot initialState;

    public void setRunningStart(Date date) {
        this.initialStartDate = date;
    }
    public void setRunningState(PLPlaybackCatchupJob.Snapshot initialState) {
	    this.initialState = initialState;
    }
    /**
     * Collects each available layer's running state in layer order; getView creates missing
     * children along the way.
     */
    public State getRunningState(PLPlayerPlaylist.Options options) {

	    State result = new State();

        for(PLLayer layer : this.getAvailableLayers()) {
            PLLayerView view = getView(layer);
            if (view == null) continue;

            result.layers.add(view.getRunningState(options));
        }

		return result;
	}
	/**
	 * Uses peekView so no child is created; layers without a child produce null before the filter
	 * is applied.
	 */
	public State.Snapshot getRunningSnapshot() {
		
		State.Snapshot result = new State.Snapshot();
		
		result.object = this.object;
		result.layers = ListsEx.filter(ListsEx.transform(getAvailableLayers(), new Function<PLLayer, PLLayerView.State.Snapshot>() {
			@Override
			public PLLayerView.State.Snapshot apply(PLLayer e) {

				PLLayerView view = peekView(e);
				if (view == null) return null;
				
				return view.getRunningSnapshot();
			}
		}));

		return result;
	}
	/**
	 * A static class to be used as a client output
	 */
	public static class State {
		public List<PLLayerView.State> layers = new ArrayList<>();
		public State() {}
		/**
		 * Parse json
		 * @param json JSON to parse
		 */
        public State(JSONObjectEx json) {
            try {
                layers = new ArrayList<>();
                for(JSONObjectEx object : json.getJSONObjects("layers")) {
                    layers.add(new PLLayerView.State(object));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
		/**
		 * Serialize to json
		 * @return The JSON
		 */
        public JSONObject toJSON() {

	        JSONObject result = new JSONObject();

	        try {
		        JSONArray array = new JSONArray();

		        // Puts each layer state at the same index in the "layers" array, keeping list
		        // order.
		        for (int i = 0; i < layers.size(); i++) {

			        array.put(i, layers.get(i).toJSON());
				}

		        result.put("layers", array);

	        } catch (JSONException ex) {
				ex.printStackTrace();
	        }

	        return result;
        }
		/** 
		 * Snapshot of viewview
		 */
		public static class Snapshot {
			public PLView object;
			public List<PLLayerView.State.Snapshot> layers;

			/**
			 * A JSON to serialize
			 * @return The JSon
			 */
			public JSONObject toJSON() {

				try {
					JSONObject result = new JSONObject();

					result.put("id", object.id);

					JSONArray layersArray = new JSONArray();

					for(PLLayerView.State.Snapshot layer : layers) {
						layersArray.put(layer.toJSON());
					}

					result.put("layers", layersArray);

					return result;

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return null;
			}
		}
	}
	/**
	 * Fires at once if all layers are already rendered. Otherwise it schedules a timeout on the UI
	 * thread that fires the listener even if rendering never finishes.
	 */
	public void setOnFirstRenderListener(OnFirstRenderListener<PLViewView> listener, int timeoutMilliseconds) {
		this.onFirstRenderListener = listener;

		if (isRendered()) onFirstRender();
		else ThreadEx.runOnUIThread(onFirstRenderListenerTimeout, timeoutMilliseconds);
	}
	private OnFirstRenderListener<PLViewView> onFirstRenderListener;
	private final Runnable onFirstRenderListenerTimeout = new Runnable() {
		@Override
		public void run() { onFirstRender(); }
	};
	private void onRender() {
		if (onFirstRenderListener != null && isRendered()) {
			onFirstRender();
		}
	}
	/**
	 * Clears the pending timeout and then the listener, so it runs at most once whichever path
	 * comes first.
	 */
	private void onFirstRender() {
	    if (onFirstRenderListener != null) {
			ThreadEx.removeCallbacks(onFirstRenderListenerTimeout);
			onFirstRenderListener.onFirstRender(this);
			onFirstRenderListener = null;
		}
	}
	/**
	 * True when every available layer has a rendered child, and so also true when there are no
	 * available layers.
	 */
	public boolean isRendered() {

		for(PLLayer layer : getAvailableLayers()) {
			PLLayerView view = findView(layer);
			if (view == null || !view.isRendered()) return false;
		}

		return true;
	}
	
	public void stopPlayer() {
		for(PLLayerView view : getVisibleLayers()) {
			view.stopPlayer();
		}
	}
	public void preloadNext() {
		for(PLLayerView view : getVisibleLayers()) {
			view.preloadNext();
		}
	}
	public void startPlayer() {
		for(PLLayerView view : getVisibleLayers()) {
			view.startPlayer();
		}
	}
	public boolean isSplashView() {
		return this instanceof PLViewSplashView;
	}
	/**
	 * Only restarts layers that already have a child; no view is created.
	 */
	public void restartPlayback(PLPlaybackState state) {
	    // Restart playback on layers that already have a view
        for(PLLayer layer : getAvailableLayers()) {
            PLLayerView view = peekView(layer);
            if (view != null) view.restartPlayback();
        }
    }
	public void restartPlayback() {
		restartPlayback(PLPlaybackState.RUNNING);
    }
	public PLPlaybackState getPlaybackState() {
		return this.playbackState;
	}
	/**
	 * Returns early on an unchanged state, so children are not notified again.
	 */
	public void setPlaybackState(PLPlaybackState state) {

	    if (this.playbackState == state) return;

	    this.playbackState = state;

		for(PLLayerView layer : getVisibleLayers()) {
			layer.setPlaybackState(state);
		}
	}
	public OnViewListeners OnViewListeners = new OnViewListeners();
	@Override
	public void onDeactivate() {
		// Covers every stored child, including those whose layer is no longer available but has
		// not been removed yet.
		for(PLLayerView view : CollectionsEx.filter(views.values())) {
			view.onDeactivate();
		}
	}
	@Override
	public void onActivate() {

		for(PLLayerView view : CollectionsEx.filter(views.values())) {
			view.onActivate();
		}
	}
	/**
	 * True only with a PLScreenView ancestor and an ACTIVATE or SHOW event state. The splash-ness
	 * of this view must also match the screen's, so a normal view is on top only while no splash
	 * is on top.
	 */
	public boolean isActiveOnTop() {
		PLScreenView screen = (PLScreenView)ViewEx.getParentOfClass(getParent(), PLScreenView.class);
		if (screen != null) {

		    Log.d(TAG, "EventState = " + getEventState());

			if (getEventState() == EventStateConstants.ACTIVATE || getEventState() == EventStateConstants.SHOW) {

                Log.d(TAG, "isSplashOnTop = " + screen.isSplashOnTop());
                Log.d(TAG, "isSplashView = " + isSplashView());

				if (isSplashView() == screen.isSplashOnTop()) {

					return true;
				}
			}
		}

		return false;
	}
	public void onEventPause() {
		this.setVisibility(View.INVISIBLE);
	}
	public void onEventResume() {
		// Only restores from INVISIBLE, so a view hidden with GONE stays hidden.
		if (this.getVisibility() == View.INVISIBLE) this.setVisibility(View.VISIBLE);
	}
	/**
	 * Plays the next item of the layer whose current item ends first
	 * @return next state
	 */
	public PLListState playNext() {
		// Only children whose current state has an end time are candidates; children without a
		// state are skipped.
		List<PLLayerView> views = ListsEx.filter(ViewEx.getChildrenOfClass(vwViewContentsContainer, PLLayerView.class), new Predicate<PLLayerView>() {
			@Override
			public boolean apply(PLLayerView e) {
				return e.getCurrentState() != null && e.getCurrentState().hasEnd();
			}
		});
		// Picks the child whose current item ends first by NTP end date; with no candidates the
		// result is null.
		PLLayerView viewWithEarliestEnding = !CollectionsEx.isEmpty(views) ? Collections.min(views, new Comparator<PLLayerView>() {
			@Override
			public int compare(PLLayerView a, PLLayerView b) {
				final NTPDate aEndDate = a.getCurrentState().getEndNTPDate();
				final NTPDate bEndDate = b.getCurrentState().getEndNTPDate();
				return NTPDate.compare(aEndDate, bEndDate);
			}
		}) : null;

		if (viewWithEarliestEnding != null) {
			// These values are read before playNext so the log shows the item being left.
			PLListState state = viewWithEarliestEnding.getCurrentState();
			int counter = state.counter;
			PLLayer layer = viewWithEarliestEnding.getObject();
			int id = layer.id;
			String name = layer.name;
			String itemName = state.item != null ? state.item.name : "";
			Log.d(TAG, String.format("Play next view : %d/%d/%s/%s", id, counter, name, itemName));
			viewWithEarliestEnding.playNext();

			// Returns the state after advancing, that is, the item now playing on that layer.
			return viewWithEarliestEnding.getCurrentState();
		} else {
			Log.d(TAG, "Play next view : null");
			return null;
		}
	}
	public PLViewView(Context context) {
		super(context);
	}

	public PLViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLViewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
