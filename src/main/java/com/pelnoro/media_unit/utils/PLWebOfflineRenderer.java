/*
 * Renders a web item for offline use by running a PLWebOfflineRendererJob, and reports back to the
 * caller when that job signals ready. createFor keeps one renderer per item in a static map, so
 * repeated requests for the same item reuse its instance. The target file comes from
 * PLImporterWebRemote, the same source the remote renderer uses.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.HashMap;
import java.util.Map;

public class PLWebOfflineRenderer extends PLWebRenderer {

    private static final String TAG = PLWebOfflineRenderer.class.getSimpleName();

    /**
     * Keyed by the item object itself, so reuse depends on PLItemBase equality. Nothing here
     * removes entries.
     */
    private static final Map<PLItemBase, PLWebOfflineRenderer> renderers = new HashMap<>();

    public static PLWebOfflineRenderer createFor(PLItemBase item) {
        PLWebOfflineRenderer result = renderers.get(item);
        if (result == null) {
            result = new PLWebOfflineRenderer(item);
            renderers.put(item, result);
        }
        return result;
    }

    // ~~~~ Constructor ~~~~

    public PLWebOfflineRenderer(PLItemBase object) {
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

        // A fresh job is created for every render call, while the renderer itself is shared.
        PLWebOfflineRendererJob job = new PLWebOfflineRendererJob(object);
        job.OnBusyListeners.add(new OnReadyListener<PLWebOfflineRendererJob>() {

            @Override
            public void onReady(PLWebOfflineRendererJob object) {
                Log.d(TAG, "Render done...");
                // Hands the caller this renderer, not the job, as PLWebRenderer expects.
                onReadyListener.onReady(PLWebOfflineRenderer.this);
            }
        });
        job.go();
    }
}
