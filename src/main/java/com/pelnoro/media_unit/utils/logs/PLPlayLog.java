/*
 * Records playback events from the screen view as PLAY entries and always writes them to the
 * play-logs folder, whatever folder a caller asks for. onStartup queues a start entry and
 * registers one screen listener. Each callback reads its view and layer objects on the calling
 * thread, then hands the formatting and writing to getExecutor(). Before a line that refers to a
 * view, layer or item id, addView, addLayer and addItem write a NEW_* line for that id once, so
 * later event lines carry only ids. All three id sets are touched only from executor tasks.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLPlace;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;
import com.pelnoro.shared.objects.StringEx;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PLPlayLog extends PLLog {

	/**
	 * Ids of views already announced with a NEW_VIEW line; an id is never removed, so a view
	 * renamed under the same id is not announced again.
	 */
	private final Set<Integer> writtenViews = new HashSet<Integer>();

	private final Set<Integer> writtenLayers = new HashSet<Integer>();

	private final Set<Integer> writtenItems = new HashSet<Integer>();

	/**
	 * Package-private, so instances are created only from within this package.
	 */
	PLPlayLog() {
		entries = null;
		lastEntryOfKind = null;
	}

	@Override
	public LogWriter getWriter(PLStorageFolderConstants constant) {
		// The requested folder is ignored, so every writer targets PLAY_LOGS.
		return super.getWriter(PLStorageFolderConstants.PLAY_LOGS);
	}

	@Override
	public void onStartup() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				add(new Entry(EntryKind.PLAY, "Player started"));
			}
		});
		// The listener is added once for each onStartup call, so a second call would log every
		// event twice.
		PLScreenView.getInstance().OnScreenListeners.add(new OnScreenListenerSimple() {

			@Override
			public void onPlaceChanged(final PLScreenView sender, final PLPlace place) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "SCREEN_CHANGED_PLACE %d %d %d", place.companyID, place.regionID, place.channelID)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onLayerStateChanged(final PLScreenView sender, final PLViewView view, final PLLayerView layer, final PLListState state) {
				// The outer try guards the getObject calls made on the listener thread, and the
				// inner try guards the queued task.
				try {
					final PLLayer layerObject = layer.getObject();
					final PLView viewObject = view.getObject();
					getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							try {
								addView(viewObject);
								addLayer(layerObject);
								// A null item is skipped by addItem and logged as id 0 below; for
								// example, view 3, layer 7, no item and duration 5000 gives
								// "LAYER_STATE_CHANGED_DURATION 3 7 0 5000".
								addItem(state.item);
								add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "LAYER_STATE_CHANGED_DURATION %d %d %d %d", viewObject.id, layerObject.id, state.item != null ? state.item.id : 0, state.duration)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLayerTick(PLScreenView sender, PLViewView view, PLLayerView layer) {
				try {
					final PLLayer layerObject = layer.getObject();
					final PLView viewObject = view.getObject();
					getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							addView(viewObject);
							addLayer(layerObject);
							add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "LAYER_TICK %d %d", viewObject.id, layerObject.id)));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLayerRendered(PLScreenView sender, PLViewView view, PLLayerView layer, PLItemViewBase<?> item) {
				try {
					final PLView viewObject = view.getObject();
					final PLLayer layerObject = layer.getObject();
					final PLListState state = layer.getCurrentState();
					// The item object is resolved now, because the view may change before the task
					// runs; a null item or a null object both count as no item.
					final PLItemBase itemObject = item != null && item.getObject() != null ? item.getObject() : null;
					getExecutor().execute(() -> {
						try {
							// Four cases: item and state, item only, state only, or neither; only
							// the cases with an item announce it through addItem.
							if (itemObject != null) {
								addView(viewObject);
								addLayer(layerObject);
								addItem(itemObject);
								if (state != null) {
									add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "LAYER_RENDER_STATE %d %d %d %d %d %d",
											viewObject.id, layerObject.id, 0, state.duration, state.getStartTime(), state.duration)));
								} else {
									// With no list state, the item id itself is the third field.
									add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "LAYER_RENDER_ITEM %d %d %d", viewObject.id, layerObject.id, itemObject.id)));
								}
							} else {
								if (state != null) {
									addView(viewObject);
									addLayer(layerObject);
									add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "LAYER_RENDER_STATE %d %d %d %d %d", viewObject.id, layerObject.id, 0, state.getStartTime(), state.duration)));
								} else {
									addView(viewObject);
									addLayer(layerObject);
									// With neither item nor state, only the view and layer ids are
									// meaningful, and the item slot is fixed at 0.
									add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "LAYER_RENDER %d %d %d", viewObject.id, layerObject.id, 0)));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Writes the NEW_VIEW line once for each id, with the name passed through StringEx.quote; null
	 * views and ids already seen write nothing.
	 */
	private void addView(PLView view) {
		if (view == null)
			return;
		if (writtenViews.contains(view.id))
			return;
		writtenViews.add(view.id);
		add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "NEW_VIEW %d %s", view.id, StringEx.quote(view.name))));
	}

	private void addLayer(PLLayer layer) {
		if (layer == null)
			return;
		if (writtenLayers.contains(layer.id))
			return;
		writtenLayers.add(layer.id);
		add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "NEW_LAYER %d %s", layer.id, StringEx.quote(layer.name))));
	}

	/**
	 * Item lines also carry getDuration(), so a reader can relate the later state lines to the
	 * item's length.
	 */
	private void addItem(PLItemBase item) {
		if (item == null)
			return;
		if (writtenItems.contains(item.id))
			return;
		writtenItems.add(item.id);
		add(new Entry(EntryKind.PLAY, String.format(Locale.ENGLISH, "NEW_ITEM %d %d %s", item.id, item.getDuration(), StringEx.quote(item.name))));
	}
}
