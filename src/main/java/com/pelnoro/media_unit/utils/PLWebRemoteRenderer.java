/*
 * Renders a remote web item by running a PLWebRemoteRendererJob, and reports this renderer to the
 * caller once the job signals ready. createFor caches one renderer per item id in a static map, so
 * later requests with the same id reuse it. The target comes from PLImporterWebRemote.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.HashMap;
import java.util.Map;

public class PLWebRemoteRenderer extends PLWebRenderer {

    private static final String TAG = PLWebRemoteRenderer.class.getSimpleName();

    /**
     * Keyed by item.id rather than by the item object, so a later item with the same id gets the
     * renderer built for the first item, along with that first object.
     */
    private static final Map<Integer, PLWebRemoteRenderer> renderers = new HashMap<>();

    public static PLWebRemoteRenderer createFor(PLItemBase item) {
        PLWebRemoteRenderer result = renderers.get(item.id);
        if (result == null) {
            result = new PLWebRemoteRenderer(item);
            renderers.put(item.id, result);
        }
        return result;
    }

    // ~~~~ Constructor ~~~~

    public PLWebRemoteRenderer(PLItemBase object) {
        super(object);
    }

    // ~~~~ Methods ~~~~

    @Override
    protected TargetFile getTarget() {
        return PLImporterWebRemote.getTarget(object);
    }

    @Override
    protected void render(OnReadyListener<PLWebRenderer> onReadyListener) {
        Log.d(TAG, "Rendering...");

        // Each render call starts a new job, which does its own checksum comparison before
        // deciding whether to download.
        PLWebRemoteRendererJob job = new PLWebRemoteRendererJob(object);
        job.OnBusyListeners.add(new OnReadyListener<PLWebRemoteRendererJob>() {

            @Override
            public void onReady(PLWebRemoteRendererJob object) {
                Log.d(TAG, "Render done...");
                onReadyListener.onReady(PLWebRemoteRenderer.this);
            }
        });
        job.go();
    }
}
