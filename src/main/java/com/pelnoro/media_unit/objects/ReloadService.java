/*
 * Checks once a minute whether any active item with a reload option has just entered or left its
 * schedule, and if so asks PLSystemAPI.reload for a reload. onStartup begins a chain of onTick
 * calls on the UI thread. Each tick compares every item's schedule now against one minute earlier,
 * then schedules the next tick near the next minute boundary.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;
import java.util.List;

public class ReloadService {

    private static final String TAG = ReloadService.class.getSimpleName();
    /**
     * Set on the first run and never cleared, so later onStartup calls do not start a second tick
     * chain.
     */
    private static boolean isRunning;

    public static void onStartup() {
        run();
    }

    public static boolean isSupported() { return true; }

    private static void run() {
        if (isRunning) return;
        isRunning = true;

        int delay = Math.max(1000, DateEx.getDurationUntilNextMinuteBoundary());

        // The first tick runs right away; later ticks align to minute boundaries
        ThreadEx.runOnUIThread(ReloadService::onTick, 1);
    }

    public static void onTick(){
        try {
            DateComponents dc = DateComponents.now();
            // The earlier instant is one minute back with the milliseconds removed: 10:05:00.250
            // gives 10:04:00.000.
            DateComponents dcbefore = DateComponents.createFromDate(new Date(dc.toDate().getTime() - 60000 - dc.millisecond));

            PLResponse response = PLResponse.getInstance();

            if (response != null) {
                List<PLItemBase> items = ListsEx.filter(response.getAllActiveItems(), new Predicate<PLItemBase>() {
                    @Override
                    public boolean apply(PLItemBase arg) {
                        // An item qualifies only if its scheduled state differs between the two
                        // instants and the flag for that direction is set; an item with only the
                        // enter flag ignores a schedule that ends.
                        if (arg.getExperimentalOptions().getBool("reloadOnScheduleEnter") ||
                                arg.getExperimentalOptions().getBool("reloadOnScheduleExit"))
                        {
                            boolean current = arg.isScheduledAt(dc);
                            boolean earlier = arg.isScheduledAt(dcbefore);
                            if(current != earlier) {
                                if(current && arg.getExperimentalOptions().getBool("reloadOnScheduleEnter"))
                                    return true;
                                else if(earlier && arg.getExperimentalOptions().getBool("reloadOnScheduleExit"))
                                    return true;
                            }
                        }
                        return false;
                    }
                });

                if (ListsEx.size(items) > 0) {
                    // Playtime must exceed 60000; otherwise the change is logged with the current
                    // playtime and no reload happens.
                    if (ApplicationEx.getPlaytime()>60000) {
                        Log.d(TAG, "Reloading on schedule change");
                        PLSystemAPI.reload("Reload on schedule change", true);
                    }
                    else {
                        Log.w(TAG, String.format("Reloading on schedule change, aborted (%d)", ApplicationEx.getPlaytime()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Waits until the next minute boundary but never less than 1000, so a tick that fires just
        // before a boundary does not run again almost at once.
        int delay = Math.max(1000, DateEx.getDurationUntilNextMinuteBoundary());
        ThreadEx.runOnUIThread(ReloadService::onTick, delay);
    }
}
