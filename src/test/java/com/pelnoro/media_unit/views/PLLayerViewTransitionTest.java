package com.pelnoro.media_unit.views;

import android.os.Looper;
import android.view.View;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.interfaces.OnFirstRenderListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLTransition;
import com.pelnoro.media_unit.utils.importers.PLImporterImage;
import com.pelnoro.media_unit.utils.importers.PLImporterImageMetaData;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The layer changes items through the transition the items carry (PLItemBase.getTransition). */
@RunWith(RobolectricTestRunner.class)
public class PLLayerViewTransitionTest {

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    private static String image(int id) {
        return "{\"id\":" + id + ",\"type\":2,\"active\":true,\"length\":10,\"media\":{\"url\":\"/media/" + id + ".png\",\"name\":\"" + id + ".png\"},"
                + "\"transition\":{\"kind\":\"fade\",\"duration\":1000}}";
    }

    @Test
    public void fadeTransitionEndsWithNewViewShownAndOldHidden() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + image(101) + "," + image(102) + "]}]}]");
        PLLayer layer = PLResponse.getInstance().getAllLayers().iterator().next();
        for (PLItemBase item : layer.list.items) {
            FileUtils.writeStringToFile(PLImporterImage.getTarget(item).getFile(), "png", "UTF-8");
            FileUtils.writeStringToFile(PLImporterImageMetaData.getTarget(item).getFile(), "{\"mime\":\"image/png\"}", "UTF-8");
        }
        assertTrue(PLResponse.getInstance().validate());
        PLTransition transition = PLItemBase.getTransition(layer.list.items.get(0), layer.list.items.get(1));
        assertEquals(PLTransition.PLTransitionKindConstants.FADE, transition.kind);
        assertEquals(1000, transition.duration);

        PLLayerView layerView = new PLLayerView(RuntimeEnvironment.getApplication());
        layerView.setObject(layer);
        assertTrue(layerView.playNext());
        // the first item has no view to come from: it is shown on the next UI sync (100 ms) after its first frame,
        // or after the 100 ms the layer waits for one (this text file draws none)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PLItemViewBase<?> first = layerView.getCurrentView();
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(1f, first.getAlpha(), 0f);

        assertTrue(layerView.playNext());
        PLItemViewBase<?> second = layerView.getCurrentView();
        assertNotSame(first, second);
        // the change waits for the transition: the old view stays shown, the new one is not shown yet
        // (a change without a transition shows the new view at once)
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(1f, first.getAlpha(), 0f);
        assertTrue("new view alpha " + second.getAlpha(), second.getAlpha() < 0.5f);

        // the fade runs on the main looper (animator scale as the system has it) and ends with the swap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(1f, second.getAlpha(), 0f);
        assertEquals(EventStateConstants.ACTIVATE, second.getEventState());
        assertEquals(View.INVISIBLE, first.getVisibility());
    }

    @Test
    public void newViewIsHandedOnAtItsFirstFrameOrAfterTheTimeout() {
        // the layer registers with a 100 ms timeout: a view that draws no frame is handed on then, not before
        List<PLItemViewBase<?>> handedOn = new ArrayList<>();
        PLItemViewBase<?> view = new PLItemViewImage(RuntimeEnvironment.getApplication());
        OnFirstRenderListener<PLItemViewBase<?>> listener = new OnFirstRenderListener<PLItemViewBase<?>>() {
            @Override
            public void onFirstRender(PLItemViewBase<?> renderedView) {
                handedOn.add(renderedView);
            }
        };
        view.setOnFirstRenderListener(listener, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(handedOn.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, handedOn.size());

        // a view that was handed on once is handed on at once
        view.setOnFirstRenderListener(listener, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(2, handedOn.size());
    }
}
