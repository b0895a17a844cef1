package com.pelnoro.media_unit.views;

import android.graphics.Bitmap;
import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.shared.objects.ViewEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An item with a splash (its splashMedia) lays a full-screen overlay over the screen while it is
 * shown, and the overlay goes when the next item takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class PLSplashOverlayTest {

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    /** Plays a web page (101) followed by a splash item (102) with {@code options}, members of its data each led by a comma. */
    private static PLScreenView play(String options) throws Exception {
        // the main view has a priority, as the server sends it: the splash's own container view
        // (priority 0) outranks a view without one (-1)
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"priority\":1,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + "{\"id\":101,\"type\":3,\"active\":true,\"length\":10,\"link\":\"http://127.0.0.1:1/page\"},"
                + "{\"id\":102,\"type\":2,\"active\":true,\"length\":10,\"splash\":true" + options + ",\"media\":{\"url\":\"/media/a.png\",\"name\":\"a\"},"
                + "\"splashMedia\":{\"url\":\"/media/splash.png\",\"name\":\"splash\"}}]}]}]");
        PLResponse response = PLResponse.getInstance();
        for (PLItemBase item : response.getAllItems()) {
            for (File file : item.getRequiredFiles()) {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        assertTrue(response.validate());
        assertEquals(1, response.splashViews.size());

        return UnitServer.playOnScreen();
    }

    @Test
    public void splashItemShowsItsOverlayWhileItPlays() throws Exception {
        PLScreenView screen = play("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PLLayerView layer = PLLayerView.get(10);
        assertEquals(101, layer.getCurrentState().item.id);
        assertFalse(screen.isSplashOnTop());

        assertTrue(layer.playNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(102, layer.getCurrentState().item.id);
        assertTrue("no overlay for the splash item", screen.isSplashOnTop());
        PLViewSplashView overlay = ViewEx.getRecursiveChildrenOfClass(screen, PLViewSplashView.class).get(0);
        assertEquals(-102, overlay.getObject().layers.get(0).list.items.get(0).id);

        assertTrue(layer.playNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse("the overlay stayed", screen.isSplashOnTop());
    }

    @Test
    public void splashOutsideItsTimeRangeShowsNoOverlay() throws Exception {
        // a range with an open start, up to midnight: now lies after it (bar the day's first second)
        PLScreenView screen = play(",\"experimentalOptions\":{\"splashTimeRange\":\"-00:00\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PLLayerView layer = PLLayerView.get(10);
        assertTrue(layer.playNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(102, layer.getCurrentState().item.id);
        assertFalse("an overlay outside the splash's time range", screen.isSplashOnTop());
    }
}
