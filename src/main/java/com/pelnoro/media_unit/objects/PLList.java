/*
 * Holds a playlist's items and works out, one step at a time, which item plays next and for how
 * long. Candidates are narrowed in layers: first active and valid items, then those scheduled at a
 * given moment, then the top-priority ones, and inside peekNextItem also minus single-play items
 * marked skipped. peekNextItem takes the previous PLListState and returns a new one that carries
 * its counter, rotation index, bucket usage and statics forward, so callers chain each result into
 * the next call, as both peekNextItems overloads do. A null state starts the rotation from the
 * application's start time, or from now.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;
import android.util.Pair;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PlaybackOrderConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.logs.DebugLog;
import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.media_unit.views.PLWebView;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.URI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PLList {
	public PlaybackOrderConstants playbackOrder = PlaybackOrderConstants.FORWARD;
	public List<PLItemBase> items = new ArrayList<PLItemBase>();
	/**
	 * Cache filled by getActiveItems; only the boolean overload called with reset false reuses it,
	 * and every other path rebuilds it.
	 */
	private List<PLItemBase> activeItems;
	public WeakReference<PLLayer> parent;

	/**
	 * Highest value of the repeat number in peekNextItem; with 2 the number runs 0, 1, 2 and then
	 * wraps back to 0.
	 */
	private final int NUMBERS = 2;

	/**
	 * Rebuilds the cache when it is empty or reset is true; otherwise it returns the list from the
	 * last build, even if items changed since then.
	 */
	public List<PLItemBase> getActiveItems(boolean reset) {
		if(activeItems == null || reset) {
			activeItems = ListsEx.filter(items, new Predicate<PLItemBase>() {
				@Override
				public boolean apply(PLItemBase item) {
					return item.active && item.valid;
				}
			});
		}
		return activeItems;
	}

	public List<PLItemBase> getActiveItems() {
		return getActiveItems(true);
	}

	/**
	 * Keeps active items that pass the optional filter and whose schedule covers the date; the
	 * date is turned into DateComponents once, outside the predicate, rather than once per item.
	 */
	private List<PLItemBase> getScheduledItems(final Date date, final Predicate<PLItemBase> filter) {
		final DateComponents datum_ = DateComponents.createFromDate(date);
		return ListsEx.filter(getActiveItems(), new Predicate<PLItemBase>() {

			@Override
			public boolean apply(PLItemBase item) {
				if (filter != null && !filter.apply(item)) {
					return false;
				}
				if (!item.isScheduledAt(datum_)) {
					return false;
				}
				return true;
			}

		});
	}

	private List<PLItemBase> getAvailableItems() {
		return getAvailableItems(new Date());
	}

	public List<PLItemBase> getAvailableItems(final NTPDate after) {
		return getAvailableItems(after.toDate());
	}

	public List<PLItemBase> getAvailableItems(final Date after) {
		return getAvailableItems(after, null);
	}

	/**
	 * Scheduled items are cut down to the top-priority ones; an empty result is returned as it is,
	 * without calling getTopPriorityItems.
	 */
	private List<PLItemBase> getAvailableItems(Date after, Predicate<PLItemBase> filter) {
		List<PLItemBase> items = getScheduledItems(after, filter);
		if (!ListsEx.isEmpty(items)) {
			List<PLItemBase> withPriority = PLItemBase.getTopPriorityItems(items);
			return withPriority;
		} else {
			return items;
		}
	}

	private static final String TAG = "PLList";

	/**
	 * A URL that is not a widget, or any exception while reading its parameter, gives false.
	 */
	private boolean isSingleWebsiteReloadable(String url) {
		try {
			if (PLWebView.isWidgetUrl(url)) {
				// Only the widget template 114 is reloadable when shown as a single website
				return IntegerEx.valueOf(URI.getParam(url, "widgetTemplateID")) == 114;
			}
		} catch(Exception e) {
			// nothing
		}
		return false;
	}

	private boolean isReloadSupportedForItem(PLItemBase item, List<PLItemBase> items) {
		if (!item.isReloadSupported()) {
			return false;
		}
		// The extra widget check applies only when the list passed in holds exactly one item and
		// that item is a website.
		if ((items.size() == 1) && (item.type == PLItemTypeConstants.WEBSITE)) {
			if (!isSingleWebsiteReloadable(item.link)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks run in a fixed order. The reloadnoop experimental option or a Firebase item returns
	 * true before anything else, and an integration item then returns false. Only after that do
	 * the item's own flags, reload support and settings count. Settings must equal those of
	 * priorState; a null priorState skips that comparison.
	 */
	public boolean isReloadNoopSupportedForItem(PLItemBase item, List<PLItemBase> items, PLListState priorState) {
		if (item.getExperimentalOptions().getBool("reloadnoop")) {
			return true;
		}
		if (PLItemViewWeb.isFirebase(item)) {
			return true;
		}
		if (PLItemViewWeb.isIntegration(item)) {
			return false;
		}
		if (!item.isReloadNoop()) {
			return false;
		}
		if (!isReloadSupportedForItem(item, items)) {
			return false;
		}
		if (priorState != null && !StringUtils.equals(item.settings, priorState.itemsettings)) {
			return false;
		}
		return true;
	}

	/**
	 * Each peek starts from the previous result, so the list is a look-ahead chain; it ends early
	 * when peekNextItem returns null, which happens when the current open-ended item is still
	 * available.
	 */
	public List<PLListState> peekNextItems(int count, PLListState fromState, PLListStatics statics) {
		List<PLListState> listPeeked = new ArrayList<>();
		PLListState state = fromState;
		for (int i = 0; i < count; i++) {
			state = peekNextItem(state, statics);
			if (state == null) {
				break;
			}
			listPeeked.add(state);
		}
		return listPeeked;
	}

	/**
	 * The condition sees each candidate, which may be null, together with the states collected so
	 * far, before the candidate is added; the first candidate it rejects ends the loop and is left
	 * out.
	 */
	public List<PLListState> peekNextItems(Predicate<Pair<PLListState, List<PLListState>>> condition, PLListState fromState, PLListStatics statics) {
		List<PLListState> listPeeked = new ArrayList<>();
		PLListState state = fromState;
		do {
			state = peekNextItem(state, statics);
		} while (condition.apply(Pair.create(state, listPeeked)) && listPeeked.add(state));
		return listPeeked;
	}

	/**
	 * Gives the same result as peekNextItem; nothing extra is recorded here.
	 */
	public PLListState getNextItem(PLListState state, PLListStatics statics) {
		return peekNextItem(state, statics);
	}

	public PLListState peekNextItem(final PLListState state, final PLListStatics statics) {
		// Statics carried by the state win over the argument, so the argument only seeds the first
		// step of a chain.
		final PLListStatics capturedStatics = (state != null) ? state.statics : statics;

		DateComponents endDate = null;
		NTPDate endNTPDate = null;

		if (state != null && state.endDateComps != null) {
			endDate = state.endDateComps;
		}
		if (state != null) {
			endNTPDate = state.getEndNTPDate();
		}

		// An item without an end date has no fixed length; while it is still among the items
		// available now, the method returns null so that item keeps playing.
		if (state != null && state.item != null && endNTPDate == null) {
			List<PLItemBase> items = getAvailableItems();
			if (items.contains(state.item)) {
				// The current item is available, don't change it.
				return null;
			}
		}

		// fromEnd records whether the next item continues from the previous one's end; only in
		// that case is the transition time added further down.
		boolean fromEnd = (endNTPDate != null);
		if (endNTPDate == null) {
			if (ApplicationEx.getInstance().started != null) {
				endNTPDate = ApplicationEx.getInstance().started;
			} else {
				endNTPDate = NTPDate.now();
			}
		}

		List<PLItemBase> availableItems = getAvailableItems(endNTPDate);

		// Drops single-play items whose entry in the statics is marked skipped.
		List<PLItemBase> items = ListsEx.filter(availableItems, new Predicate<PLItemBase>() {

			@Override
			public boolean apply(PLItemBase item) {
				if (item.getExperimentalOptions().getBool("singleplay")) {
					if (capturedStatics != null &&
						capturedStatics.get(PLListStatics.Options.ofItem(item)) != null &&
						capturedStatics.get(PLListStatics.Options.ofItem(item)).value != null &&
						capturedStatics.get(PLListStatics.Options.ofItem(item)).value.skipped) {

						return false;
					}
				}
				return true;
			}

		});
		// A forced next item replaces the whole candidate list, so the rotation below can only
		// pick that item.
		if (state != null && state.nextItem != null) {
			items = ListsEx.of(state.nextItem);
		}

		int number = (state != null) ? state.number : -1;
		PLItemBase item = null, previousItem = null;
		int index = -1;
		int counter = (state != null) ? state.counter : 0;
		// Resumes the rotation at the original item's position. If that item has left the list,
		// the stored index is used; otherwise the index stays -1, so a forward step lands on index
		// 0.
		if (state != null && state.originalItem != null) { // means: don't generate the item, but find one in the current list
			index = items.indexOf(state.originalItem);
			if (index == -1) {
				if (state.index != -1) {
					index = state.index;
				}
			}
		}

		Set<PLItemBase> items_visited = new HashSet<>();
		if (!CollectionsEx.isEmpty(items)) {
			// Each pass adds one to the counter and moves the index one place in playback order,
			// wrapping at either end; with a single candidate it just takes that one. The loop
			// repeats while the statics mark the counter as not visible, and stops at the first
			// item already seen. Example: with candidates A, B, C, index 0 and forward order, the
			// loop gives B, then C and A while the counters stay hidden, then B again, which ends
			// it with B picked.
			do {
				if(item != null) {
					items_visited.add(item);
				}
				counter = counter + 1;
				if (ListsEx.size(items) > 1) {
					if (playbackOrder == PlaybackOrderConstants.BACKWARD) {
						index--;
						if (index < 0) {
							index = items.size() - 1;
						}
					} else {
						index++;
						if (index > items.size()-1) {
							index = 0;
						}
					}
					// Guards a stale stored index: stepping backward from an index past the end of
					// a shorter list leaves it out of range, which gives no item.
					if (index < items.size()) {
						item = items.get(index);
					} else {
						item = null;
					}
				} else {
					item = CollectionsEx.getFirst(items);
					index = 0;
				}
			} while ((ListsEx.size(items) > 1) && !ListsEx.contains(items_visited, item) && (capturedStatics != null) && !capturedStatics.isVisible(counter));
		}

		if ((counter == 3)) {
			Log.d(TAG, "dd");
		}

		Map<String, List<Integer>> buckets = state != null ? state.buckets : null;

		// The item the rotation chose, before any bucket swap; it is stored as originalItem so the
		// next call resumes the rotation from it.
		previousItem = item;

		// Pick an item from the same bucket
		if (item != null && item.getExperimentalOptions().has("bucket")) {
			// Picks among the bucket's items whose ids were not used in the current cycle, sorted
			// by id; once every id has been used, the cycle restarts with all the bucket's items.
			// The choice comes from the statics' random generator called with the counter.
			final String bucket = item.getExperimentalOptions().get("bucket");
			final List<Integer> bucketUsedIds = ListsEx.clone(buckets != null ? buckets.get(bucket) : null);
			List<PLItemBase> priorityInbucketItems = ListsEx.sorted(ListsEx.filter(items, new Predicate<PLItemBase>() {
				@Override
				public boolean apply(PLItemBase item) {
					return StringUtils.equalsIgnoreCase(item.getExperimentalOptions().get("bucket"), bucket) && !ListsEx.contains(bucketUsedIds, item.id);
				}
			}), new Comparator<PLItemBase>() {
				@Override
				public int compare(PLItemBase i1, PLItemBase i2) {
					return NumberUtils.compare(i1.id, i2.id);
				}
			});
			if (ListsEx.isEmpty(priorityInbucketItems)) { // reset cycle
				priorityInbucketItems = ListsEx.sorted(ListsEx.filter(items, new Predicate<PLItemBase>() {
					@Override
					public boolean apply(PLItemBase item) {
						return StringUtils.equalsIgnoreCase(item.getExperimentalOptions().get("bucket"), bucket);
					}
				}), new Comparator<PLItemBase>() {
					@Override
					public int compare(PLItemBase i1, PLItemBase i2) {
						return NumberUtils.compare(i1.id, i2.id);
					}
				});
			}
			int inBucketIndex = capturedStatics.getRandomGenerator().get(counter, 0, ListsEx.size(priorityInbucketItems) - 1);
			item = priorityInbucketItems.get(inBucketIndex);
			// From here on, index is a position in the sorted bucket list, not in the candidate
			// list.
			index = inBucketIndex;
		}

		// number counts plays of the same item that must reload. If the item is the same as last
		// time and has no reload-noop support, number goes up by one to at most NUMBERS and then
		// wraps, so 2 becomes 0. A different item, or one that can stay in place, resets number to
		// 0.
		if (item != null && (state != null) && PLItemBase.equals(item, state.item) && !isReloadNoopSupportedForItem(item, items, state)) {
			if (!(number + 1 > NUMBERS)) {
				number = number+1;
			} else {
				number = 0;
			}
		} else {
			number = 0;
		}
		Integer duration = null;
		Integer delay = null;
		// A per-counter duration or delay from the statics takes precedence over the per-item one;
		// without statics both stay null.
		if (capturedStatics != null) {
			if (capturedStatics.getDuration(counter) != null) {
				duration = capturedStatics.getDuration(counter);
			} else if (item != null && capturedStatics.getDuration(item) != null) {
				duration = capturedStatics.getDuration(item);
			}
			if (capturedStatics.getDelay(counter) != null) {
				delay = capturedStatics.getDelay(counter);
			} else if (item != null && capturedStatics.getDelay(item) != null) {
				delay = capturedStatics.getDelay(item);
			}
		}

		// When continuing from a previous end, a positive transition time moves both end values
		// later by that amount; addDuration is applied to the result of createFrom, not to
		// state.endDateComps.
		if (fromEnd) {
			int transDuration = PLItemBase.getTransitionDuration(item);
			if(transDuration <= 0)
				; // nothing
			else {
				if (endDate != null) {
					endDate = DateComponents.createFrom(endDate);
					endDate.addDuration(transDuration);
				}
				endNTPDate = NTPDate.createFromFuture(transDuration, endNTPDate);
			}
		}
		if (item != null) {
			try {
				// Items that share a voice take their duration from the shared-voice data; a
				// result of 0 keeps the duration chosen above, and exceptions are only printed.
				if (item.sharedVoiceLength != 0L && capturedStatics != null) {
					if (capturedStatics.sharedVoice != null) {
						int shared = capturedStatics.sharedVoice.get(item, endNTPDate.toDate(), counter);
						if (shared != 0) {
							duration = shared;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// If the rotation ended on a counter the statics hide, the item still gets a state, but
		// only for the minimum duration.
		if (state != null && state.statics != null && !state.statics.isVisible(counter)) {
			duration = PLItemBase.getMinimumDuration(state.statics.getMinimumDuration(counter));
			Log.d(TAG, "Suppressed skipped item with counter " + counter + ", showing for " + duration + " ms");
		}

		PLListState next = null;
		// End components from the state take precedence over the NTP end when the new state is
		// built.
		if (endDate != null) {
			next = new PLListState(item, number, index, endDate, counter, duration, delay, capturedStatics, buckets);
		} else {
			next = new PLListState(item, number, index, endNTPDate, counter, duration, delay, capturedStatics, buckets);
		}
		DebugLog.d(TAG, "Item w counter " + counter + " has duration = " + next.duration);
		next.originalItem = previousItem;
		// Records the chosen id in its bucket's used list; a list that is empty or already holds
		// the id starts a new cycle containing only this id. The map is copied into a new HashMap,
		// so the previous state's map is not changed.
		if (item != null && item.getExperimentalOptions().has("bucket")) {
			String bucket = item.getExperimentalOptions().get("bucket");
			Log.d(TAG, "Item w id " + item.id + " has bucket = " + bucket);
			List<Integer> bucketUsedIds = ListsEx.clone(buckets != null ? buckets.get(bucket) : null);
			if (ListsEx.isEmpty(bucketUsedIds) || ListsEx.contains(bucketUsedIds, item.id)) {
				bucketUsedIds = new ArrayList<>();
			}
			bucketUsedIds.add(item.id);
			next.buckets = buckets != null ? new HashMap<>(buckets) : new HashMap<String, List<Integer>>();
			next.buckets.put(bucket, bucketUsedIds);
		}
		return next;
	}
}
