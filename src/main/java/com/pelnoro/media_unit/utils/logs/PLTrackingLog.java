/*
 * Writes tracking entries for playback start, pause and resume, for DPMS active-state changes, and
 * for item activate or deactivate events, always to the tracking-log folder. onStartup queues the
 * start and current DPMS state on the executor, then registers a DPMS listener and a screen
 * listener whose work also runs there. The static onAppPause and onAppResume forward to the
 * inherited instance only when it exists.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.OnChangedListener;

import java.util.Locale;

public class PLTrackingLog extends PLLog {

	PLTrackingLog() {
		entries = null;
		lastEntryOfKind = null;
	}

	@Override
	public LogWriter getWriter(PLStorageFolderConstants constant) {
		return super.getWriter(PLStorageFolderConstants.TRACKING_LOG);
	}

	@Override
	public void onPause() {
		// Unlike the startup entries, pause and resume are added on the caller's thread, not
		// through getExecutor().
		add(new Entry(EntryKind.TRACKING, "PLAYBACK_CHANGED pause"));
	}

	@Override
	public void onResume() {
		add(new Entry(EntryKind.TRACKING, "PLAYBACK_CHANGED resume"));
	}

	@Override
	public void onStartup() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					add(new Entry(EntryKind.TRACKING, "PLAYBACK_CHANGED start"));
					add(new Entry(EntryKind.TRACKING, String.format(Locale.ENGLISH, "DPMS_CHANGED %s", PLDpmsService.getInstance().isActive() ? "ACTIVE" : "INACTIVE")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		PLDpmsService.getInstance().OnChangedListeners.add(new OnChangedListener<PLDpmsService>() {
			// Starts as null, so the first callback always logs, even when it repeats the state
			// written at startup; after that only real changes are logged.
			private Boolean state;

			@Override
			public void onChanged(final PLDpmsService object) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							boolean s = object.isActive();
							if (state == null || s != state) {
								state = s;
								add(new Entry(EntryKind.TRACKING, String.format(Locale.ENGLISH, "DPMS_CHANGED %s", s ? "ACTIVE" : "INACTIVE")));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		PLScreenView.getInstance().OnScreenListeners.add(new OnScreenListenerSimple() {
			@Override
			public void onItemEventStateChanged(final PLItemViewBase<?> item, final EventStateConstants state) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							if (state == null)
								return;
							// Only ACTIVATE and DEACTIVATE are tracked; any other state ends the
							// task.
							switch (state) {
								case ACTIVATE:
								case DEACTIVATE:
									break;
								default:
									return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						try {
							PLItemBase itemObject = item.getObject();
							// The ids are resolved item, then layer, then view through
							// parent.get(), and a missing link gives 0; for example, item 12 with
							// no layer logs "12 0 0".
							int itemId = itemObject != null ? itemObject.id : 0;
							PLLayer layer = itemObject != null ? itemObject.parent.get() : null;
							int layerId = layer != null ? layer.id : 0;
							PLView view = layer != null ? layer.parent.get() : null;
							int viewId = view != null ? view.id : 0;
							add(new Entry(EntryKind.TRACKING, String.format(Locale.ENGLISH, "ITEM_EVENTSTATE_CHANGED %s %d %d %d", state.getCode(), itemId, layerId, viewId)));
						} catch (Exception e) {
						}
					}
				});
			}
		});
	}

	public static void onAppPause() {
		if (instance != null)
			instance.onPause();
	}

	public static void onAppResume() {
		if (instance != null)
			instance.onResume();
	}

	public static void onAppStop() {

	}
}
