package com.pelnoro.media_unit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.pelnoro.media_unit.activities.ActivityItem;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.views.PLLogView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keys on the launcher activity (ActivityMain.dispatchKeyEvent → onKeyEvent). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSystemClock.class)
public class ActivityMainKeysTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Anything the unit sends (manual sync when the log opens, time requests) goes to a local server.
        server = UnitServer.start(null);
    }

    @After
    public void tearDown() throws Exception {
        AnrListener.getInstance().stop();
        server.shutdown();
    }

    private static boolean press(ActivityMain activity, int keyCode) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        boolean up = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return down && up;
    }

    @Test
    public void logToggleBackAndSettingsKeys() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // F6 opens the log browser (the toggle is posted, the key is consumed at once)
        assertTrue(press(activity, KeyEvent.KEYCODE_F6));
        PLLogView log = PLLogView.getInstance();
        assertNotNull(log);
        assertEquals(View.VISIBLE, log.getVisibility());
        // INFO is the same toggle: it closes it again; GUIDE opens it
        assertTrue(press(activity, KeyEvent.KEYCODE_INFO));
        assertEquals(View.GONE, log.getVisibility());
        assertTrue(press(activity, KeyEvent.KEYCODE_GUIDE));
        assertEquals(View.VISIBLE, log.getVisibility());

        // ESC is back: it closes the open log view first
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        assertEquals(View.GONE, log.getVisibility());

        // F2 on a generic unit (no network manager) opens the Android settings
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) { }
        assertTrue(press(activity, KeyEvent.KEYCODE_F2));
        Intent started = shadow.getNextStartedActivity();
        assertNotNull(started);
        assertEquals("android.settings.SETTINGS", started.getAction());
    }

    /**
     * While the activity runs, a system app's PING_PONG is answered with RETURN_DATA to the sender
     * package, carrying the ping's UUID and the unit's elapsed time.
     */
    @Test
    public void systemPingIsAnsweredWithTheUnitsTime() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the device lists the unit's own process as running
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        List<Intent> answers = new ArrayList<>();
        activity.sendBroadcast(new Intent("pelnoro.intent.PING_PONG")
                .putExtra("pelnoro.intent.extra.SENDER", "com.pelnoro.system_provider")
                .putExtra("pelnoro.intent.extra.UUID", "ping-1"));
        for (int i = 0; i < 50 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
                if ("pelnoro.intent.RETURN_DATA".equals(sent.getAction()))
                    answers.add(sent);
        }

        assertEquals(1, answers.size());
        Intent answer = answers.get(0);
        assertEquals("com.pelnoro.system_provider", answer.getPackage());
        assertEquals("ping-1", answer.getStringExtra("pelnoro.intent.extra.UUID"));
        assertTrue(answer.getLongExtra("elapsedTime", 0) > 0);
    }

    /**
     * A background player's window (ActivityItem) closes on F6 and hands the key to the main
     * activity through KeyReceiver, which opens the log browser there.
     */
    @Test
    public void keyFromBackgroundPlayerReachesMainActivity() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent load = new Intent(activity, ActivityItem.class).putExtra("x", 0).putExtra("y", 0).putExtra("width", 320).putExtra("height", 180)
                .putExtra("item", "{\"type\":2,\"id\":7,\"objectID\":\"obj7\",\"name\":\"pic.png\",\"active\":true,\"media\":{\"url\":\"/media/pic.png\",\"name\":\"pic.png\"}}");
        ActivityItem item = Robolectric.buildActivity(ActivityItem.class, load).setup().get();

        item.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(item.isFinishing());
        PLLogView log = PLLogView.getInstance();
        assertNotNull(log);
        assertEquals(View.VISIBLE, log.getVisibility());
    }
}
