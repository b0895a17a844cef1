/*
 * Keeps a record of played PLListState entries, oldest first and capped in size. It offers copies
 * of that record as snapshots and as JSON, and answers whether everything played since an item's
 * last appearance was skipped.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.ListsEx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PLListHistory {

	protected List<PLListState> items = new ArrayList<PLListState>();
	private final int MAX_HISTORY_ITEMS = 50;

	public static class Snapshot extends PLListHistory {
		public Snapshot(List<PLListState> items) {
			this.items = items;
		}
	}

	public Snapshot getSnapshot() {
		return new Snapshot(new ArrayList<>(items));
	}

	public JSONArray toJSON() {
		return new JSONArray(ListsEx.transform(items, new Function<PLListState, JSONObject>() {
			@Override
			public JSONObject apply(PLListState historyItem) {
				return historyItem.toJSON();
			}
		}));
	}

	public void add(PLListState historyItem) {
		items.add(historyItem);
		while (items.size() > MAX_HISTORY_ITEMS) {
			items.remove(0);
		}
	}

	/**
	 * Walks back from the newest entry: a skipped entry sets the result to true, a match ends the
	 * walk, and any unskipped entry returns false. Example: X, then A skipped, then B skipped
	 * gives true for X; an empty history gives false.
	 */
	public boolean hasSkippedAllItemsSinceLastUse(PLItemBase item) {
		List<PLListState> items = new ArrayList<>(this.items);
		boolean skippedAnyItem = false;
		for (int i = items.size() - 1; i >= 0; i--) {
			PLListState subState = items.get(i);
			if (PLItemBase.equals(subState.item, item)) {
				break;
			} else if (subState.skipped) {
				skippedAnyItem = true;
			} else {
				skippedAnyItem = false;
				break;
			}
		}
		return skippedAnyItem;
	}

}
