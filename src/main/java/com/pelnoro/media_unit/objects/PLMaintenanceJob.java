/*
 * Runs the storage cache purge as a job, counting itself busy while it runs, and then signals
 * readiness through onReadyPending.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.shared.objects.Job;

public class PLMaintenanceJob extends Job<PLMaintenanceJob> {

    public static int busy = 0;

    public static boolean isBusy() {
        return busy > 0;
    }

    @Override
    public void go1() {
        busy++;
        PLStoragePurger.purgeCache();
        busy--;
        onReadyPending();
    }
}
