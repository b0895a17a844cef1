/*
 * Schedules which view of the loaded response fills the screen and shows one view at a time, using
 * a per-key cache of PLViewView children. The choice is by priority and schedule. A tick timer
 * advances playback: each tick computes the next PLViewState, deactivates the old view and renders
 * the new one, then detaches the others and garbage-collects views no longer in the response.
 * setPlaybackState gates the timer: it starts, freezes, catches up or stops ticking, and pushes
 * the new state to the child views. Splash overlays go through showOverlay and hideOverlay, which
 * share a per-item counter map that suppresses repeats, plus an optional screen snapshot that
 * covers the load. The nested State classes turn the current view, playback state and upcoming
 * playlist into JSON.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.interfaces.OnFirstRenderListener;
import com.pelnoro.media_unit.interfaces.OnPlaybackChangeListeners;
import com.pelnoro.media_unit.interfaces.OnScreenListeners;
import com.pelnoro.media_unit.interfaces.OnViewListener;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListHistory;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLPlace;
import com.pelnoro.media_unit.objects.PLPlaybackCatchupJob;
import com.pelnoro.media_unit.objects.PLPlayerPlaylist;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSchedules;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.media_unit.objects.PLViewState;
import com.pelnoro.media_unit.utils.CpuGovernorService;
import com.pelnoro.media_unit.utils.UnitUtils;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.Scale;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ViewEx;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLScreenView extends ObjectView<PLResponse> {
    private final String TAG = PLScreenView.class.getSimpleName();

    /**
     * Public hubs through which screen events (ticks, renders, layer events, state and place
     * changes) and playback-state changes reach outside listeners; every forwarded event passes
     * this screen as the sender.
     */
    public OnScreenListeners OnScreenListeners = new OnScreenListeners();
    public OnPlaybackChangeListeners OnPlaybackChangeListeners = new OnPlaybackChangeListeners();

    /**
     * Starts at INITIALIZING; only the switch from INITIALIZING or LOADING to RUNNING in
     * setPlaybackState starts the player and resets the elapsed clock.
     */
    private PLPlaybackState playbackState = PLPlaybackState.INITIALIZING;
    /**
     * The state whose view is on screen; it is replaced only in onTick and cleared by reloadData
     * when the response goes away.
     */
    private PLViewState currentState;
    /**
     * Captured on entering STEP and used when RUNNING resumes, to catch up on states that ended
     * while frozen.
     */
    private PLViewState frozenState;
    private FrameLayout vwScreenContents;
    private FrameLayout vwWhoami;

    /**
     * Set by setRunningState and applied in getView only to PLViewView instances created after it
     * was set.
     */
    private PLPlaybackCatchupJob.Snapshot initialState;
    private Date initialStartDate;
    private TextView lblWhoami;
    private NetworkListener networkListener;
    /**
     * Cache of created views keyed by getKey; getView adds entries and gc removes them.
     */
    private final Map<String, PLViewView> views = new HashMap<>();
    private final Map<String, PLViewSplashView> splashViews = new HashMap<>();
    /**
     * Overlay states keyed by their state string; a non-empty map means a splash is on top.
     * Because this is a WeakHashMap, an entry can vanish once its key string is no longer strongly
     * referenced elsewhere.
     */
    public WeakHashMap<String, PLOverlayState> splashes;
    private FrameLayout vwSplashContents;
    /**
     * Looked up only when UnitUtils.isWebViewsStackable() is false, so it may be null; every use
     * checks for that.
     */
    private ImageView vwSnapshot;
    /**
     * Single Runnable instances, so removeCallbacks cancels exactly what was posted earlier.
     */
    private final Runnable gc = this::gc;
    private final Runnable onTick = this::onTick;
    /**
     * Suppression counters keyed "item_<id>"; a value above zero makes peekOverlay false and
     * showOverlay return null. Missing keys count as zero through IntegerEx.valueOf.
     */
    private final Map<String, Integer> disabledOverlayItems = new HashMap<>();

    private PLPlace place;
    /**
     * Nesting depth of endHardwareLayerType calls not yet matched by beginHardwareLayerType.
     */
    private int counter;
    /**
     * The runnable showOverlay has posted to attach a splash; hideOverlay cancels it if it has not
     * run yet.
     */
    private Runnable pendingOverlay = null;

    /**
     * The most recently constructed screen, held weakly so this static reference does not keep the
     * view alive.
     */
    private static WeakReference<PLScreenView> instance;

    /**
     * Each constructor overwrites the static instance, so getInstance returns the last screen
     * built.
     */
    public PLScreenView(Context context) {
        super(context);
        instance = new WeakReference<>(this);
    }

    public PLScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = new WeakReference<>(this);
    }

    public PLScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        instance = new WeakReference<>(this);
    }

    /**
     * Milliseconds since playback last went RUNNING from LOADING or INITIALIZING, or 0 before
     * that; onTick uses it to choose instant rendering during the first 10 seconds.
     */
    public static long elapsedRealtime() {
        if(startRealtime == 0) return 0;
        return SystemClock.elapsedRealtime()-startRealtime;
    }

    public PLViewState getCurrentState() { return currentState; }

    /**
     * getView creates and attaches the next view if it does not exist yet, so preloading also
     * builds it inside vwScreenContents.
     */
    public void preloadNext() {
        PLViewView v =getView(peekNextItem(null));
        if(v != null) v.preloadNext();
    }

    /**
     * Walks forward with getNextItem while the state's end has passed, and stops at a state with
     * no end. Example: a frozen state ending 10:05 checked at 10:07 is replaced by the state
     * starting 10:05; if that ends 10:30, it is returned.
     */
    private PLViewState getCurrentState(PLViewState currentState) {
        Date now = new Date();

        while(currentState.endDate != null && now.getTime() > currentState.endDate.getTime()) {
            currentState = getNextItem(currentState);
        }

        return currentState;
    }

    public PLPlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PLPlaybackState value) {
        // Setting the same state is a no-op, so listeners fire only on a real transition.
        if(playbackState == value) return;
        PLPlaybackState prev = playbackState;
        playbackState = value;

        // reloadTickTimer cancels the pending tick and, since the state is no longer RUNNING, does
        // not repost it, so ticking stops while frozen.
        if(playbackState == PLPlaybackState.STEP) {
            frozenState = currentState;
            reloadTickTimer();
        } else
        if(playbackState == PLPlaybackState.LOADING) {
            preloadNext();
        } else
        if(playbackState == PLPlaybackState.RUNNING) {
            // startRealtime is reset here, so elapsedRealtime restarts from zero on every start
            // from LOADING or INITIALIZING.
            if(prev == PLPlaybackState.LOADING || prev == PLPlaybackState.INITIALIZING) {
                Log.d(TAG, "Playback : startPlayer");
                startRealtime = SystemClock.elapsedRealtime();
                startPlayer();
            } else
            if(prev == PLPlaybackState.STEP) {
                // Leaving STEP catches up by skipping states whose end passed while frozen. If the
                // result equals the current state, only the timer is re-armed. Otherwise it
                // is shown through onTick.
                PLViewState state =  getCurrentState(frozenState);

                if(PLViewState.equals(state, currentState)) {
                    onTick(currentState);
                } else {
                    onTick(state);

                    reloadTickTimer();
                    preloadNext();
                }
            }
        } else {
            // Any other state (for example a pause) just cancels the pending tick; views keep
            // their content.
            stopPlayer();
        }

        // Only views currently attached to vwScreenContents are updated here; views detached by
        // pauseViews get the current state again when getView next returns them.
        for(PLViewView page : ViewEx.getChildrenOfClass(vwScreenContents, PLViewView.class)) {
            page.setPlaybackState(playbackState);
        }

        // Listeners are notified last, after timers and child views already reflect the new state.
        OnScreenListeners.onPlaybackStateChanged(this);
        OnPlaybackChangeListeners.onStateChanged(playbackState);
    }

    /**
     * Returns null both when no screen has been constructed (the null reference throws and is
     * caught) and when the screen has been collected.
     */
    public static PLScreenView getInstance() {
        try {
            return instance.get();
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * getCurrentView creates the current view if needed, so this can build a view; it returns null
     * only when there is no current item.
     */
    public Scale getCurrentScale() {
        PLViewView view = getCurrentView();

        return view != null ? view.getCurrentScale() : null;
    }

    /**
     * Returns a new list copied from the response's views, or null when no response is loaded;
     * getPurgeableViews treats null as "keep nothing".
     */
    protected List<PLView> getAllItems() {
        if(object == null) return null;

        return new ArrayList<PLView>(object.views);
    }

    protected PLView getCurrentItem() { return currentState != null ? currentState.view : null; }

    public PLViewView peekCurrentView() { return peekView(getCurrentItem()); }
    public PLViewView getCurrentView() { return getView(getCurrentItem()); }

    /**
     * Splash containers are keyed by numeric id and other views by their own key, for example id 7
     * gives "View-Splash-7". The item overload below uses the same scheme, so a splash item and
     * its splash view share a key.
     */
    private String getKey(PLView view) {
        if(view.isSplashContainer()) {
            return String.format(Locale.ENGLISH, "View-Splash-%d", view.id);
        }

        return String.format(Locale.ENGLISH, "View-%s", view.getKey());
    }

    private String getKey(PLItemBase item) {
        if(item.splash) {
            return String.format(Locale.ENGLISH, "View-Splash-%d", item.id);
        }

        return String.format(Locale.ENGLISH, "View-%s", item.getKey());
    }

    private String getKey(PLListState listState) {
        return getKey(listState.item);
    }
    private String getKey(PLOverlayState state) {
        return getKey(state.item);
    }

    private String getKey(PLViewView viewView) {
        return getKey(viewView.getObject());
    }

    protected PLViewView getView(PLViewState state) {
        return state != null ? getView(state.view) : null;
    }

    /**
     * Unlike getView, this never creates a view; it returns only what the cache already holds.
     */
    protected PLViewView peekView(PLView view) {
        if(view == null) return null;
        return views.get(getKey(view));
    }

    /**
     * Lazily creates the view for a key. The new view's callbacks are forwarded to
     * OnScreenListeners with this screen as sender, initialState is applied, and the view is
     * attached to vwScreenContents and cached before setObject. Every call, cached or new, pushes
     * the current playback state.
     */
    protected PLViewView getView(PLView view) {
        if(view == null) return null;

        PLViewView value = views.get(getKey(view));

        if(value == null) {
            value = new PLViewView(getContext());

            value.OnViewListeners.add(new OnViewListener() {
                @Override
                public void onTick(PLViewView item) {
                    OnScreenListeners.onTick(PLScreenView.this);
                }
                @Override
                public void onRendered(PLViewView item) {
                    OnScreenListeners.onViewRendered(PLScreenView.this, item);
                }
                @Override
                public void onLayerTick(PLViewView item, PLLayerView layer) {
                    OnScreenListeners.onLayerTick(PLScreenView.this, item, layer);
                }
                @Override
                public void onLayerRendered(PLViewView item, PLLayerView layer, PLItemViewBase<?> itemView) {
                    OnScreenListeners.onLayerRendered(PLScreenView.this, item, layer, itemView);
                }
                @Override
                public void onLayerStateChanged(PLViewView item, PLLayerView layer, PLListState state) {
                    OnScreenListeners.onLayerStateChanged(PLScreenView.this, item, layer, state);
                }
            });
            if(initialState != null) {
                value.setRunningState(initialState);
            }

            vwScreenContents.addView(value);
            views.put(getKey(view), value);

            value.setObject(view);
        }

        value.setPlaybackState(playbackState);

        return value;
    }

    /**
     * Splash views are cached but not attached here; showOverlay's posted runnable adds them to
     * vwSplashContents.
     */
    protected PLViewView peekSplashView(PLView view) {
        if(view == null) return null;
        return splashViews.get(getKey(view));
    }

    protected PLViewSplashView getSplashView(PLView view) {
        if(view == null) return null;

        PLViewSplashView value = splashViews.get(getKey(view));

        if(value == null) {
            value = new PLViewSplashView(getContext());

            SizeEx size = DisplayEx.getDefaultDisplaySize();

            // Sized to the default display rather than to this view, so the splash covers the
            // whole display.
            value.setLayoutParams(new FrameLayout.LayoutParams(size.w, size.h));
            Log.d(TAG, "Splash view initialized " + size.w + "x" + size.h);
            value.setVisibility(View.VISIBLE);

            splashViews.put(getKey(view), value);

            value.setObject(view);
        }

        return value;
    }

    /**
     * Binds the child containers from the layout, then runs a first reloadData; data set before
     * inflation is applied here.
     */
    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.view_screen);

        if(!UnitUtils.isWebViewsStackable()) vwSnapshot = (ImageView) findViewById(R.id.vwSnapshot);
        vwScreenContents = (FrameLayout) findViewById(R.id.vwScreenContents);
        vwSplashContents = (FrameLayout) findViewById(R.id.vwSplashContents);
        vwWhoami = (FrameLayout) findViewById(R.id.vwWhoami);
        lblWhoami = (TextView) findViewById(R.id.lblWhoami);

        vwScreenContents.setBackgroundColor(Color.WHITE);
        setMeasureAllChildren(true);
        reloadData();
    }

    /**
     * With no response, the tick is cancelled, the shown view deactivated and every cached view
     * purged (getAllItems returns null). The vwScreenContents check returns early before
     * inflation, so the network listener is never created without a layout.
     */
    @Override
    protected void reloadData() {
        Log.d(TAG, "reloadData");
        if(object == null) {
            ThreadEx.removeCallbacks(onTick);
            if(currentState != null) {
                deactivateLastState(currentState);
                currentState = null;
            }
            gc();
            return;
        }
        if(vwScreenContents == null) return;
        // Created once and started immediately; connectivity changes are relayed to the visible
        // layers through onOnline or onOffline.
        if(networkListener == null) {
            networkListener = new NetworkListener();
            networkListener.OnChangedListenersOnUI.add(new OnChangedListener<NetworkListener>() {
                @Override
                public void onChanged(NetworkListener obj) {
                    if (NetworkListener.isConnected()) {
                        Log.d(TAG, "Network online event!");

                        onOnline();
                    } else {
                        Log.d(TAG, "Network online event!");

                        onOffline();
                    }
                }
            });
            networkListener.start();
        }

        // Pushes refreshed PLView objects only into views that already exist; peekView creates
        // nothing here.
        for(PLView v : object.getAvailableItems()) {
            PLViewView view = peekView(v);
            if(view != null) view.setObject(v);
        }

        PLPlace newPlace = object.getPlace();

        // The place-change event fires only when a previous place existed and differs, so the
        // first assignment is silent.
        if(place != null && !ObjectEx.equals(place, newPlace)) {
            place = newPlace;

            OnScreenListeners.onPlaceChanged(this, newPlace);
        } else {
            place = newPlace;
        }

        // Only while RUNNING is the schedule re-evaluated against the new data; in other states
        // the next start or tick picks it up.
        if(playbackState == PLPlaybackState.RUNNING) {
            reloadDataTick();
        }
    }

    /**
     * Cancels only the pending tick; the shown view stays as it is.
     */
    private void stopPlayer() {
        removeCallbacks(onTick);
    }

    private void onStartup() {
        Log.d(TAG, "onStartup");

        onTick();
    }

    /**
     * Cancels any pending tick first so a start never leaves two ticks queued. The first start
     * shows the scheduled view at once through onStartup; later starts only reconcile the existing
     * state through reloadDataTick.
     */
    private void startPlayer() {
        removeCallbacks(onTick);

        if(currentState == null) {
            onStartup();
        } else
            if(playbackState == PLPlaybackState.RUNNING) {
                reloadDataTick();
            }
    }

    private void gc() {
        gc(getPurgeableViews());
    }

    /**
     * Returns the cached view keys that no current response item maps to. If no key list comes
     * back, every cached key is purgeable.
     */
    private List<String> getPurgeableViews() {
        if(views == null) return null;

        final List<String> preservedKeys = ListsEx.transform(getAllItems(), this::getKey);

        if(preservedKeys == null) return new ArrayList<String>(views.keySet());

        final Set <String> preservedKeys_ = new HashSet<>(preservedKeys);

        return ListsEx.filter(views.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String viewKey) {
                return !preservedKeys_.contains(viewKey);
            }
        });
    }

    private void gc(Collection<String> viewKeys) {

        if(CollectionsEx.isEmpty(viewKeys)) return;

        // Iterates over a copy because gc(String) removes entries from views, which would break
        // iteration if viewKeys were backed by its key set.
        for(String viewKey : new ArrayList<>(viewKeys)) gc(viewKey);
    }

    /**
     * Destroys the cached view and then any splash view under the same key. Both are hidden and
     * faded before onDestroy, and the map entries go last.
     */
    private void gc(String viewKey) {
        Log.d(TAG, String.format("Garbage collecting %s", viewKey));

        PLViewView value = views.get(viewKey);

        if(value != null) {
            Log.d(TAG, String.format("Garbage collecting %s!", viewKey));

            value.setVisibility(View.GONE);
            value.setAlpha(0.01f);
            value.onDestroy();
            // A view that pauseViews already detached has no parent; the exception from that case
            // is swallowed so the map entry is still removed.
            try {
                ((ViewGroup) value.getParent()).removeView(value);
            } catch (Exception e) {

            }

            views.remove(viewKey);
        }

        value = splashViews.get(viewKey);

        if(value != null) {
            Log.d(TAG, String.format("Garbage collecting %s!", viewKey));

            value.setVisibility(View.GONE);
            value.setAlpha(0.01f);
            value.onDestroy();
            try {
                ((ViewGroup) value.getParent()).removeView(value);
            } catch (Exception e) {

            }

            splashViews.remove(viewKey);
        }
    }


    public PLViewState getNextItem(PLViewState state) { return peekNextItem(state); }

    /**
     * Recomputes the scheduled state from the current time and shows it.
     */
    public void onTick() {
        onTick(getNextItem(null));
    }

    /**
     * Only a view whose event state is still ACTIVATE is moved to DEACTIVATE, so repeated calls do
     * not send a second deactivation.
     */
    private void deactivateLastState(PLViewState last) {
        if(last != null) {
            PLViewView prev = peekView(last.view);

            if(prev != null) {
                if(prev.getEventState() == EventStateConstants.ACTIVATE) {
                    prev.setEventState(EventStateConstants.DEACTIVATE);
                }
            }
        }
    }

    /**
     * Makes state current. When it equals the previous state by PLViewState.equals, no view is
     * swapped and only the timer is re-armed. Otherwise the old view is deactivated and the new
     * one is rendered at once or after its first render. With no view for the state, the timer is
     * just re-armed.
     */
    private void onTick(PLViewState state) {
        Log.d(TAG, "Screen tick event");

        // Clears any queued tick so a manual or catch-up tick does not leave a second one pending.
        ThreadEx.removeCallbacks(onTick);

        PLViewState last = currentState;

        OnScreenListeners.onTick(this);

        // At this point the flag means "same state as before"; it is reused below as the
        // fade-transition flag.
        boolean animating  = PLViewState.equals(state, last);

        if(!animating) {
            deactivateLastState(last);
        }

        currentState = state;
        OnScreenListeners.onStateChanged(this, state);

        if(!animating) {
            final PLViewView view = getView(currentState);

            if (view != null) {
                try {
                    if (view.getParent() == null) {
                        vwScreenContents.addView(view);
                    }
                }catch (Exception e) {

                }

                // With no "transition" option the value is not "none", so the flag is set; the
                // next check then clears it unless the option is exactly "legacy".
                animating = !StringUtils.equals(PLResponse.getInstance().getExperimentalOptions().get("transition"), "none");

                // The delayed fade-in is only used with the "legacy" transition
                if (animating && !StringUtils.equals(PLResponse.getInstance().getExperimentalOptions().get("transition"), "legacy")) {
                    animating = false;
                }

                if (animating) {
                    view.setAlpha(0.01f);
                    view.setVisibility(View.VISIBLE);

                    // During the first 10 seconds after start the view is shown at once. Later it
                    // waits at alpha 0.01 for its first-render callback, which is ignored if
                    // another tick has replaced currentState meanwhile (reference comparison).
                    if (elapsedRealtime() < 10000) {
                        onRendered(view);
                    } else {
                        view.setOnFirstRenderListener(new OnFirstRenderListener<PLViewView>() {
                            @Override
                            public void onFirstRender(PLViewView sender) {
                                if (state != currentState) return;
                                onRendered(view);
                            }
                        }, 2000);
                    }
                } else {
                    onRendered(view);
                }
            } else {
                // No view is scheduled for this state, so the screen keeps its current children
                // and only waits for the next tick.
                reloadTickTimer();
            }
        } else {
            reloadTickTimer();
        }
    }

    /**
     * Detaches the given views from vwScreenContents but keeps them cached, so getView can
     * reattach them without rebuilding.
     */
    private void pauseViews(List<PLViewView> values) {
        if (ListsEx.isEmpty(values)) return;

        for (PLViewView page : values) {
            try {
                if (page.getParent() != null) {
                    vwScreenContents.removeView(page);
                }
            } catch (Exception e)
            {

            }
        }
    }

    /**
     * Every view other than the current one counts as paused; getCurrentView may create the
     * current view.
     */
    public boolean isPaused(PLViewView pageView) { return pageView != getCurrentView(); }

    /**
     * Makes pageView the visible, front-most, activated view, then detaches all other cached
     * views. gc is rescheduled 500 ms later (replacing any earlier pending run, so quick switches
     * trigger one purge), and the tick timer is re-armed. With a null pageView, all cached views
     * are detached.
     */
    private void onRendered(final PLViewView pageView) {
        if(pageView != null) {
            pageView.onResume();

            pageView.setAlpha(1);
            pageView.setVisibility(View.VISIBLE);
            pageView.bringToFront();

            pageView.setEventStateUp(EventStateConstants.SHOW);
            pageView.setEventState(EventStateConstants.ACTIVATE);
        }

        OnScreenListeners.onViewRendered(this, pageView);

        pauseViews(ListsEx.filter(views.values(), new Predicate<PLViewView>() {
            @Override
            public boolean apply(PLViewView other) { return other != null && other != pageView; }
        }));

        ThreadEx.removeCallbacks(gc);
        ThreadEx.runOnUIThread(gc, 500);

        reloadTickTimer();
    }

    /**
     * Returns an empty list rather than null when there is no current view, so callers can iterate
     * directly.
     */
    protected List<PLLayerView> getVisibleLayers() {
        PLViewView view = getCurrentView();

        return view != null ? view.getVisibleLayers() : new ArrayList<PLLayerView>();
    }

    /**
     * Shows the identification border and debug overlay for at least 3 seconds: a timeout of 1
     * gives 3000 ms, 10 gives 10000 ms.
     */
    public void whoami(final int timeout) {
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                DebugView.showTemporarilyA(true);

                vwWhoami.setBackground(getResources().getDrawable(R.drawable.border_whoami));
                vwWhoami.setVisibility(View.VISIBLE);

                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        vwWhoami.setVisibility(View.GONE);
                        DebugView.showTemporarilyA(false);
                    }
                }, Math.max(3, timeout) * 1000L);

            }
        });
    }

    public void whoami() { whoami(3); }

    @Override
    public void onPause() {
        PLViewView view = getCurrentView();

        if(view != null) view.onPause();
    }

    @Override
    public void onResume() {
        PLViewView view = getCurrentView();

        if(view != null) view.onResume();
    }

    /**
     * Maps each visible layer of the current view to its history snapshot; the result's iteration
     * order is that of a HashMap.
     */
    public HistorySnapshot getHistorySnapshot() {
        HistorySnapshot out = new HistorySnapshot();

        for(PLLayerView view : getCurrentView().getVisibleLayers()) {
            PLLayer layer = view.getObject();

            out.items.put(layer, view.getHistory().getSnapshot());
        }

        return out;
    }

    /**
     * Affects only views created afterwards in getView; existing views keep their running state.
     */
    public void setRunningState(PLPlaybackCatchupJob.Snapshot state) {
        initialState = state;
    }

    /**
     * Captures the current state and playback state with this screen as session, so the snapshot
     * can compute an upcoming playlist later. The view snapshot is added only if the current view
     * already exists, and elapsed stays 0.
     */
    public State.Snapshot getRunningSnapshot() {
        State.Snapshot state = new State.Snapshot();

        state.session = this;
        state.state = currentState;
        state.playbackState = playbackState;

        PLViewView view = peekCurrentView();

        if(view != null) state.view = view.getRunningSnapshot();

        return state;
    }

    /**
     * Returns null without a response. id and view state come from the current item and view,
     * which getCurrentView may create. The playlist follows the rules in Snapshot.getPlaylist.
     */
    public State getRunningState(PLPlayerPlaylist.Options options) {
        if(object == null) return null;

        State state = new State();

        if(getCurrentItem() != null) {
            state.id = getCurrentItem().id;
        }

        if(getCurrentView() != null) {
            state.state = getCurrentView().getRunningState(options);
        }

        state.playlist = getRunningSnapshot().getPlaylist(options);

        return state;
    }


    /**
     * Re-evaluates the schedule now; if the same state is still due, only the timer is re-armed.
     */
    public void playNextView() {
        onTick();
    }

    /**
     * Steps within the current view; failures, including having no current view, are only printed.
     */
    public void playNext() {
        try {
            getCurrentView().playNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void playPrev() {
        try {
            getCurrentView().playPrev();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces a reload on reconnect when any visible item reports a pending reload, even if the
     * caller did not ask for it.
     */
    public void onOnline(boolean force) {
        force = force ||  isPendingReloadOnOnlineEvent();

        for(PLLayerView view : getVisibleLayers()) {
            view.onOnline(force);
        }

    }

    public void onOnline() {
        onOnline(false);
    }

    public boolean isPendingReloadOnOnlineEvent() {
        return ListsEx.contains(getVisibleItems(), new Predicate<PLItemViewBase<?>>() {
            @Override
            public boolean apply(PLItemViewBase<?> from) {
                return from.isPendingReloadOnOnlineEvent();
            }
        });
    }

    public List<PLItemViewBase<?>> getVisibleItems() {
        return ListsEx.filter(ListsEx.transform(getVisibleLayers(), PLLayerView::getCurrentView));
    }

    public void onOffline() {
        for(PLLayerView view : getVisibleLayers()) {
            view.onOffline();
        }
    }

    /**
     * Each visible layer restarts from seekTo; the overload without arguments uses the current
     * time.
     */
    public void restartPlayback(Date seekTo) {
        for(PLLayerView view : getVisibleLayers()) {
            view.restartPlayback(seekTo);
        }
    }

    public void restartPlayback() {
        restartPlayback(new Date());
    }

    /**
     * 0 means playback has not started; elapsedRealtime reports 0 in that case.
     */
    private static long startRealtime = 0;

    /**
     * Computes the state that follows state, or the state due now when state is null. An
     * open-ended state whose view is still available has no successor, so null is returned. The
     * view is the first available one at the context date, and its end is the earliest of the next
     * start of any higher-priority schedule and the next time its own schedule turns false. The
     * counter is copied, not incremented.
     */
    public PLViewState peekNextItem(PLViewState state) {
        Date contextDate = state != null ? state.endDate : new Date();

        // A state with no end date on a view that is still available lasts indefinitely, so
        // nothing follows it and null is returned.
        if(state != null && state.view != null && contextDate == null && object.getAvailableItems().contains(state.view)) {
            return null;
        }

        if(contextDate == null) contextDate = new Date();

        // With no response or no available view the returned state has a null view; onTick then
        // renders nothing and only re-arms the timer.
        PLView lastView = object != null ? CollectionsEx.getFirst(object.getAvailableItems(contextDate)) : null;
        int counter = state != null ? state.counter : 0;

        DateComponents nextContext = null;
        Date nextDate = null;

        if(lastView != null) {
            // Earliest moment a higher-priority view becomes active
            for(PLView higherView : ListsEx.filter(getAllItems(), new Predicate<PLView>() {
                @Override
                public boolean apply(PLView v) {
                    return v.priority > lastView.priority;
                }
            })) {
                // nextContext starts null and is folded with DateComponents.min over each
                // higher-priority view's next active moment; views without schedules contribute
                // null.
                nextContext = DateComponents.min(nextContext, higherView.schedules != null ? higherView.schedules.getNextTrue(new DateComponents(contextDate)) : null);
            }

            // Example: the chosen view's schedule ends at 18:00 and a higher-priority view starts
            // at 17:30, giving an end of 17:30. Without a schedule, only the 17:30 takeover would
            // set the end; with neither, the end stays null and the state is open-ended.
            if(!PLSchedules.isEmpty(lastView.schedules)) {
                DateComponents dateContext = DateComponents.min(nextContext, lastView.schedules.getNextFalse(contextDate));

                if(dateContext != null) {
                    nextDate = dateContext.toDate();
                }
            } else if(nextContext != null) {
                nextDate = nextContext.toDate();
            }
        }

        return new PLViewState(lastView, contextDate, nextDate, counter);
    }


    /**
     * Waits for the duration DateEx.getDurationUntilNextMinuteBoundary returns.
     */
    public void reloadTickTimer() { reloadTickTimer(DateEx.getDurationUntilNextMinuteBoundary()); }

    /**
     * Always cancels the pending tick, but reposts it only while RUNNING, so calling this in any
     * other state stops ticking. The logging is wrapped because currentState may be null here.
     */
    public void reloadTickTimer(int maxWait) {
        if(object == null) return;

        removeCallbacks(onTick);

        if(playbackState != PLPlaybackState.RUNNING) return;

        try {
            PLLog.w(String.format(Locale.ENGLISH, "Screen at state %d waiting for %s", currentState.counter, DateEx.getDifferenceString((long) maxWait)));
            Log.d(TAG, String.format("Screen at state %d waiting for %s", currentState.counter, DateEx.getDifferenceString((long) maxWait)));
        } catch (Exception e) {

        }

        postDelayed(onTick, maxWait);
    }


    /**
     * Reconciles the shown state with a freshly computed one after data changes or a restart. With
     * nothing shown yet it ticks at once. A different state closes the current one now and ticks
     * immediately. A changed end date is adopted and announced; when the new end is set, it ticks
     * immediately.
     */
    private void reloadDataTick() {
        if(playbackState != PLPlaybackState.RUNNING) return;
        PLViewState state = peekNextItem(null);
        if(state == null) return;
        int maxWait = DateEx.getDurationUntilNextMinuteBoundary();
        PLViewState last = currentState;

        if(last == null) {
            ThreadEx.removeCallbacks(onTick);
            ThreadEx.runOnUIThread(onTick, 0);
        } else
        if(!PLViewState.equals(last, state)) {
            // Closes the old state at the current time; duration is in milliseconds, for example a
            // start of 10:00 and a close of 10:15 gives 900000.
            currentState.endDate = new Date();
            currentState.duration = (int) (currentState.endDate.getTime() - currentState.startDate.getTime());

            OnScreenListeners.onStateChanged(this, currentState);

            maxWait = 0;

            reloadTickTimer(maxWait);
        } else
        if(!DateEx.equals(currentState.endDate, state.endDate)) {
            // Example: a state starting 10:00 whose new end is 10:45 gets a duration of 2700000
            // ms. With a null end the duration is left unchanged and the normal minute wait
            // applies.
            currentState.endDate = state.endDate;

            if(currentState.endDate != null) {
                currentState.duration = (int) (currentState.endDate.getTime() - currentState.startDate.getTime());
                maxWait = 0;
            }

            OnScreenListeners.onStateChanged(this, currentState);

            reloadTickTimer(maxWait);
        }

    }

    /**
     * Chains peekNextItem so each state starts where the previous one ended, and stops early at an
     * open-ended state. The start state itself is not included, so at most limit states are
     * returned.
     */
    public List<PLViewState> peekNextItems(int limit, PLViewState startState) {
        List<PLViewState> items = new ArrayList<PLViewState>();
        PLViewState state = startState;

        for(int i = 0; i < limit; i++) {
            state = peekNextItem(state);

            if(state == null) break;

            items.add(state);
        }

        return items;
    }

    @Override
    public void bringToFront() {
        super.bringToFront();
    }

    /**
     * The first unmatched call switches this view to a hardware layer, and the counter tracks
     * nesting. Each call must later be matched by one beginHardwareLayerType, which switches back
     * to no layer when the count returns to zero.
     */
    public void endHardwareLayerType() {
        if(counter == 0) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        ++counter;
    }

    public void beginHardwareLayerType() {
        if(--counter == 0) {
            setLayerType(LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Blocks the overlay key for duration milliseconds by raising its counter now and lowering it
     * in a delayed runnable. showOverlay passes a negated id, so item 7 with an interval of 60000
     * blocks "item_-7" for 60 seconds.
     */
    public void disableOverlay(int id, final int duration) {
        final String key = String.format(Locale.ENGLISH, "item_%s", id);

        disabledOverlayItems.put(key, IntegerEx.valueOf(disabledOverlayItems.get(key))+1);
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                disabledOverlayItems.put(key, IntegerEx.valueOf(disabledOverlayItems.get(key))-1);
            }
        }, duration);
    }

    /**
     * True when no show or timed block holds the item's counter above zero; the key uses the
     * negated absolute id, matching showOverlay.
     */
    public boolean peekOverlay(PLItemBase item, String state) {
        if(item == null) return false;

        Log.d(TAG, "peekOverlay " + item.id);

        String key = String.format("item_%s", -Math.abs(item.id));

        return IntegerEx.valueOf(disabledOverlayItems.get(key)) <= 0;
    }

    /**
     * Returns null when the item's counter is above zero. Otherwise it arms the optional repeat
     * interval and takes a counter hold that hideOverlay releases, then finds the splash view
     * whose id matches by absolute value. The splash is attached by a runnable posted with a 1 ms
     * delay. The returned state records which screen views were visible so hideOverlay can restore
     * them.
     */
    public PLOverlayState showOverlay(final PLItemBase item, String state) {
        if(item == null) return null;

        Log.d(TAG, "showOverlay " + item.id);

        int id = item.id;
        String key = String.format("item_%s", -Math.abs(id));

        if(IntegerEx.valueOf(disabledOverlayItems.get(key)) > 0) return null;

        if(item.splashInterval > 0) {
            disableOverlay(-Math.abs(id), item.splashInterval);
        }

        // This hold stays in place until hideOverlay decrements it, so a second show of the same
        // item returns null while the first is up.
        disabledOverlayItems.put(key, IntegerEx.valueOf(disabledOverlayItems.get(key))+1);

        final PLView overlay = CollectionsEx.search(object.splashViews, new Predicate<PLView>() {
            @Override
            public boolean apply(PLView splashView) {
                return Math.abs(splashView.id) == Math.abs(item.id);
            }
        });

        CpuGovernorService.getInstance().speedUp(0, 2000);

        // If no splash view matches the id, nothing is displayed, but the counter hold is still
        // taken and a state is still returned.
        final PLViewSplashView view = getSplashView(overlay);

        if(view != null) {
            final int loadTime = getLoadTime(item);

            // With a non-zero load time the current screen is captured now; the runnable shows it,
            // and reloadSplash hides and clears it after loadTime ms, masking the splash while it
            // loads.
            if(loadTime != 0) {
                Bitmap snapshot = ViewEx.getBitmapFromView(this);

                if(vwSnapshot != null) {
                    vwSnapshot.setImageBitmap(snapshot);
                }
            }

            Log.d(TAG, "Splash view running");

            pendingOverlay = new Runnable() {
                    @Override
                    public void run() {
                        if(loadTime != 0) {
                            if (vwSnapshot != null) {
                                vwSnapshot.setVisibility(View.VISIBLE);
                            }
                        }

                        vwSplashContents.addView(view);
                        view.setVisibility(View.VISIBLE);

                        view.setPlaybackState(PLPlaybackState.RUNNING_ONCE);
                        view.setEventState(EventStateConstants.ACTIVATE);

                        pendingOverlay = null;

                        ThreadEx.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadSplash();
                            }
                        }, loadTime);

                        Log.d(TAG, "Splash view shown");
                    }
                };

            ThreadEx.runOnUIThread(pendingOverlay, 1);
        }

        PLOverlayState value = new PLOverlayState();

        value.id = Math.abs(id);
        value.state = state;
        value.item = item;
        value.view = overlay;
        value.key = key;

        if(splashes == null) splashes = new WeakHashMap<String, PLOverlayState>();

        // Keyed by the state string, so a later overlay with the same state replaces the earlier
        // entry.
        splashes.put(state, value);
        value.hiddenViews = new ArrayList<>();

        for(PLView v : getAllItems()) {
            View hashView = peekView(v);
            // Exact class comparison keeps splash view subclasses out; only visible PLViewView
            // instances are recorded.
            if(hashView != null && hashView.getClass() == PLViewView.class && hashView.getVisibility() == VISIBLE) {
                value.hiddenViews.add(hashView);
            }
        }

        for(View hiddenView : value.hiddenViews) {
            // Views are hidden with GONE only below Lollipop; on newer versions they are only
            // tagged "splashHidden".
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hiddenView.setVisibility(View.GONE);
            }
            hiddenView.setTag("splashHidden");
        }

        Log.d(TAG, "Splash added " + value.state);

        return value;
    }

    /**
     * Shows the splash container only while splashes is non-empty and always drops the snapshot
     * image and its bitmap.
     */
    private void reloadSplash() {
        boolean active = !MapEx.isEmpty(splashes);

        vwSplashContents.setVisibility(active ? View.VISIBLE : View.GONE);

        if(vwSnapshot != null) {
            vwSnapshot.setVisibility(View.GONE);
            vwSnapshot.setImageBitmap(null);
        }
    }

    /**
     * Cancels a splash that has not been attached yet, destroys the cached splash view under the
     * overlay item's key, and releases the counter hold showOverlay took. It then updates splash
     * visibility and untags (and on old versions re-shows) the views the overlay hid.
     */
    public void hideOverlay(PLOverlayState overlay) {
        Log.d(TAG, "hideOverlay " + overlay.item.id);

        if(pendingOverlay != null) {
            ThreadEx.removeCallbacks(pendingOverlay);
            pendingOverlay = null;
        }

        String key = getKey(overlay);

        CpuGovernorService.getInstance().speedUp(0, 2000);

        PLViewSplashView view = splashViews.get(key);

        if(view != null) {
            Log.d(TAG, "Splash view destroy");

            vwSplashContents.removeView(view);
            splashViews.remove(key);

            view.stopPlayer();
        }

        // Set INVISIBLE first; reloadSplash below then makes it VISIBLE again if other splashes
        // remain, or GONE if none do.
        vwSplashContents.setVisibility(View.INVISIBLE);

        disabledOverlayItems.put(overlay.key, IntegerEx.valueOf(disabledOverlayItems.get(overlay.key))-1);

        if(splashes != null) {
            Log.d(TAG, "Splash removed " + overlay.state);

            splashes.remove(overlay.state);

            Log.d(TAG, "Splash active = " + MapEx.isEmpty(splashes));

            reloadSplash();
        }

        if(overlay.hiddenViews != null) for(View hiddenView : overlay.hiddenViews) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hiddenView.setVisibility(View.VISIBLE);
            }
            hiddenView.setTag(null);
        }
    }

    /**
     * getView may create the parent's view; the layer's parent is resolved through its reference
     * at call time.
     */
    public PLLayerView getLayerView(PLLayer layer) {
        return layer != null ? getView(layer.parent.get()).getView(layer) : null;
    }
    /**
     * Returns the view currently playing in the item's parent layer, not necessarily a view built
     * for this item.
     */
    public PLItemViewBase<?> getItemView(PLItemBase item) {
        return item != null ? getLayerView(item.parent.get()).getCurrentView() : null;
    }

    /**
     * Moves an item view from its parent into the splash container, sized to the display. The
     * returned entry remembers the original parent so removeSplash can put it back; failures are
     * printed and the entry is still returned.
     */
    public PlayerJsSplashState addSplash(PLItemViewBase<?> view) {
        PlayerJsSplashState entry = new PlayerJsSplashState(view, (ViewGroup) view.getParent());

        try {
            ViewGroup parentView = (ViewGroup) view.getParent();

            if(parentView != null) {
                parentView.removeView(view);
            }
        } catch (Exception e) {

        }

        try {
            SizeEx size = DisplayEx.getDefaultDisplaySize();
            ViewGroup.LayoutParams params = view.getLayoutParams();

            params.width = size.w;
            params.height = size.h;

            view.setLayoutParams(params);

            Log.d(TAG, "Set splash size = " + params.width + " x " + params.height);

            vwSplashContents.addView(view);
            vwSplashContents.setVisibility(VISIBLE);

            Log.d(TAG, "Splash view added");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Reparents the view back to the parent recorded by addSplash and forces layout on both; the
     * splash container's visibility is left unchanged.
     */
    public void removeSplash(PlayerJsSplashState state) {
        try {
            ((ViewGroup) state.view.getParent()).removeView(state.view);

            state.parentView.addView(state.view);
            state.parentView.forceLayout();

            forceLayout();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSplashOnTop() { return !MapEx.isEmpty(splashes); }


    /**
     * Uses the item's own load time, except that it becomes 100 ms when the default web view class
     * is CrossWalkEx and ViewEx.hasAny finds a matching PLItemViewWeb in the current view.
     */
    private int getLoadTime(PLItemBase item) {
        int loadTime = item.getLoadTime();
        boolean disableTransition = PLItemViewWeb.getDefaultWebViewClass() == CrossWalkEx.class &&
            ViewEx.hasAny(getCurrentView(), PLItemViewWeb.class, new Predicate<View>() {
                @Override
                public boolean apply(View from) {
                    return !(from instanceof PLItemViewBase<?>);
                }
            });

        if(disableTransition) {
            loadTime = 100;
        }
        return loadTime;
    }

    /**
     * Returning false lets Android apply alpha changes without an offscreen buffer for this view.
     */
    @Override
    public boolean hasOverlappingRendering() { return false; }

    /**
     * Declares the view opaque, so the framework need not draw whatever lies behind it; the
     * contents get a white background in onInflate.
     */
    @Override
    public boolean isOpaque() { return true; }

    /**
     * Persisted form of the screen's running state: current view id, that view's state, playback
     * state and an upcoming playlist.
     */
    public static class State {
        public long id;
        public PLViewView.State state;
        public List<PLViewState> playlist;
        public PLPlaybackState playbackState;

        /**
         * Any failure while reading or parsing yields null instead of an exception.
         */
        public static State tryParse(File file) {
            try {
                return parse(file);
            } catch (Exception e) {

            }

            return null;
        }

        public static State parse(File file) {
            return parse(FileEx.readString(file));
        }

        public static State parse(String content) {
            return parse(JSONObjectEx.tryParse(content));
        }

        /**
         * Only states with a positive id are accepted; a missing id leaves it 0, and the state is
         * rejected.
         */
        public static State parse(JSONObjectEx json) {
            State value = new State(json);

            if(value.id > 0) return value;

            return null;
        }

        public State() {
            super();
        }

        /**
         * A JSONException stops reading at the first missing field. A valid id with no "state"
         * object therefore keeps its id but has a null view state and playback state.
         */
        State(JSONObjectEx json) {

            try {
                id = json.getInt("id");
                state = new PLViewView.State((json).getJSONObject("state"));
                playbackState = PLPlaybackState.get(json.getString("playbackState"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Fields that are null or empty are omitted. The playlist is written as an array of each
         * state's JSON in order.
         */
        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();

                try {
                    json.put("id", id);

                    if(state != null) {
                        json.put("state", state.toJSON());
                    }

                    if(playbackState != null) {
                        json.put("playbackState", playbackState.name());
                    }

                    if(!CollectionsEx.isEmpty(playlist)) {
                        JSONArray playlist = new JSONArray();

                        for(int i = 0; i < this.playlist.size(); ++i) {
                            playlist.put(i, this.playlist.get(i).toJSON());
                        }

                        json.put("playlist", playlist);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return json;
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }

        /**
         * Point-in-time capture that keeps a reference to its screen so the upcoming playlist can
         * be computed from the captured state.
         */
        public static class Snapshot {
            public long elapsed;
            public PLViewView.State.Snapshot view;
            public PLViewState state;
            public PLPlaybackState playbackState;
            public PLScreenView session;

            public Snapshot() { }

            public Snapshot(PLScreenView session, PLViewState state, PLPlaybackState playbackState) {
                this.state = state;
                this.session = session;
                this.playbackState = playbackState;
            }

            /**
             * Null options or a count of 0 use a limit of 5, a set count is used as given, and
             * options with a null count produce no playlist.
             */
            public List<PLViewState> getPlaylist(PLPlayerPlaylist.Options options) {

                if(options == null || options.count != null) {
                    return getPlaylist(options == null || options.count == 0 ? 5 : options.count);
                }

                return null;
            }

            /**
             * Lists the captured state first, followed by up to limit states computed forward from
             * it, so at most limit + 1 entries.
             */
            List<PLViewState> getPlaylist(int limit) {

                List<PLViewState> out = new ArrayList<PLViewState>();

                if(state != null) out.add(state);

                out.addAll(session.peekNextItems(limit, state));

                return out;
            }

            /**
             * Serializes only the playback code, view snapshot and elapsed time; the captured
             * state and session are not written.
             */
            public JSONObject toJSON() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("playbackState", playbackState != null ? playbackState.getCode() : null);
                    json.put("view", view != null ? view.toJSON() : null);
                    json.put("elapsed", elapsed);

                    return json;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }
    }

    /**
     * Per-layer history snapshots; toJSON writes one object per layer with id and name, adding
     * history only when a snapshot exists.
     */
    public static class HistorySnapshot {
        public Map<PLLayer, PLListHistory.Snapshot> items = new HashMap<>();
        public JSONArray toJSON() {
            try {
                JSONArray json = new JSONArray();

                for(PLLayer layer : items.keySet()) {
                    JSONObject jsonLayer = new JSONObject();

                    jsonLayer.put("id", layer.id);
                    jsonLayer.put("name", layer.name);

                    if(items.get(layer) != null) {
                        jsonLayer.put("history", items.get(layer).toJSON());
                    }

                    json.put(jsonLayer);
                }

                return json;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
