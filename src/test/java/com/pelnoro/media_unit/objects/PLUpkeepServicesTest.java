package com.pelnoro.media_unit.objects;

import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upkeep the application starts: the daily maintenance purge and the reload interval from layer options. */
@RunWith(RobolectricTestRunner.class)
public class PLUpkeepServicesTest {

    @After
    public void tearDown() {
        PLReloadIntervalService.getInstance().stop();
        PLIntervalService.manual = null;
        PLSyncJob.clear();
    }

    @Test
    public void dailyMaintenancePurgesOldTempFiles() throws Exception {
        PLSyncJob.clear();
        FileUtils.writeStringToFile(PLSyncJob.getFile(), "{\"status\":0,\"data\":{}}", StandardCharsets.UTF_8);
        File old = PLStorage.getFile(PLStorageFolderConstants.TEMP, "t8-old.bin");
        FileUtils.writeStringToFile(old, "x", StandardCharsets.UTF_8);
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L));

        PLMaintenanceSevice.getInstance().start();
        NTPDate first = PLMaintenanceSevice.pending;
        assertNotNull(first);
        // at least a full day away, and nothing purged before it comes
        assertTrue(first.getTime() - NTPDate.now().getTime() >= 24 * 3600 * 1000L - 1000);
        assertTrue(old.exists());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24).plusSeconds(1));
        UnitServer.await(() -> !old.exists(), 10000);
        assertFalse("maintenance did not purge", old.exists());
        // when the job is done the next run is armed a day later
        UnitServer.await(() -> PLMaintenanceSevice.pending != first, 10000);
        assertTrue(PLMaintenanceSevice.pending.getElapsedTime() - first.getElapsedTime() >= 24 * 3600 * 1000L);
    }

    @Test
    public void layerOptionIntervalSchedulesReload() {
        // PLLayerView's tick passes the item's "reloadInterval" option (ms) to the service
        // ActivityMain stamps the application start; reload intervals count from it
        com.pelnoro.media_unit.utils.ApplicationEx.getInstance().started = new NTPDate();
        long before = NTPDate.now().getElapsedTime() + com.pelnoro.media_unit.utils.ApplicationEx.getInstance().getStarted().getElapsedTime();
        PLReloadIntervalService.getInstance().add(30 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PLIntervalService.pending);
        long in = PLIntervalService.pending.getElapsedTime() - before;
        assertTrue("reload in " + in, Math.abs(in - 30 * 60 * 1000L) < 5000);

        // a shorter interval brings the reload forward, a longer one leaves it
        PLReloadIntervalService.getInstance().add(60 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(in, PLIntervalService.pending.getElapsedTime() - before);
        PLReloadIntervalService.getInstance().add(20 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idle();
        in = PLIntervalService.pending.getElapsedTime() - before;
        assertTrue("reload in " + in, Math.abs(in - 20 * 60 * 1000L) < 5000);
    }
}
