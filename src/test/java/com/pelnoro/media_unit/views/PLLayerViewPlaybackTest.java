package com.pelnoro.media_unit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLPlayerPlaylist;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playback order of a layer as the player runs it: the saved sync response is loaded the way the
 * app loads it (PLResponse.getInstance) and a PLLayerView steps through its list.
 */
@RunWith(RobolectricTestRunner.class)
public class PLLayerViewPlaybackTest {

    private static PLLayerView layerViewFor(String layerJson) throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[" + layerJson + "]}]");
        PLLayer layer = PLResponse.getInstance().getAllLayers().iterator().next();
        PLLayerView view = new PLLayerView(RuntimeEnvironment.getApplication());
        view.setObject(layer);
        return view;
    }

    private static String web(int id, int length, String extra) {
        return "{\"id\":" + id + ",\"type\":3,\"active\":true,\"length\":" + length + ",\"link\":\"http://127.0.0.1:1/" + id + "\"" + extra + "}";
    }

    private static void assertState(PLListState state, int id, int counter, long duration) {
        assertEquals("item", id, state.item.id);
        assertEquals("counter of " + id, counter, state.counter);
        assertEquals("duration of " + id, duration, state.duration);
    }

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    @Test
    public void nextAndPreviousFollowTheListOrder() throws Exception {
        PLLayerView view = layerViewFor("{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101, 10, "") + "," + web(102, 20, "") + "," + web(103, 30, "") + "]}");

        assertTrue(view.playNext());
        assertState(view.getCurrentState(), 101, 1, 10000);
        assertTrue(view.playNext());
        assertState(view.getCurrentState(), 102, 2, 20000);
        assertTrue(view.playNext());
        assertState(view.getCurrentState(), 103, 3, 30000);
        assertEquals(2, view.getCurrentState().history.size());

        // back through the history: each item comes back with its counter and duration
        assertTrue(view.playPrev());
        assertState(view.getCurrentState(), 102, 2, 20000);
        assertTrue(view.playPrev());
        assertState(view.getCurrentState(), 101, 1, 10000);
        assertFalse(view.canPlayPrev());
        assertFalse(view.playPrev());
        assertState(view.getCurrentState(), 101, 1, 10000);

        // forward again from the item gone back to
        assertTrue(view.playNext());
        assertState(view.getCurrentState(), 102, 2, 20000);
        assertTrue(view.canPlayPrev());
    }

    @Test
    public void backwardOrderSkipsUnscheduledItemsAndChainsDurations() throws Exception {
        // numeric playbackOrder 2 is backward; 103 is scheduled only in 2020
        PLLayerView view = layerViewFor("{\"id\":10,\"xres\":1920,\"yres\":1080,\"playbackOrder\":2,\"items\":["
                + web(101, 10, "") + "," + web(102, 20, "") + ","
                + web(103, 30, ",\"schedules\":[{\"dateTo\":\"2020-01-01 00:00\"}]") + ","
                + web(104, 40, "") + "]}");

        assertTrue(view.playNext());
        List<PLListState> playlist = view.getRunningSnapshot().getPlaylist(PLPlayerPlaylist.Options.ofCount(3));

        assertEquals(4, playlist.size());
        assertState(playlist.get(0), 104, 1, 40000);
        assertState(playlist.get(1), 102, 2, 20000);
        assertState(playlist.get(2), 101, 3, 10000);
        assertState(playlist.get(3), 104, 4, 40000);
        for (int i = 0; i < playlist.size(); i++) {
            PLListState state = playlist.get(i);
            // each item ends its duration after it starts, and the next starts where it ends
            assertEquals(state.duration, state.endDate.getElapsedTime() - state.startDate.getElapsedTime());
            if (i > 0) {
                assertEquals(playlist.get(i - 1).endDate.getElapsedTime(), state.startDate.getElapsedTime());
            }
        }
    }

    @Test
    public void itemsSharingTheWholeVoiceSplitTheirDurations() throws Exception {
        // two items, each with half of a shared voice (experimental option sharedvoice)
        String half = ",\"experimentalOptions\":{\"sharedvoice\":\"50%\"}";
        PLLayerView view = layerViewFor("{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101, 10, half) + "," + web(102, 20, half) + "]}");

        assertTrue(view.playNext());
        assertTrue(view.playNext());
        assertTrue(view.playNext());
        // 101 comes round again with its half of both items' 30 s
        assertState(view.getCurrentState(), 101, 3, 15000);
    }

    @Test
    public void nextItemIsPreloadedHiddenWhenItStartsSoon() throws Exception {
        // 8 s items: the next one starts within the preload window (10 s), so its view is made ahead
        PLLayerView view = layerViewFor("{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101, 8, "") + "," + web(102, 8, "") + "]}");

        assertTrue(view.playNext());
        // the preload runs a second after the item rendered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ViewGroup contents = (ViewGroup) view.getCurrentView().getParent();
        assertEquals(2, contents.getChildCount());
        PLItemViewBase<?> preloaded = (PLItemViewBase<?>) contents.getChildAt(1);
        assertEquals(102, preloaded.getObject().id);
        assertEquals(View.INVISIBLE, preloaded.getVisibility());

        // the preloaded view is the one shown next
        assertTrue(view.playNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertSame(preloaded, view.getCurrentView());
    }
}
