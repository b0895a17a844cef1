package com.pelnoro.media_unit.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.TimeComponents;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resuming playback after a restart: the catch-up job works out which item of the synced list
 * plays now, the screen starts each layer there, and PLResumeService saves the running state
 * (resume.dat) that a restart reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class PLResumeCatchupTest {

    private static String web(int id) {
        return "{\"id\":" + id + ",\"type\":3,\"active\":true,\"length\":60,\"link\":\"http://127.0.0.1:1/" + id + "\"}";
    }

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    @Test
    public void catchupStartsAtTheItemPlayingNowAndTheRunningStateIsSavedForResume() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101) + "," + web(102) + "," + web(103) + "]}]}]");
        PLLayer layer = PLResponse.getInstance().getAllLayers().iterator().next();

        // the list started 70 s ago: 101 played 0-60 s, 102 plays now
        PLPlaybackCatchupJob job = new PLPlaybackCatchupJob(new TimeComponents(new Date(System.currentTimeMillis() - 70000)));
        job.go();
        PLListState caughtUp = null;
        for (int i = 0; i < 200 && (caughtUp = PLPlaybackCatchupJob.get(layer)) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(caughtUp);
        assertEquals(102, caughtUp.item.id);
        assertEquals(1, PLPlaybackCatchupJob.getSnapshot().view.id);

        // startup as ActivityMain does it: resume saving switched on, then the screen plays
        PLScreenView screen = new PLScreenView(RuntimeEnvironment.getApplication());
        File resume = PLResumeService.getFile();
        resume.delete();
        PLResumeService.onStartup();
        screen.setRunningState(PLPlaybackCatchupJob.getSnapshot());
        screen.setObject(PLResponse.getInstance());
        screen.setPlaybackState(PLPlaybackState.RUNNING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PLLayerView layerView = PLLayerView.get(10);
        assertEquals(102, layerView.getCurrentState().item.id);

        // the state saved after the layer rendered names the view, the layer and its item
        PLScreenView.State saved = null;
        for (int i = 0; i < 200 && (saved = PLScreenView.State.tryParse(resume)) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(saved);
        assertEquals(1, saved.id);
        assertEquals(1, saved.state.layers.size());
        assertEquals(10, saved.state.layers.get(0).id);
        assertEquals(102, saved.state.layers.get(0).state.id);
    }
}
