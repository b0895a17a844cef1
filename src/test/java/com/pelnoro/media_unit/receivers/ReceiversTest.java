package com.pelnoro.media_unit.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.activities.ActivityItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** System intents handled by the manifest receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void startAndLoadBroadcastsStartActivities() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        // the launcher / bootstrap app asks the unit to come up
        app.sendBroadcast(new Intent("pelnoro.intent.action.START_MEDIA_UNIT"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadow.getNextStartedActivity();
        assertNotNull(main);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        assertEquals(flags, main.getFlags() & flags);

        // the player asks out-of-process player 3 to load an item (as PLItemViewBase.ChildProcess sends it)
        Intent load = new Intent("pelnoro.intent.action.LOAD_BACKGROUND_PLAYER_3")
                .putExtra("x", 10).putExtra("y", 20).putExtra("width", 640).putExtra("height", 360)
                .putExtra("sound", true).putExtra("item", "{\"id\":42,\"type\":\"video\"}");
        app.sendBroadcast(load);
        shadowOf(Looper.getMainLooper()).idle();
        Intent item = shadow.getNextStartedActivity();
        assertNotNull(item);
        assertEquals(ActivityItem.class.getName(), item.getComponent().getClassName());
        assertTrue((item.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("{\"id\":42,\"type\":\"video\"}", item.getStringExtra("item"));
        assertEquals(640, item.getIntExtra("width", 0));
        assertEquals(20, item.getIntExtra("y", 0));
        assertTrue(item.getBooleanExtra("sound", false));
        // exactly one receiver takes player 3's actions; SHOW starts nothing
        assertNull(shadow.getNextStartedActivity());
        app.sendBroadcast(new Intent("pelnoro.intent.action.SHOW_BACKGROUND_PLAYER_3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void keepAliveRearmsItsHourlyAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent keepAlive = new Intent("pelnoro.intent.KEEP_ALIVE").setPackage(app.getPackageName());

        // without the exact-alarm permission the tick only takes its wake lock
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        app.sendBroadcast(keepAlive);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag().startsWith("pelnoro:keepalive"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.sendBroadcast(keepAlive);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (System.currentTimeMillis() + 3600 * 1000L)) < 60 * 1000L);

        // when the alarm goes off, the receiver runs again and arms the next one
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock after = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(before, after);
        assertTrue(shadowOf(after).getTag().startsWith("pelnoro:keepalive"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotSame(alarm, alarms.peekNextScheduledAlarm());
    }
}
