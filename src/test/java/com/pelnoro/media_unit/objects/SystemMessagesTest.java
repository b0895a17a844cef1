package com.pelnoro.media_unit.objects;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnoro.media_unit.utils.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SystemMessages put a bar over the current activity (Flashbar) and take it away again. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagesTest {

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void messagesShowOverTheActivityAndGoAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as ActivityMain.onCreate registers itself
        ApplicationEx.setCurrentActivity(activity);
        int title = com.andrognito.flashbar.R.id.fbTitle;
        int message = com.andrognito.flashbar.R.id.fbMessage;

        // information: 750 ms in, 1500 ms shown, 400 ms out
        SystemMessages.show("Content updated");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Information", text(activity, title));
        assertEquals("Content updated", text(activity, message));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull("message still shown", text(activity, title));

        // busy: stays without a duration until its own dismiss; a new message replaces it
        SystemMessages.showBusy("Saving", "Validating network settings", 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Saving", text(activity, title));
        assertEquals("Validating network settings...", text(activity, message));
        SystemMessages.showError("No network");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Error", text(activity, title));
        assertEquals("No network", text(activity, message));
        // only the new bar is left on the activity
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull("error still shown", text(activity, title));
    }
}
