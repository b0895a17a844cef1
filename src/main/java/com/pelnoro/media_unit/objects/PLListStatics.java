/*
 * Stores overrides for plays of a playlist (delay, duration, skipped flag, minimum duration,
 * publish date), each entry keyed by a play counter or by an item id. set merges the non-null
 * delay, skipped, duration and publish date into the first matching entry or appends a new one.
 * get searches counter keys first, then item ids, and the getters taking a state fall back from
 * the counter entry to the item entry. purge trims the list by age and keeps one entry per item
 * id. It also holds shared voice data and a lazily created random generator.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.PLRandom;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.RandomEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PLListStatics {

    private static final String TAG = PLListStatics.class.getCanonicalName();

    /**
     * Each field is an optional override where null means unset; each factory below fills one
     * field, or two for ofSkipped with a minimum.
     */
    public static class Value {
        public Integer delay;
        public Integer duration;
        public Boolean skipped;
        public Integer minimumDuration;
        public Date publishDate;

        /**
         * Zero and false are left out like null, so only non-zero numbers, a true skipped flag and
         * a set date appear.
         */
        public JSONObject toJSON() {
            JSONObject object = new JSONObject();
            try {
                if(delay != null && delay != 0) {
                    object.put("delay", delay);
                }
                if(duration != null && duration != 0) {
                    object.put("duration", duration);
                }
                if(skipped != null && skipped) {
                    object.put("skipped", skipped);
                }
                if(publishDate != null) {
                    object.put("publishDate", publishDate);
                }
                if(minimumDuration != null && minimumDuration != 0) {
                    object.put("minimumDuration", minimumDuration);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        public String toString() {
            return toJSON().toString();
        }

        public static Value ofPublishDate(Date date){
            Value value = new Value();
            value.publishDate = date;
            return value;
        }

        public static Value ofPublishDate(String date){
            return ofPublishDate(DateEx.convertFromUTCString(date));
        }

        public static Value ofDuration(int duration) {
            Value value = new Value();
            value.duration = duration;
            return value;
        }

        public static Value ofDuration(long duration) {
            Value value = new Value();
            value.duration = (int) duration;
            return value;
        }

        public static Value ofSkipped(boolean skipped) {
            Value value = new Value();
            value.skipped = skipped;
            return value;
        }

        public static Value ofSkipped(boolean skipped, int minimumDuration) {
            Value value = new Value();
            value.skipped = skipped;
            value.minimumDuration = minimumDuration;
            return value;
        }

        public static Value ofDelay(int delay) {
            Value value = new Value();
            value.delay = delay;
            return value;
        }
    }

    /**
     * A lookup key: counter picks one play, itemID picks every play of an item; a null counter and
     * an itemID of 0 mean unset.
     */
    public static class Options {
        public long itemID;
        public Integer counter;

        public static Options ofCounter(int counter) {
            Options options = new Options();
            options.counter = counter;
            return options;
        }

        public static Options ofItem(PLItemBase item) {
            Options options = new Options();
            options.itemID = (item != null) ? item.id : 0;
            return options;
        }

        /**
         * Carries both keys, so get matches the counter first and uses the item id only when no
         * counter entry exists.
         */
        public static Options ofState(PLListState state) {
            Options options = new Options();
            options.counter = state.counter;
            options.itemID = (state.item != null) ? state.item.id : 0;
            return options;
        }
    }

    public static class Item {
        public Options opts;
        public Value value;

        public Item(Options opts, Value value) {
            this.opts = opts;
            this.value = value;
        }
    }

    private final List<Item> _states;
    public PLListSharedVoiceData sharedVoice;
    private PLRandom randomGenerator = null;

    public PLListStatics() {
        this._states = new ArrayList<>();
        this.sharedVoice = new PLListSharedVoiceData();
        Log.d(PLListStatics.TAG, "New statics object created");
    }

    /**
     * Splits a combined value into single-field writes: skipped goes only to the counter entry,
     * publish date only to the item entry, and duration and delay to both, so other plays of the
     * same item without their own counter entry see them too.
     */
    public void set(PLListState state, Value value) {
        if(value.skipped != null) {
            this.set(Options.ofCounter(state.counter), Value.ofSkipped(value.skipped));
        }
        if(value.publishDate != null) {
            this.set(Options.ofItem(state.item), Value.ofPublishDate(value.publishDate));
        }
        if(value.duration != null) {
            this.set(Options.ofItem(state.item), Value.ofDuration(value.duration));
            this.set(Options.ofCounter(state.counter), Value.ofDuration(value.duration));
        }
        if(value.delay != null) {
            this.set(Options.ofItem(state.item), Value.ofDelay(value.delay));
            this.set(Options.ofCounter(state.counter), Value.ofDelay(value.delay));
        }
    }

    public void set(Options opts, Value value) {
        // Options with neither key set are ignored.
        if(opts.counter == null && opts.itemID == 0) {
            return;
        }
        // With both keys set, a counter miss can match an item entry, which is then updated
        // instead of a new counter entry being added.
        Item item = this.get(opts);
        if(item == null) {
            // The given Value object is stored as it is, not copied.
            this._states.add(new Item(opts, value));
        }else{
            if (value.delay != null) {
                item.value.delay = value.delay;
            }
            if (value.skipped != null) {
                item.value.skipped = value.skipped;
            }
            if (value.duration != null) {
                item.value.duration = value.duration;
            }
            if (value.publishDate != null) {
                item.value.publishDate = value.publishDate;
            }
        }
    }

    /**
     * Visible unless a matching entry has skipped set to true; no entry means visible.
     */
    public boolean isVisible(Options opts) {
        Item item = this.get(opts);
        return item == null || item.value.skipped == null || !item.value.skipped;
    }

    public boolean isVisible(int counter) {
        return isVisible(Options.ofCounter(counter));
    }

    public Item get(Options opts) {
        if(opts.counter != null) {
            // Loops over a snapshot of the list rather than the list itself.
            for (Item item : new ArrayList<>(this._states)) {
                if (item != null && item.opts != null && item.opts.counter != null && item.opts.counter.equals(opts.counter)) {
                    return item;
                }
            }
        }
        if(opts.itemID != 0) {
            for (Item item : new ArrayList<>(this._states)) {
                if (item != null && item.opts != null && item.opts.itemID == opts.itemID) {
                    return item;
                }
            }
        }
        return null;
    }

    public Integer getDelay(Options opts) {
        Item item = this.get(opts);
        return (item != null && item.value != null) ? item.value.delay : null;
    }

    public Integer getDelay(int counter) {
        return getDelay(Options.ofCounter(counter));
    }

    public Integer getDelay(PLItemBase item) {
        return getDelay(Options.ofItem(item));
    }

    /**
     * The counter entry wins over the item entry, and null means neither has a delay; the duration
     * and minimum duration getters for a state use the same order.
     */
    public Integer getDelay(PLListState state) {
        Integer extra = getDelay(Options.ofCounter(state.counter));
        if(extra == null) {
            extra = getDelay(Options.ofItem(state.item));
        }
        return extra;
    }

    public Integer getDuration(Options opts) {
        Item item = this.get(opts);
        return (item != null && item.value != null) ? item.value.duration : null;
    }

    public Integer getDuration(int counter) {
        return getDuration(Options.ofCounter(counter));
    }

    public Integer getDuration(PLItemBase item) {
        return getDuration(Options.ofItem(item));
    }

    public Integer getDuration(PLListState state) {
        Integer extra = getDuration(Options.ofCounter(state.counter));
        if(extra == null) {
            extra = getDuration(Options.ofItem(state.item));
        }
        return extra;
    }

    public Integer getMinimumDuration(Options opts) {
        Item item = this.get(opts);
        return (item != null && item.value != null) ? item.value.minimumDuration : null;
    }

    public Integer getMinimumDuration(int counter) {
        return getMinimumDuration(Options.ofCounter(counter));
    }

    public Integer getMinimumDuration(PLItemBase item) {
        return getMinimumDuration(Options.ofItem(item));
    }

    public Integer getMinimumDuration(PLListState state) {
        Integer extra = getMinimumDuration(Options.ofCounter(state.counter));
        if(extra == null) {
            extra = getMinimumDuration(Options.ofItem(state.item));
        }
        return extra;
    }

    /**
     * An entry is purged if its counter is more than 100 below the current one, or if a later
     * entry with the same item id was already kept. Example: at counter 250, counter 149 is purged
     * and 150 is kept.
     */
    private boolean isPurgeable(Item item, int counter, Set<Long> ids) {
        boolean purgeable = false;
        // csak a legutóbbi 100-hoz ragaszkodunk
        if(!purgeable) {
            purgeable = (item.opts != null && item.opts.counter != null && item.opts.counter < (counter - 100));
        }
        // minden id-ból csak az utolsót tartjuk meg
        if(!purgeable) {
            purgeable = (item.opts != null && item.opts.itemID != 0 && ids.contains(item.opts.itemID));
        }
        return purgeable;
    }

    public void purge(int counter) {
        try {
            Set<Long> ids = new HashSet<>();
            // Walking from the end means removing index i does not shift entries still to be
            // visited, and the newest entry for each item id is the one seen first and kept.
            for (int i = (this._states.size() - 1); i >= 0; i--) {
                Item item = this._states.get(i);
                boolean purgeable = isPurgeable(item, counter, ids);
                if (purgeable) {
                    this._states.remove(i);
                } else if(item.opts != null && item.opts.itemID != 0) {
                    ids.add(item.opts.itemID);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a duration override exists for this state by counter or by item, or when its
     * counter entry marks it skipped.
     */
    public boolean contains(PLListState state) {
        // duration-ben tárolunk rejtve van-e bármit
        if(getDuration(state) != null) {
            return true;
        }

        return !isVisible(Options.ofCounter(state.counter));
    }

    /**
     * Created on first use with a random seed, then reused, so every caller shares one sequence.
     */
    public PLRandom getRandomGenerator(){
        if(this.randomGenerator == null){
            this.randomGenerator = new PLRandom(RandomEx.nextInt());
        }
        return this.randomGenerator;
    }

}
