package com.pelnoro.media_unit.views;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.importers.PLImporterVideo;
import com.pelnoro.shared.objects.FileEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video items in a layer: the layer picks the ExoPlayer view (its SurfaceView variant for the
 * "uhd" option), which takes a pooled player, hands it the synced file and gives the player back
 * when the next item takes over. There is no video decoder here, so no frame is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class PLItemViewMovieTest {

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    private static String movie(int id, String name, String options) {
        return "{\"id\":" + id + ",\"type\":1,\"active\":true,\"length\":5" + options
                + ",\"media\":{\"url\":\"/media/" + name + "\",\"name\":\"" + name + "\"}}";
    }

    @Test
    public void videoItemsPlayInPooledExoPlayers() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + movie(101, "a.mp4", "") + "," + movie(102, "b.mp4", ",\"experimentalOptions\":{\"uhd\":\"true\"}") + "]}]}]");
        PLLayer layer = PLResponse.getInstance().getAllLayers().iterator().next();
        // what the sync downloads for a video: the converted file, its metadata and two posters
        for (PLItemBase item : layer.list.items) {
            for (File file : item.getRequiredFiles()) {
                file.getParentFile().mkdirs();
                if (file.getName().endsWith(".png")) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } else {
                    FileEx.writeString(file, file.getName().endsWith(".json") ? "{\"width\":16,\"height\":16,\"duration\":5000}" : "no decoder here");
                }
            }
        }
        File first = PLImporterVideo.getTarget(layer.list.items.get(0)).getFile();
        assertTrue(PLResponse.getInstance().validate());

        UnitServer.playOnScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PLLayerView layerView = PLLayerView.get(10);

        PLItemViewMovieExoPlayer video = (PLItemViewMovieExoPlayer) layerView.getCurrentView();
        assertEquals(PLItemViewMovieExoPlayer.class, video.getClass());
        assertNotNull("no player taken from the pool", video.player);
        assertEquals(Uri.fromFile(first), video.player.getCurrentMediaItem().playbackProperties.uri);

        assertTrue(layerView.playNext());
        shadowOf(Looper.getMainLooper()).idle();
        PLItemViewMovieExoPlayer uhd = (PLItemViewMovieExoPlayer) layerView.getCurrentView();
        assertEquals(PLItemViewMovieExoPlayerSurfaceView.class, uhd.getClass());
        assertNotNull(uhd.player);
        assertNull("the first video kept its player", video.player);
    }
}
