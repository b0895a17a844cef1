package com.pelnoro.media_unit.objects;

import android.os.Looper;

import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.PLPowerService;
import com.pelnoro.media_unit.utils.DpmsState;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scheduled reboot (reboot_days / reboot_time of the sync data) armed by PLRebootService. */
@RunWith(RobolectricTestRunner.class)
public class PLRebootServiceTest {

    private static void syncData(String reboot) throws Exception {
        PLSyncJob.clear();
        FileUtils.writeStringToFile(PLSyncJob.getLocalFile(), "{\"status\":0,\"data\":{"
                + "\"updateParams\":{\"modifiedDate\":1,\"origChannel\":5,\"origRegion\":7,\"origRealm\":\"syncalpha\"}"
                + reboot + "}}", StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        PLRebootService.getInstance().stop();
        PLSyncJob.clear();
    }

    @Test
    public void startupArmsNextScheduledReboot() throws Exception {
        // a day two days ahead, at a time two hours from now: array entries 1..7 are Monday..Sunday
        Calendar expected = Calendar.getInstance();
        expected.setTime(com.pelnoro.media_unit.utils.NTPDate.now().toDate()); // the unit's clock, as the service reads it
        expected.add(Calendar.HOUR_OF_DAY, 2);
        expected.add(Calendar.DAY_OF_MONTH, 2);
        int[] entryOf = {0, 7, 1, 2, 3, 4, 5, 6}; // Calendar.SUNDAY (1) .. SATURDAY (7) -> array entry
        boolean[] days = new boolean[8];
        days[entryOf[expected.get(Calendar.DAY_OF_WEEK)]] = true;
        StringBuilder array = new StringBuilder("[false");
        for (int i = 1; i < 8; i++) array.append(',').append(days[i]);
        String time = String.format("%02d:%02d", expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE));
        syncData(",\"reboot_days\":" + array + "],\"reboot_time\":\"" + time + "\"");

        // started by the application's startup (ActivityMain calls onSdcardReady); the timer is armed 10 s later
        ((ApplicationEx) RuntimeEnvironment.getApplication()).onSdcardReady();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotNull("no reboot armed", PLRebootService.pending);
        // the reboot minute two days ahead, seconds cleared (NTPDate converts through elapsed time: allow a minute)
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        long off = PLRebootService.pending.getTime() - expected.getTimeInMillis();
        assertTrue("off by " + off + " ms", Math.abs(off) < 60 * 1000L);
    }

    @Test
    public void everyDayNoScheduleAndPowerServiceHold() throws Exception {
        // all weekdays alike: the next occurrence of the time, within a day
        Calendar soon = Calendar.getInstance();
        soon.setTime(com.pelnoro.media_unit.utils.NTPDate.now().toDate());
        soon.add(Calendar.MINUTE, 30);
        String time = String.format("%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        syncData(",\"reboot_days\":[false,true,true,true,true,true,true,true],\"reboot_time\":\"" + time + "\"");
        PLRebootService service = PLRebootService.getInstance();
        service.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotNull(PLRebootService.pending);
        long in = PLRebootService.pending.getTime() - com.pelnoro.media_unit.utils.NTPDate.now().getTime();
        assertTrue("reboot in " + in, in > 28 * 60 * 1000L && in <= 30 * 60 * 1000L);

        // an active power service holds the reboot when the time comes: nothing pending, re-armed a day later
        DpmsState hold = PLPowerService.getInstance().add(true, 3 * 3600 * 1000L);
        try {
            service.resume(); // re-evaluates; same time keeps the armed tick
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(in + 1000));
            assertNull(PLRebootService.pending);
        } finally {
            PLPowerService.getInstance().remove(hold);
        }
        service.stop();

        // no reboot fields: nothing is armed
        syncData("");
        service.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(PLRebootService.pending);
    }
}
