/*
 * Decides when an item's web content needs re-rendering and runs those renders one at a time
 * across all renderers. request() first loads the last response time from the modified time of the
 * item's offline file. It answers at once if a target file is already present. It then starts a
 * render only when the cache has expired and no render is already running for this instance.
 * Renders go on one static stack: enqueue starts the stack when it is idle, and each finished
 * render hands control back to dequeue on the UI thread.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLOffline;
import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Executor;

public abstract class PLWebRenderer {

    private static final String TAG = "PLWebRenderer";

    /**
     * Shared by every renderer and used last-in-first-out, so the most recently queued render runs
     * next. It is null while idle, and enqueue uses that null to know it must start the chain.
     */
    protected static Stack<Runnable> queue;

    protected Set<OnReadyListener<PLWebRenderer>> callbacks;

    protected NTPDate lastRequest;
    protected NTPDate lastResponse;

    private static final int CACHE_MIN_TIME = 5 * 60 * 1000; // 5 minutes
    /**
     * 24 * 24 * 60 * 60 * 1000 is 2,073,600,000 ms, which still fits in an int.
     */
    private static final int CACHE_MAX_TIME = 24 * 24 * 60 * 60 * 1000; // 24 days
    private static final Executor executor = ExecutorsEx.newSingleThreadExecutor();

    protected PLItemBase object;
    /**
     * Makes load() run only once per instance, so the file's modified time seeds lastResponse a
     * single time and is never re-read.
     */
    private boolean loaded;

    /**
     * True from the moment a render is queued until its completion listener runs. While it is set,
     * further requests only add their callback to the pending set.
     */
    protected boolean updating;

    public PLItemBase getObject() {
        return object;
    }

    public PLWebRenderer(final PLItemBase object) {
        this.object = object;

        lastRequest = null;
        lastResponse = null;
    }

    /**
     * After a restart, this lets an existing offline file count as a fresh response, so the cache
     * can be alive without any render in this session.
     */
    private void load() {
        if (loaded) {
            return;
        }

        loaded = true;

        final File file = PLOffline.getMainTarget(object);
        if (FileEx.exists(file)) {
            lastResponse = NTPDate.create(new Date(file.lastModified()));
        }
    }

    public void request() {
        request(null);
    }

    public boolean isCacheAlive() {
        final long age = getCacheAge();
        return age != -1 && age < getCacheTime();
    }

    /**
     * A caller may be notified twice: once at once here when the target file exists, and again
     * when a render it joined completes.
     */
    public void request(final OnReadyListener<PLWebRenderer> callback) {
        load();

        final File file = PLImporterWebRemote.getTarget(getObject()).getFile();
        if (callback != null && FileEx.exists(file)) {
            callback.onReady(this);
        }

        final boolean isCacheAlive = isCacheAlive();

        Log.d(TAG, "Cache age = " + getCacheAge() + ", time = " + getCacheTime() + ", refreshing = " + !isCacheAlive + ", updating = " + updating);

        // An alive cache returns before the callback is registered, so such a callback gets only
        // the immediate call (or none, if there is no file).
        if (isCacheAlive) {
            return;
        }

        if (callbacks == null) {
            callbacks = new HashSet<>();
        }

        if (callback != null) {
            callbacks.add(callback);
        }

        if (updating) {
            return;
        }

        updating = true;
        lastRequest = NTPDate.now();

        enqueue(() -> {
            render(new OnReadyListener<PLWebRenderer>() { @Override public void onReady(PLWebRenderer renderer) {
                // The set is taken and cleared before the listeners run, so a request arriving
                // meanwhile starts a new set instead of changing the one being iterated.
                final Set<OnReadyListener<PLWebRenderer>> set = callbacks;
                callbacks = null;
                if (!SetEx.isEmpty(set)) {
                    for (final OnReadyListener<PLWebRenderer> listener : set) {
                        listener.onReady(PLWebRenderer.this);
                    }
                }
                updating = false;
                lastResponse = NTPDate.now();
                // Runs the next queued render; if none is left, dequeue resets the queue to null.
                ThreadEx.runOnUIThread(PLWebRenderer::dequeue);
            }});
        });
    }

    /**
     * The item's value is in seconds. For example, 60 s becomes 60,000 ms and is raised to the
     * 300,000 ms floor, while 3,600 s stays at 3,600,000 ms.
     */
    public long getCacheTime() {
        final long cacheTimeMillis = object.getCacheTime() * 1000;
        return Math.min(CACHE_MAX_TIME, Math.max(CACHE_MIN_TIME, cacheTimeMillis));
    }

    /**
     * Measures from the more recent of the last response and the last request, or returns -1 if
     * neither exists. A request that has just started therefore also counts as fresh.
     */
    public long getCacheAge() {
        long time = -1;

        final NTPDate responseDate = lastResponse;
        if (responseDate != null) {
            time = Math.abs(NTPDate.diff(responseDate, NTPDate.now()));
        }

        final NTPDate requestDate = lastRequest;
        if (requestDate != null) {
            final long diff = Math.abs(NTPDate.diff(requestDate, NTPDate.now()));
            if (time == -1 || diff < time) {
                time = diff;
            }
        }

        return time;
    }

    /**
     * Only the call that creates the queue dequeues at once. Later calls just push, and the
     * running render's completion pulls the next item.
     */
    protected static void enqueue(final Runnable runnable) {
        boolean needsDequeue = false;

        if (queue == null) {
            queue = new Stack<>();
            needsDequeue = true;
        }

        Log.d(TAG, "Enqueueing runnable, queue length before = " + queue.size());
        queue.push(runnable);

        if (needsDequeue) {
            dequeue();
        }
    }

    /**
     * Each dequeue pops one runnable and posts it to the UI thread. That runnable's render must
     * complete through its listener for the chain to continue.
     */
    protected static void dequeue() {
        if (CollectionsEx.isEmpty(queue)) {
            Log.d(TAG, "No runnable to dequeue");
            queue = null;
        } else {
            Log.d(TAG, "Dequeueing runnable, queue length before = " + queue.size());
            ThreadEx.runOnUIThread(queue.pop());
        }
    }

    protected abstract TargetFile getTarget();
    protected abstract void render(final OnReadyListener<PLWebRenderer> callback);

    protected Executor getExecutor() {
        return executor;
    }
}
