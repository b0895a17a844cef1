/*
 * Public-field data holder for one playback step's item id, position, counter, timing, statics and
 * bucket usage; it has no behavior.
 */
package com.pelnoro.media_unit.objects;

import java.util.List;
import java.util.Map;

public class PLListHistoryItem {
	public long id;
	public int number;
	public int index;
	public int counter;
	public long duration;
	public int delay;
	public PLListStatics statics;
	public Map<String, List<Integer>> buckets;
}
