package com.pelnoro.media_unit.views;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.shared.objects.ViewEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gadgets view (ActivityMain hands it the response after each health run) runs an item marked
 * worker=1 as a background worker: a view of its own holding a 1x1 layer with the page, while the
 * item itself leaves the playlist. Handing the response again starts no second worker.
 */
@RunWith(RobolectricTestRunner.class)
public class PLGadgetsViewTest {

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    @Test
    public void workerItemRunsOnceInItsOwnView() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + "{\"id\":101,\"type\":3,\"name\":\"Counter\",\"active\":true,\"length\":10,\"link\":\"http://127.0.0.1:1/counter\",\"experimentalOptions\":{\"worker\":\"1\"}},"
                + "{\"id\":102,\"type\":3,\"name\":\"Page\",\"active\":true,\"length\":10,\"link\":\"http://127.0.0.1:1/page\"}]}]}]");
        PLResponse response = PLResponse.getInstance();
        for (PLItemBase item : response.getAllItems()) {
            assertEquals("only the page stays in the playlist", item.id == 102, item.active);
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // beside the screen, as in ActivityMain's layout
        FrameLayout root = new FrameLayout(activity);
        root.addView(new PLScreenView(activity));
        PLGadgetsView gadgets = new PLGadgetsView(activity);
        root.addView(gadgets);
        activity.setContentView(root);
        gadgets.setObject(response);
        shadowOf(Looper.getMainLooper()).idle();
        gadgets.setObject(response);
        gadgets.reloadData();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup workers = gadgets.findViewById(R.id.vwWorkerContents);
        assertEquals(1, workers.getChildCount());
        PLViewView worker = (PLViewView) workers.getChildAt(0);
        assertEquals("Counter", worker.getTag());
        // its one 1x1 layer plays the worker's page
        PLLayer layer = worker.getObject().layers.get(0);
        assertEquals(1, layer.xres);
        List<PLLayerView> layerViews = ViewEx.getRecursiveChildrenOfClass(worker, PLLayerView.class);
        assertEquals(layer, layerViews.get(0).getObject());
        PLListState playing = layerViews.get(0).getCurrentState();
        assertEquals("http://127.0.0.1:1/counter", playing.item.getLink());
    }
}
