/*
 * Holds one scheduled play of a playlist item: the item, its position (index, number, counter),
 * how long it runs, and when it starts and ends, either as NTP dates or as date components. The
 * main constructor takes the given duration or the item's own, adds the item's load duration, and
 * sets the end to start plus duration plus delay; the item-based constructors all feed into it.
 * The statics and bucket map travel with the state, so toHistoryItem and the history constructor
 * can rebuild the play later. toJSON exports the state, and keys built from item key, number and
 * counter decide whether two states are the same play.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLListState {

    public long id;
    public PLItemBase item;
    public PLItemBase originalItem;
    public PLItemBase nextItem;
    public int index;
    public boolean skipped;
    public int number;
    public int delay;

    public int counter;
    public long duration;
    public NTPDate startDate;
    public NTPDate endDate;
    public String itemsettings;
    public DateComponents startDateComps;
    public DateComponents endDateComps;
    public PLListStatics statics;
    public Map<String, List<Integer>> buckets;
    public List<PLListHistoryItem> history;
    /**
     * Defaults to toJSON; as a public static field it can be replaced.
     */
    public static Function<PLListState, JSONObject> transformExport = PLListState::toJSON;
    /**
     * A null state passes a null date, so NTPDate.compare decides where null states fall.
     */
    public static Comparator<PLListState> comparatorByStartDate = (lhr, rhr) -> NTPDate.compare(lhr == null ? null : lhr.startDate, rhr == null ? null : rhr.startDate);

    public PLListState() {
    }

    /**
     * Marks a single instant: start and end refer to the same NTPDate object, with no item and
     * zero duration.
     */
    public PLListState(Date date, PLListStatics statics) {
        this.startDate = this.endDate = NTPDate.create(date);
        this.statics = statics;
    }

    public PLListState(NTPDate date) {
        this.startDate = this.endDate = date;
    }

    public PLListState(NTPDate date, PLListStatics statics) {
        this.startDate = this.endDate = date;
        this.statics = statics;
    }

    public PLListState(PLItemBase item) {
        // Starts now with every number at 0; because 0 is a non-null Integer, the item's own
        // duration is not used, so duration is only the load duration.
        this(item, 0, 0, new Date(), 0, 0, 0, null, null);
    }

    /**
     * Restores only the numeric fields and the two dates; item, statics and buckets stay null. A
     * missing or malformed key stops reading at that key and leaves the later fields at their
     * defaults, since the exception is only printed.
     */
    public PLListState(JSONObjectEx jsonObject) {
        try {
            this.id = jsonObject.getInt("id");
            this.index = jsonObject.getInt("index");
            this.number = jsonObject.getInt("number");
            this.counter = jsonObject.getInt("counter");
            this.duration = jsonObject.getInt("duration");
            this.delay = jsonObject.getInt("delay");

            this.endDate = NTPDate.convertFromUTCString(jsonObject.getString("endDate"));
            this.startDate = NTPDate.convertFromUTCString(jsonObject.getString("startDate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the item again at the position a history entry kept. The kept duration holds the load duration
     * already, so it is taken off before the state adds it again.
     */
    public PLListState(PLItemBase item, PLListHistoryItem historyItem) {
        this(item, historyItem.number, historyItem.index, new Date(), historyItem.counter, (int) historyItem.duration - PLItemBase.getLoadDuration(item), historyItem.delay, historyItem.statics, historyItem.buckets);
        this.originalItem = item;
    }

    public PLListState(PLItemBase item, int number, int index, Date startDate, int counter, Integer duration, Integer delay, PLListStatics statics, Map<String,List<Integer>> buckets) {
        this(item, number, index, NTPDate.create(startDate), counter, duration, delay, statics, buckets);
    }

    public PLListState(PLItemBase item, int number, int index, DateComponents startDate, int counter, Integer duration, Integer delay, PLListStatics statics, Map<String,List<Integer>> buckets) {
        // The components are converted to a Date for the main constructor and also kept; their end
        // uses this.duration, which already includes the load duration.
        this(item, number, index, startDate.toDate(), counter, duration, delay, statics, buckets);
        this.startDateComps = DateComponents.createFrom(startDate);
        this.endDateComps = DateComponents.createFromFuture(this.duration + this.delay, startDate);
    }

    public PLListState(PLItemBase item, int number, int index, NTPDate startDate, int counter, Integer duration, Integer delay, PLListStatics statics, Map<String,List<Integer>> buckets) {
        this.item = item;
        this.index = index;
        this.number = number;
        this.counter = counter;
        this.statics = statics;
        this.buckets = buckets;
        this.startDate = startDate;

        // Without an item, id is 0 and settings are empty, and the PLItemBase helpers get the null
        // item as it is.
        this.id = item != null ? item.id : 0;
        this.itemsettings = item != null ? item.settings : "";
        // Example: an explicit duration of 30 with a load duration of 2 gives 32; a null duration
        // falls back to the item's own duration, and the load duration is added either way.
        this.duration = ((duration != null) ? duration : PLItemBase.getDuration(item)) + PLItemBase.getLoadDuration(item);
        this.delay = (delay != null) ? delay : 0;

        // A zero duration leaves endDate null, so the state has no NTP end unless components were
        // set.
        if (this.duration != 0) {
            this.endDate = NTPDate.createFromFuture(this.duration + this.delay, this.startDate);
        }
    }

    public static PLListState createFrom(PLItemBase item) { return new PLListState(item); }

    /**
     * Prefers a publish date stored in statics under this item's id over the item's own; any
     * exception, such as null statics or a null item, yields null.
     */
    private Date getPublishDate(){
        try {
            PLListStatics.Item item = statics.get(PLListStatics.Options.ofItem(this.item));
            if(item != null && item.value != null && item.value.publishDate != null) {
                return item.value.publishDate;
            }
            return this.item.publishDate;
        }catch (Exception ignored){
            return null;
        }
    }

    public Map<String,Object> toMap() {
        return MapEx.of(toJSON());
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", this.id);
            object.put("index", this.index);
            object.put("number", this.number);
            object.put("counter", this.counter);
            // skipped is written only when true, so a missing key means false.
            if(this.skipped) {
                object.put("skipped", this.skipped);
            }
            object.put("duration", this.duration);
            object.put("delay", this.delay);

            if (this.endDate != null) {
                object.put("endDate", DateEx.convertToUTCString(this.endDate));
                object.put("endNTPDate", this.endDate.getElapsedTime());
                // Offsets are measured from the application start time through DateUtils.diff.
                object.put("endNTPDateOffset", DateUtils.diff(ApplicationEx.getInstance().getStarted(), this.endDate));
            }
            if (this.startDate != null) {
                object.put("startDate", DateEx.convertToUTCString(this.startDate));
                object.put("startNTPDate", this.startDate.getElapsedTime());
                object.put("startNTPDateOffset", DateUtils.diff(ApplicationEx.getInstance().getStarted(), this.startDate));
            }
            if (this.item != null) {
                // Copies the statics publish date onto the item itself before exporting, so the
                // item's JSON carries it.
                if(this.getPublishDate() != null){
                    this.item.publishDate = this.getPublishDate();
                }
                object.put("item", this.item.toJSON());
                object.put("length", this.item.length);
            } else {
                // Without an item, a minimal item object holding only a type id is written.
                JSONObject item = new JSONObject();
                item.put("inputItemTypeID ", 4);
                object.put("item", item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * True when item key, number and counter all match; two null states compare equal because both
     * map to the empty string.
     */
    public static boolean same(PLListState lhr, PLListState rhr) {
        return StringUtils.equals(lhr != null ? lhr.getFullKey() : "", rhr != null ? rhr.getFullKey() : "");
    }

    /**
     * Like same but ignores counter, so repeats of the same item at the same number match.
     */
    public static boolean equals(PLListState lhr, PLListState rhr) {
        return StringUtils.equals(lhr != null ? lhr.getKey() : "", rhr != null ? rhr.getKey() : "");
    }

    /**
     * Unlike same and equals, this reads both states directly, so neither may be null.
     */
    public static boolean equalsCounter(PLListState lhr, PLListState rhr) {
        boolean result = false;
        result = lhr.counter == rhr.counter;
        return result;
    }

    public String getKey() {
        // Example: item key k with number 3 gives k_3; without an item the numeric id is used,
        // giving 0_3 for a bare dated state.
        return (this.item != null) ? String.format(Locale.ENGLISH, "%s_%d", this.item.getKey(), this.number) : String.format(Locale.ENGLISH, "%s_%d", this.id, this.number);
    }

    private String getFullKey() {
        return String.format(Locale.ENGLISH, "%s:%d", getKey(), this.counter);
    }

    public static boolean isEmpty(PLListState state) {
        // A state without startDate counts as empty even if startDateComps is set.
        return (state == null || state.startDate == null);
    }

    public static boolean hasPassed(PLListState state) {
        // True once the difference from endDate to NTP now is positive; a state without endDate
        // never passes.
        return (state != null && state.endDate != null && DateUtils.diff(state.endDate, NTPDate.now()) > 0);
    }

    public long getEndTime() {
        // The time getters prefer the NTP dates and fall back to components, while the Date and
        // NTPDate getters prefer components; 0 means neither is set.
        return (this.endDate != null) ? this.endDate.getTime() : (this.endDateComps != null) ? this.endDateComps.getTime() : 0;
    }

    public Date getEndDate() {
        return (this.endDateComps != null) ? this.endDateComps.toDate() : (this.endDate != null) ? this.endDate.toDate() : null;
    }

    public NTPDate getEndNTPDate() {
        return (this.endDateComps != null) ? NTPDate.create(getEndDate()) : this.endDate;
    }

    public long getStartTime() {
        return (this.startDate != null) ? this.startDate.getTime() : (this.startDateComps != null) ? this.startDateComps.getTime() : 0;
    }

    public Date getStartDate() {
        return (this.startDateComps != null) ? this.startDateComps.toDate() : (this.startDate != null) ? this.startDate.toDate() : null;
    }

    public NTPDate getStartNTPDate() {
        return (this.startDateComps != null) ? NTPDate.create(getStartDate()) : this.startDate;
    }

    public boolean hasEnd(){
        return (this.endDateComps != null) || (this.endDate != null);
    }

    public boolean hasStart(){
        return (this.startDateComps != null) || (this.startDate != null);
    }

    /**
     * Moves the end onto the start so the play ends at once: with components the end copies
     * startDateComps, otherwise a new NTPDate copies startDate.
     */
    public void skip() {
        this.skipped = true;
        if(this.endDateComps != null) {
            this.endDateComps = new DateComponents(this.startDateComps);
        }else{
            this.endDate = new NTPDate(startDate);
        }
    }

    /**
     * Recomputes the end after duration or delay change; whether endDateComps exists decides which
     * form is rewritten.
     */
    public void invalidateEnd(){
        if(this.endDateComps != null) {
            this.endDateComps = DateComponents.createFromFuture(this.duration + this.delay, this.startDateComps);
        }else{
            this.endDate = NTPDate.createFromFuture(this.duration + this.delay, this.startDate);
        }
    }

    /**
     * Keeps what the history constructor needs to replay this play; duration still includes the
     * load duration, which that constructor subtracts again. Needs a non-null item.
     */
    public PLListHistoryItem toHistoryItem() {
        PLListHistoryItem item = new PLListHistoryItem();
        item.id = this.item.id;
        item.number = this.number;
        item.index = this.index;
        item.counter = this.counter;
        item.duration = this.duration;
        item.statics = this.statics;
        item.buckets = this.buckets;
        item.delay = this.delay;
        return item;
    }
}
