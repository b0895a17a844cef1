package com.pelnoro.media_unit.views;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.DeviceSystemClock;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.objects.PLDebugService;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug overlay in ActivityMain's layout: PLDebugService loads its saved state at startup, and each setter's value
 * shows on the DebugView and is kept in the unit's DATA folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSystemClock.class)
public class DebugViewTest {

    private MockWebServer server;

    private static File data(String name) {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, name);
    }

    @Before
    public void setUp() throws Exception {
        server = UnitServer.start(null);
        // saved before a restart: overlay on, the text "null" as first message, a second message
        FileUtils.writeStringToFile(data("demo.dat"), "1", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(data("demo.txt"), "null", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(data("demo2.txt"), "Screen 2", StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() throws Exception {
        PLDebugService.set(false);
        PLDebugService.setMessage(null);
        PLDebugService.setMessage2(null);
        AnrListener.getInstance().stop();
        server.shutdown();
    }

    @Test
    public void savedStateAtStartupAndSettersShowOnTheOverlay() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DebugView debug = activity.findViewById(R.id.vwDebug);
        TextView message = debug.findViewById(R.id.lblMessage);

        // startup: shown, "null" counts as no message, so only the second one is the text
        assertTrue(UnitServer.await(() -> debug.getVisibility() == View.VISIBLE
                && "Screen 2".equals(message.getText().toString()), 10000));
        assertEquals(View.VISIBLE, message.getVisibility());

        // both messages: "message [message2]", and the message is saved
        PLDebugService.setMessage("Lobby");
        assertTrue(UnitServer.await(() -> "Lobby [Screen 2]".equals(message.getText().toString()), 10000));
        assertTrue(UnitServer.await(() -> {
            try {
                return data("demo.txt").exists() && "Lobby".equals(FileUtils.readFileToString(data("demo.txt"), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        // a temporary message stands in for the first one until its time is up
        PLDebugService.setTemporaryMessage("Alert", 500);
        assertTrue(UnitServer.await(() -> "Alert [Screen 2]".equals(message.getText().toString()), 10000));
        assertTrue(UnitServer.await(() -> "Lobby [Screen 2]".equals(message.getText().toString()), 10000));

        // no messages: the label goes and the files with them
        PLDebugService.setMessage("");
        PLDebugService.setMessage2(null);
        assertTrue(UnitServer.await(() -> message.getVisibility() == View.GONE
                && !data("demo.txt").exists() && !data("demo2.txt").exists(), 10000));

        // off: the overlay goes and demo.dat is deleted
        PLDebugService.set(false);
        assertTrue(UnitServer.await(() -> debug.getVisibility() == View.GONE && !data("demo.dat").exists(), 10000));
    }
}
