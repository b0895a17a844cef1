/*
 * Connects named triggers to content items and to callbacks registered in code. An item takes part
 * when its id is positive and its experimental options list trigger names separated by commas.
 * onTrigger() shows matching items, runs matching user callbacks, forwards "!remote" key codes
 * and, when realtime is enabled, starts sync, command or update jobs. start() begins a
 * self-rescheduling onTick() loop. If nothing is playing yet, it waits for the first playback
 * state change that reports playing. The loop shows "!schedule" items whose schedule covers the
 * current time.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLRemoteConstants;
import com.pelnoro.media_unit.interfaces.OnPlaybackChangeListener;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PLTriggerService {
    /**
     * Registered callbacks. Names may repeat and every entry matching a trigger runs; names are
     * compared without regard to case.
     */
    public List<PLUserTrigger> _userTriggers = new ArrayList<>();
    private final OnPlaybackChangeListener onPlaybackChangeListener = new OnPlaybackChangeListener() {
        @Override
        public void onStateChanged(PLPlaybackState state) {
            // Removes itself at the first playing state, so playback changes start the tick loop
            // at most once through this listener.
            if (isPlaying()) {
                PLScreenView.getInstance().OnPlaybackChangeListeners.remove(onPlaybackChangeListener);
                onTick();
            }
        }
    };
    private static PLTriggerService instance;
    private static final String TAG = "PLTriggerService";

    public PLUserTrigger addUserTrigger(String name, Runnable runnable) {
        PLUserTrigger trigger = new PLUserTrigger();
        trigger.name = name;
        trigger.callback = runnable;
        _userTriggers.add(trigger);
        return trigger;
    }

    public void removeUserTrigger(PLUserTrigger userTrigger) {
        // PLUserTrigger does not override equals, so removal matches the exact object returned by
        // addUserTrigger.
        _userTriggers.remove(userTrigger);
    }

    public void removeUserTriggers(List<PLUserTrigger> userTriggers) {
        for (PLUserTrigger userTrigger : userTriggers) {
            removeUserTrigger(userTrigger);
        }
    }

    public static void onStartup() {
        if (!isSupported()) {
            Log.d(TAG, "Not supported");
            return;
        }

        // isSupported() always returns true, so startup always reaches start().
        getInstance().start();
    }

    public static PLTriggerService getInstance() {
        // Created on first call and shared afterwards.
        if (instance == null) {
            instance = new PLTriggerService();
        }
        return instance;
    }

    public void start() {
        // Playing already: tick now. Otherwise wait for playback through the listener.
        if (isPlaying()) {
            onTick();
        } else {
            PLScreenView.getInstance().OnPlaybackChangeListeners.add(onPlaybackChangeListener);
        }
    }

    public List<String> getAllTriggersForData(PLResponse data) {
        // Each matching item contributes its own trigger list. For example, items listing
        // "a,!schedule" and "b" flatten to [a, !schedule, b] before duplicates are removed.
        List<List<String>> allTriggers = ListsEx.transform(getTriggerForData(data),
                new Function<PLItemBase, List<String>>() {
                    @Override
                    public List<String> apply(PLItemBase input) {
                        return ListsEx.of(input.getExperimentalOptions()
                                .getStrings("trigger", ","));
                    }
                });
        return ListsEx.uniques(ListsEx.flatten(allTriggers));
    }

    public boolean isSystemTriggersForData(PLResponse data) {
        // Realtime is read from the response's own options, not from individual items.
        return data != null
                && data.getExperimentalOptions().getBool("realtime");
    }

    public boolean isUserTriggersForData(PLResponse data) {
        if (data != null) {
            Set<PLItemBase> allItems = data.getAllItems();
            if (!ListsEx.isEmpty(allItems)) {
                for (PLItemBase item : allItems) {
                    // The first item with a positive id whose "usertrigger" option is present and
                    // true makes the answer true.
                    if (item.id > 0
                            && item.getExperimentalOptions().containsKey("usertrigger")
                            && item.getExperimentalOptions().getBool("usertrigger")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<String> getAllNamedTriggersForData(PLResponse data) {
        return ListsEx.filter(getAllTriggersForData(data), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // Names starting with "!" are system triggers such as "!schedule" or "!remote" and
                // are left out.
                return !StringEx.hasPrefix(input, "!");
            }
        });
    }

    public List<String> getAllNamedTriggersForData() {
        return getAllNamedTriggersForData(PLResponse.getInstance());
    }

    public List<String> getAllTriggers() {
        return getAllTriggersForData(PLResponse.getInstance());
    }

    public List<PLItemBase> getTrigger() {
        return getTrigger(new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return true;
            }
        });
    }

    public List<PLItemBase> getTriggerForData(PLResponse data) {
        return getTriggerForData(data, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return true;
            }
        });
    }

    public List<PLUserTrigger> getUserTrigger(final String name) {
        return ListsEx.filter(_userTriggers, new Predicate<PLUserTrigger>() {
            @Override
            public boolean apply(PLUserTrigger userTrigger) {
                return StringUtils.equalsIgnoreCase(name, userTrigger.name);
            }
        });
    }

    public List<PLItemBase> getTrigger(final String name) {
        return getTrigger(new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return StringUtils.equalsIgnoreCase(name, input);
            }
        });
    }

    public List<PLItemBase> getTrigger(final Predicate<String> predicate) {
        return getTriggerForData(PLResponse.getInstance(), predicate);
    }

    /**
     * Returns null when data is null or filtering throws, so callers receive null rather than an
     * empty list in those cases.
     */
    public List<PLItemBase> getTriggerForData(final PLResponse data,
            final Predicate<String> predicate) {
        if (data != null) {
            try {
                return ListsEx.filter(data.getAllItems(), new Predicate<PLItemBase>() {
                    @Override
                    public boolean apply(PLItemBase item) {
                        // An item matches when any one of its comma-separated trigger names
                        // satisfies the predicate.
                        if (item.id > 0 && item.getExperimentalOptions().containsKey("trigger")) {
                            for (String s : item.getExperimentalOptions().getStrings("trigger", ",")) {
                                if (predicate.apply(s)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isPlaying() {
        return ApplicationEx.isPlaying();
    }

    public static boolean isSupported() {
        return true;
    }

    public void onTick() {
        if (isPlaying()) {
            List<PLItemBase> triggers = getTrigger("!schedule");
            Log.d(TAG, String.format(Locale.ENGLISH, "Trigger onTick, found %d scheduled items",
                    ListsEx.size(triggers)));
            if (!ListsEx.isEmpty(triggers)) {
                for (PLItemBase item : triggers) {
                    // Being tagged "!schedule" is not enough: the item must also be usable and
                    // scheduled right now.
                    if (item.isUsable() && item.isScheduledNow()) {
                        showItem(item);
                    }
                }
            }
        }
        // The next tick is scheduled whether or not playback is active, so the loop keeps running
        // once started. Example: 4 s before the next minute boundary, it still waits 10 s.
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onTick();
            }
        }, Math.max(10000, DateEx.getDurationUntilNextMinuteBoundary()));
    }

    public void showItem(String trigger) {
        // Shows only the first matching item, unlike onTrigger, which shows all of them.
        PLItemBase item = ListsEx.getFirst(getTrigger(trigger));
        if (item != null) {
            showItem(item);
        }
    }

    public void showItem(PLItemBase item) {
        // Items whose parent reference is empty are skipped, as are items with no layer view
        // found.
        if (item != null && item.parent.get() != null) {
            PLLayerView layerView = PLLayerView.get(item);
            if (layerView != null) {
                layerView.setNextItem(item);
            }
        }
    }

    public void showItems(List<PLItemBase> items) {
        if (!ListsEx.isEmpty(items)) {
            for (PLItemBase item : items) {
                showItem(item);
            }
        }
    }

    public void onTrigger(String trigger, JSONObject data) {
        // Order: matching items first, then user callbacks, then the remote key, then realtime
        // jobs.
        showItems(getTrigger(trigger));

        List<PLUserTrigger> userTriggers = getUserTrigger(trigger);
        if (!ListsEx.isEmpty(userTriggers)) {
            for (PLUserTrigger t : userTriggers) {
                // Each callback is isolated, so one that throws does not stop the rest.
                try {
                    t.callback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (PLResponse.getInstance().isRemoteRemoteControlAvailable()) {
            if (StringUtils.equals(trigger, "!remote")) {
                // The "!remote" payload carries a "code" that is mapped to a remote key; empty or
                // unknown codes are ignored.
                final String code = JSONObjectEx.parseString(new JSONObjectEx(data), "code", null);
                if (!StringUtils.isEmpty(code)) {
                    final PLRemoteConstants key = PLRemoteConstants.get(code);
                    if (key != null) {
                        // Key events are delivered on the UI thread.
                        ThreadEx.runOnUIThread(new Runnable() {
                            public void run() {
                                PLRemoteControl.getInstance().onKeyEvent(key);
                            }
                        });
                    }
                }
            }
        }

        // Realtime triggers
        try {
            // Names other than the three cases do nothing here. Each case starts a new job of its
            // own, separate from PLSyncService's schedule.
            if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("realtime")) {
                switch (trigger) {
                    case "!sync":
                        Log.d(TAG, "Received realtime trigger " + trigger);
                        new PLSyncJob().go();
                        break;
                    case "!command":
                        Log.d(TAG, "Received realtime trigger " + trigger);
                        new PLCommandJob().go();
                        break;
                    case "!update":
                        Log.d(TAG, "Received realtime trigger " + trigger);
                        new PLUpdateJob().go();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Name and callback for a trigger registered in code.
     */
    public static class PLUserTrigger {
        public String name;
        public Runnable callback;
    }
}
