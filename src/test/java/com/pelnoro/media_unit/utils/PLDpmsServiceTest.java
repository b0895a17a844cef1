package com.pelnoro.media_unit.utils;

import android.os.Looper;

import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** DPMS (screen sleep) decided by PLDpmsService from the DPMSSchedules of the last sync data and temporary states. */
@RunWith(RobolectricTestRunner.class)
public class PLDpmsServiceTest {
    private static final String PAST = "{\"dateFrom\":\"2001-01-01 00:00\",\"dateTo\":\"2001-01-02 00:00\"}";
    private static final String FUTURE = "{\"dateFrom\":\"2200-01-01 00:00\",\"dateTo\":\"2200-01-02 00:00\"}";
    private static final String NOW = "{\"dateFrom\":\"2001-01-01 00:00\",\"dateTo\":\"2199-01-01 00:00\"}";

    /** Saves sync data with the given DPMSSchedules as the unit's last data and loads it. */
    private static void syncData(String schedules) throws Exception {
        PLSyncJob.clear();
        FileUtils.writeStringToFile(PLSyncJob.getLocalFile(), "{\"status\":0,\"data\":{"
                + "\"updateParams\":{\"modifiedDate\":1,\"origChannel\":5,\"origRegion\":7,\"origRealm\":\"syncalpha\"},"
                + "\"DPMSSchedules\":" + schedules + "}}", StandardCharsets.UTF_8);
        assertNotNull(PLResponse.getInstance());
    }

    /** The periodic tick (start) evaluates and applies the state; true is DPMS (asleep). */
    private static Boolean tick(PLDpmsService service) {
        service.start();
        service.stop();
        return service.getState();
    }

    @After
    public void tearDown() {
        PLSyncJob.clear();
    }

    @Test
    public void scheduleDecidesSleep() throws Exception {
        // schedules exist but none contains now: asleep
        syncData("[" + PAST + "," + FUTURE + "]");
        assertEquals(Boolean.TRUE, tick(new PLDpmsService()));

        // one of them contains now: awake
        syncData("[" + PAST + "," + NOW + "]");
        assertEquals(Boolean.FALSE, tick(new PLDpmsService()));

        // no schedules at all: awake
        syncData("[]");
        assertEquals(Boolean.FALSE, tick(new PLDpmsService()));
    }

    @Test
    public void temporaryStatesOverrideSchedule() throws Exception {
        syncData("[" + PAST + "]");
        PLDpmsService service = new PLDpmsService();
        assertEquals(Boolean.TRUE, tick(service));

        // a temporary "playing" state keeps the screen on until it expires, then the schedule decides again
        service.add(false, 60 * 1000L);
        assertEquals(Boolean.FALSE, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Boolean.TRUE, service.getState());

        // the newest state wins; removing it gives the older one back
        DpmsState awake = service.add(false, 60 * 60 * 1000);
        DpmsState asleep = service.add(true, 60 * 60 * 1000);
        assertEquals(Boolean.TRUE, service.getState());
        service.remove(asleep);
        assertEquals(Boolean.FALSE, service.getState());
        service.remove(awake.id);
        assertEquals(Boolean.TRUE, service.getState());
    }
}
