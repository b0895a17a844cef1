/*
 * Records past playlist states and derives a duration for an item whose voice is shared with other
 * items. add stores a snapshot of each state's counter, duration, end time and item values. get
 * looks back to the item's last earlier state and splits the time or default durations since then
 * by shared-voice percentages. purge drops snapshots whose counter is more than 100 behind.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.ListsEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PLListSharedVoiceData {
	private static class State {
		int counter;
		long duration;
		NTPDate endDate;
		int itemID;
		long defaultDuration;
		long sharedVoiceLength;

		public State(PLListState list_state) {
			counter = list_state.counter;
			duration = list_state.duration;
			endDate = list_state.getEndNTPDate();
			if (list_state.item != null) {
				itemID = list_state.item.id;
				defaultDuration = list_state.item.getDuration();
				sharedVoiceLength = list_state.item.sharedVoiceLength;
			}
		}
	}
	private final List<PLListSharedVoiceData.State> states = new ArrayList<>();
	private final String TAG = PLListSharedVoiceData.class.getName();

	/**
	 * Example: with cur_counter 250, snapshots with a counter below 150 can be purged.
	 */
	private boolean isPurgeable(PLListSharedVoiceData.State state, int cur_counter) {
		return state.counter < cur_counter - 100;
	}

	public void purge(int cur_counter) {
		try {
			// Runs from the end, so removals don't shift entries that have not been visited yet.
			for (int i = states.size() - 1; i >= 0; i--) {
				PLListSharedVoiceData.State state = states.get(i);
				if (isPurgeable(state, cur_counter)) {
					states.remove(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void add(PLListState list_state) {
		try {
			Log.d(TAG, String.format(Locale.ENGLISH, "set (%s, %d) = %d", list_state.item != null ? list_state.item.name : "(none)", list_state.counter, list_state.duration));
		} catch (Exception e) {
		}
		try {
			states.add(new PLListSharedVoiceData.State(list_state));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The base is the time from the earlier state's end to endDate when the non-sharing states in
	 * the tail have a nonzero total duration. Otherwise it is the summed default durations if any
	 * voice is shared, and 0 if none is. The base is then scaled by the item's share of the
	 * remaining percentage. Example: the item shares 20 and the tail 50, so 0.2 / 0.5 = 0.4 of a
	 * 60000 ms base gives 24000. No earlier state, or an exception, gives 0.
	 */
	public int get(PLItemBase cur_item, Date endDate, int cur_counter) {
		try {
			int index = ListsEx.findIndexBackwards(states, (State state) -> {
				return state.itemID == cur_item.id && state.counter < cur_counter;
			});
			if (index != -1) {
				State init = states.get(index);
				List<State> tail = ListsEx.subList(states, index);
				int totalDurationWithoutSharing = ListsEx.sum(0l, ListsEx.transform(tail, (state) -> {
					if (state.sharedVoiceLength == 0) {
						return state.duration;
					}
					return 0L; // sharing a voice, ignore these durations
				}));
				int totalSharedVoiceLength = ListsEx.sum(0l, ListsEx.transform(tail, (state) -> {
					return state.sharedVoiceLength;
				}));
				int defaultDuration = ListsEx.sum(0l, ListsEx.transform(tail, (state) -> {
					return state.defaultDuration;
				}));
				// e.g. 30%
				float curSharedLength = ((float) cur_item.sharedVoiceLength) / 100f;
				// part left over from the shared voice lengths
				float totalVoiceSharingLength = ((float) (100 - totalSharedVoiceLength)) / 100f;
				// For example, the item shares 30 and the tail shares 40 in total, so 0.3 / 0.6
				// gives 0.5 of the duration.
				// If nothing is left over, the item's own share is used as it stands.
				float sharedPercent = totalVoiceSharingLength != 0f ? curSharedLength * (1f / totalVoiceSharingLength) : curSharedLength;
				int duration = 0;
				if (totalDurationWithoutSharing != 0) {
					duration = (int) ((endDate.getTime()) - (init.endDate.getTime()));
				} else if (totalSharedVoiceLength != 0) {
					duration = defaultDuration;
				} else {
					duration = 0;
				}
				duration *= sharedPercent;
				Log.d(TAG, String.format(Locale.ENGLISH, "get (%s, %d) = %d", cur_item.name, cur_counter, duration));
				return duration;
			} else {
				Log.d(TAG, String.format(Locale.ENGLISH, "get (%s, %d) = 0", cur_item.name, cur_counter));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
