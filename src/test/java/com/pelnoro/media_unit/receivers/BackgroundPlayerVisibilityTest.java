package com.pelnoro.media_unit.receivers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelnoro.media_unit.activities.ActivityItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** SHOW/HIDE broadcasts for the out-of-process players set the visibility a (new) ActivityItem takes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerVisibilityTest {

    private static int visibility() throws Exception {
        Field f = ActivityItem.class.getDeclaredField("visibility");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void send(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showAndHideBroadcasts() throws Exception {
        send("pelnoro.intent.action.SHOW_BACKGROUND_PLAYER_10");
        assertEquals(View.VISIBLE, visibility());
        send("pelnoro.intent.action.HIDE_BACKGROUND_PLAYERS");
        assertEquals(View.GONE, visibility());
        send("pelnoro.intent.action.SHOW_BACKGROUND_PLAYER_4");
        assertEquals(View.VISIBLE, visibility());
        send("pelnoro.intent.action.HIDE_BACKGROUND_PLAYER_4");
        assertEquals(View.GONE, visibility());
    }
}
