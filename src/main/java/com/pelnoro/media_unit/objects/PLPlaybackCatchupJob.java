/*
 * Finds where each layer of the current view should be at this moment, as if playback had run
 * since the configured daily start time, and publishes that as a shared snapshot. go1 works out
 * the elapsed time since the start and steps each layer's list forward from the replay start until
 * the current item reaches now. It then stores the view, the elapsed value and the per-layer
 * states in one Snapshot. The static get and getSnapshot read that snapshot from any thread.
 * onReadyPending is called on every path, including when no response or view is available.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NTPOffsetJob;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.TimeComponents;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PLPlaybackCatchupJob extends Job<PLPlaybackCatchupJob>
{
    private static final String TAG = PLPlaybackCatchupJob.class.getSimpleName();
    
    /**
     * Replaced as a whole at the end of go1. It is volatile so that other threads reading through
     * get() and getSnapshot() see the completed snapshot.
     */
    private static volatile Snapshot snapshot;
    
    public static Snapshot getSnapshot()
    {
        return snapshot;
    }
    
    private final TimeComponents startTime;
    
    public PLPlaybackCatchupJob(TimeComponents startTime)
    {
        this.startTime = startTime;
    }
    
    /**
     * Created lazily on first request, so each job instance gets its own single-thread executor.
     */
    private Executor catchUpExecutor;
    
    @Override
    public Executor getExecutor()
    {
        if (catchUpExecutor == null)
            catchUpExecutor = ExecutorsEx.newSingleThreadExecutor();
        
        return catchUpExecutor;
    }
    
    @Override
    protected void go1()
    {
        Log.d(TAG, "go1 : " + (startTime != null ? startTime.toString() : "null"));
    
        NTPDate now = NTPDate.now();
    
        long elapsed;
    
        DateComponents nowComponents = DateComponents.createFrom(now);
        // startComponents begins as a copy of now. With no startTime, elapsed is the difference
        // between equal components.
        DateComponents startComponents = DateComponents.createFrom(nowComponents);
        
        if (startTime != null)
        {
            // Example: a startTime of 06:00 while the clock reads 03:00 gives 06:00 today, which
            // is later than now, so it moves to 06:00 of the previous day. The comparison uses the
            // device clock, not the NTP now.
            startComponents.set(startTime);
            
            // a start time later than now refers to the previous day
            if (startComponents.toDate().getTime() > new Date().getTime())
                startComponents.addDuration("-P1D");
        }
        
        elapsed = DateEx.diff(startComponents, nowComponents);
    
        // The last known NTP offset, when there is one, is taken off elapsed, which shifts
        // replayStart with it.
        if (NTPOffsetJob.lastKnownStatus != null)
            elapsed = elapsed - NTPOffsetJob.lastKnownStatus.offset;
    
        Log.d(TAG, String.format(Locale.ENGLISH, "Catchup : Elapsed = %d", elapsed));
    
        // replayStart is built from now and the negated elapsed value, and every layer replays
        // from it.
        NTPDate replayStart = NTPDate.createFromFuture(-elapsed, now);
        
        PLResponse response = PLResponse.getInstance();
        if (response == null)
        {
            // Without a response or an available view the job still reports ready, and the
            // previous snapshot stays published.
            onReadyPending();
            return;
        }
    
        PLView view = response.getAvailableItem(startComponents);
        if (view == null)
        {
            onReadyPending();
            return;
        }
        
        // Filled off to the side and published in one assignment, so readers never see a partly
        // built map.
        Snapshot temporary = new Snapshot();
        
        temporary.view = view;
        temporary.elapsed = elapsed;
        
        for (PLLayer layer : view.layers)
        {
            Date start = new Date();
        
            PLListStatics statics = new PLListStatics();
            // Each layer starts from replayStart with fresh statics, so layers share no list
            // progress.
            PLListState state = new PLListState(replayStart, statics);
            
            // Counts the items peeked in this layer; it is used only for the progress and summary
            // log lines.
            int counter;
            counter = 0;
            
            // advance through the list until the current item reaches the present time
            while (state.getEndNTPDate() != null && state.getEndNTPDate().getElapsedTime() < now.getElapsedTime())
            {
                counter++;
                
                state = layer.list.peekNextItem(state, statics);
                
                if (counter % 1000 == 0)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Catchup state item : %d : %d : %d : %s -> %s", state.counter, state.id, state.item.getDuration(), DateUtils.toISOString(state.getStartDate()), DateUtils.toISOString(state.getEndDate())));
            }
        
            // The stored state is the one the loop stopped on: either the first item whose end is
            // not before now, or a state with no end date.
            temporary.layers.put(layer, state);
            
            Date end = new Date();
            
            long delta = end.getTime() - start.getTime();
            
            Log.d(TAG, String.format("Skipped %d items in layer %d in %d ms, start date = %s, end date = %s", counter, layer.id, delta, DateUtils.toISOString(state.getStartDate()), DateUtils.toISOString(state.getEndDate())));
        }
        
        snapshot = temporary;
        
        onReadyPending();
    }
    
    /**
     * Reads the volatile field once into a local so the null check and the lookup use the same
     * snapshot. A missing snapshot, a missing layer or any exception gives null.
     */
    public static PLListState get(PLLayer layer)
    {
        try
        {
            Snapshot snapshot;
            snapshot = PLPlaybackCatchupJob.snapshot;
        
            if (snapshot != null)
                return snapshot.layers.get(layer);
        }
        catch (Exception ex)
        {
        }
        
        return null;
    }
    
    public static class Snapshot
    {
        public PLView view;
        public long elapsed;
        
        public Map<PLLayer, PLListState> layers;
        
        public Snapshot()
        {
            this.layers = new HashMap<>();
        }
    
        /**
         * Only the layer states are serialized, not the layer keys. A JSONException is rethrown as
         * a RuntimeException.
         */
        public JSONObject toJSON()
        {
            try
            {
                JSONObject result = new JSONObject();
            
                result.put("elapsed", elapsed);
                result.put("view", view.id);
                result.put("layers", JSONObjectEx.create2(ListsEx.transform(layers.values(), PLListState::toJSON)));
            
                return result;
            }
            catch (JSONException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
