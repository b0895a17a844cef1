/*
 * Plays one layer's playlist by walking PLListState entries from the layer's list, showing one
 * item view per state and scheduling the next tick for when the current state ends. Each state key
 * maps to one cached item view in vwContents, which getView creates on demand. onTick(PLListState)
 * switches to a new state, deactivates the old view, shows the new one directly or through a
 * PLTransition, and then calls onRendered. onRendered hides the other views and posts
 * gcAndPreloadNext, which frees views no longer needed and creates the next state's view ahead of
 * time. setPlaybackState starts, freezes, resumes and stops this cycle, and changeState feeds
 * skips and duration changes from the shared PLListStatics back into the tick timer. Overlay and
 * gadget items run separately in vwOverlays and stay loaded while playback is not paused.
 */
package com.pelnoro.media_unit.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.interfaces.OnFirstRenderListener;
import com.pelnoro.media_unit.interfaces.OnLayerListeners;
import com.pelnoro.media_unit.objects.ExperimentalOptions;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLItemMovie;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLList;
import com.pelnoro.media_unit.objects.PLListHistory;
import com.pelnoro.media_unit.objects.PLListHistoryItem;
import com.pelnoro.media_unit.objects.PLListSharedVoiceData;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLListStatics;
import com.pelnoro.media_unit.objects.PLPlaybackCatchupJob;
import com.pelnoro.media_unit.objects.PLPlayerPlaylist;
import com.pelnoro.media_unit.objects.PLRebootIntervalService;
import com.pelnoro.media_unit.objects.PLReloadIntervalService;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLTransition;
import com.pelnoro.media_unit.utils.CpuGovernorService;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SyncUI;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ViewEx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer view that keeps at most one item view per state key in the views map; apart from the
 * current view (and, during a transition, the outgoing one), every cached view is kept invisible
 * until it is shown or garbage collected.
 */
@SuppressWarnings("ALL")
public class PLLayerView extends ObjectView<PLLayer>{
    public PLLayerView(Context context){
        super(context);
    }

    public PLLayerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PLLayerView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public boolean paused = false;
    private static final String TAG = PLLayerView.class.getName();

    /**
     * Resolves the item's owning layer through its parent reference and looks up that layer's
     * view; any exception, such as a null item or a cleared parent, yields null.
     */
    public static PLLayerView get(final PLItemBase itemObject){
    	try {
			return get(itemObject.parent.get());
		} catch(Exception e){
			return null;
		}
    }

    /**
     * A null layer throws inside the try and returns null instead of propagating.
     */
    public static PLLayerView get(final PLLayer layerObject){
    	try {
			return get(layerObject.id);
		} catch(Exception e){
			return null;
		}
    }

    /**
     * Searches every PLLayerView nested at any depth under the PLScreenView instance and returns
     * the match ListsEx.search finds for the given layer id.
     */
    public static PLLayerView get(final int id){
        return ListsEx.search(ViewEx.getRecursiveChildrenOfClass(PLScreenView.getInstance(), PLLayerView.class), new Predicate<PLLayerView>(){
            @Override
            public boolean apply(PLLayerView view) {
                return view.getObject().id == id;
            }
        });
    }

    /**
     * When false, gc(key, all) takes its abort branch for every view, so cached views are never
     * destroyed.
     */
    private static final boolean GC_ENABLED = true;
    /**
     * Duration in milliseconds passed to CpuGovernorService.speedUp while a preload is created.
     */
    private static final int TICK_INTERVAL = 1 * 1000;

    private FrameLayout vwContents;
    private FrameLayout vwOverlays;
    /**
     * Start date set by setRunningStart; onStartup seeds the first list state from it when
     * PLPlaybackCatchupJob has no catch-up state.
     */
    private NTPDate initialStartDate = null;
    /**
     * Set by setRunningState; onTick() and peekNextState use it in place of currentState while
     * nothing has played yet.
     */
    private PLListState initialState = null;

    /**
     * State being shown; null before the first tick and after STOPPED or stopPlayer, which makes
     * startPlayer go through onStartup again.
     */
    private PLListState currentState;
    private PLItemViewBase<?> currentView;

    /**
     * State whose view preloadNext created ahead of time; getPurgeableViews keeps its view out of
     * garbage collection.
     */
    private PLListState preloadedState;
    /**
     * State whose preload was postponed because it starts too far ahead; it is also kept out of
     * garbage collection.
     */
    private PLListState pendingPreloadedState;
    /**
     * Copy of currentState taken when playback enters STEP, used to work out the state to resume
     * from.
     */
    private PLListState frozenState;
    /**
     * Created lazily by getHistory; onTick only records outgoing states here once something has
     * called getHistory.
     */
    private PLListHistory history;

    private PLPlaybackState playbackState = PLPlaybackState.INITIALIZING;
    /**
     * Cache of item views keyed by getKey(state), that is "view_" plus the state key; gc(key, all)
     * is the only place entries are removed.
     */
    private final Map<String, PLItemViewBase<?>> views = new HashMap<String, PLItemViewBase<?>>();
    /**
     * Fired at the end of each onTick(state) call that gets past the same-state early return.
     */
    public OnChangedListeners<PLLayerView> OnChangedListeners = new OnChangedListeners<PLLayerView>(true);
    /**
     * Receives onTick before a state switch, onRendered after the new view is shown, and
     * onStateChanged from changeState.
     */
    public OnLayerListeners OnLayerListeners = new OnLayerListeners();
    @Override
    protected void onInflate(final Context context){
        // vwContents holds the playlist item views and vwOverlays holds overlays and gadgets;
        // reloadData at the end returns early while no object is set.
        setContentView(R.layout.view_layer);
        vwContents = (FrameLayout)findViewById(R.id.vwLayerContents);
        vwOverlays = (FrameLayout) findViewById(R.id.vwLayerOverlays);
        setMeasureAllChildren(true);
        reloadData();
    }
    /**
     * Overlays and gadgets are started together as one list of background items.
     */
    private List<PLItemBase> getOverlays(){
        return ListsEx.union(object.overlays, object.gadgets, new ArrayList<PLItemBase>());
    }
    public PLPlaybackState getPlaybackState(){
        return playbackState;
    }
    /**
     * Setting the current value again is a no-op. STEP freezes the current state. LOADING only
     * preloads. STOPPED clears currentState. RUNNING or RUNNING_ONCE after LOADING, INITIALIZING,
     * STOPPED or RESTARTING starts the player, while after STEP it resumes from the frozen state.
     */
    public void setPlaybackState(PLPlaybackState value){
        if(playbackState == value){
            return;
        }
        PLPlaybackState oldState = playbackState;
        playbackState = value;
        if(playbackState == PLPlaybackState.STEP){
            frozenState = currentState;
            reloadTickTimer();
        } else if(playbackState == PLPlaybackState.LOADING){
            preloadNext();
        } else if(playbackState == PLPlaybackState.STOPPED){
            currentState = null;
        } else if(playbackState == PLPlaybackState.RUNNING || playbackState == PLPlaybackState.RUNNING_ONCE){
            // From these states the player has no live timer, so startPlayer either builds the
            // first state or reschedules the existing one.
            if(oldState == PLPlaybackState.LOADING || oldState == PLPlaybackState.INITIALIZING || oldState == PLPlaybackState.STOPPED || oldState == PLPlaybackState.RESTARTING){
                startPlayer();
            } else if (oldState == PLPlaybackState.STEP) {
                // Skips forward past every state that expired while frozen; if the result differs
                // from currentState it is shown at once, otherwise the timer is rescheduled and
                // the next item preloaded.
                PLListState newState = getCurrentState(frozenState);
                if(!PLListState.equals(newState, currentState)){
                    onTick(newState);
                } else {
                    currentState = newState;
                    reloadTickTimer();
                    preloadNext();
                }
            }
        }
        // Every item view gets the new playback state and overlay visibility is refreshed,
        // whichever branch ran above.
        reloadPlaybackState();
        reloadOverlaysAvailability();
    }

    private void reloadOverlaysAvailability(){
        // Overlays are GONE while PLPlaybackState.isPaused is true for the current state and
        // VISIBLE otherwise.
        vwOverlays.setVisibility(!(PLPlaybackState.isPaused(playbackState))?View.VISIBLE:View.GONE);
    }

    private void reloadPlaybackState(){
        // Only direct PLItemViewBase children of vwContents are updated; overlay views keep their
        // own playback state.
        for(PLItemViewBase<?> vwItem : ViewEx.getChildrenOfClass(vwContents, PLItemViewBase.class)){
            vwItem.playbackState = playbackState;
        }
    }

    public boolean canPlayNext(){
        return true;
    }

    /**
     * Advances the list from the current state with getNextItem and shows the result immediately,
     * without waiting for the current state's end time.
     */
    public boolean playNext(){
        PLListState nextState = object.list.getNextItem(currentState, getStatics());
        if(nextState != null){
            onTick(nextState);
            return true;
        }
        return false;
    }

    public boolean canPlayPrev(){
        // Needs a current state; true when its history list has at least one entry to go back to.
        return !ListsEx.isEmpty(getCurrentState().history);
    }

    /**
     * Replays the last history entry: the item is looked up by id in the layer's list, and the new
     * state's history is the old one without that last entry, e.g. history [A, B, C] replays C
     * with history [A, B].
     */
    public boolean playPrev(){
        final PLListHistoryItem historyItem = ListsEx.getLast(getCurrentState().history);
        if(historyItem != null){
            PLItemBase item = ListsEx.getFirst(ListsEx.filter(object.list.items, new Predicate<PLItemBase>(){
                @Override
                public boolean apply(PLItemBase item) {
                    return item.id == historyItem.id;
                }
            }));
            if(item != null){
                PLListState playState = new PLListState(item, historyItem);
                playState.history = ListsEx.subList(getCurrentState().history, 0, getCurrentState().history.size() - 1);
                // Clearing currentState first stops onTick from pushing the outgoing state back
                // onto the history just shortened, and keeps the same-state check from
                // short-circuiting.
                currentState = null;
                onTick(playState);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void reloadData(){
        if(object == null) return;
        if(vwContents == null) return;
        if(object.id == 18562){
            Log.d(TAG, "Showing layer " );
        }
        if(object.backgroundColor != 0){
            setBackground(null);
            setBackgroundColor(object.backgroundColor);
        } else {
            setBackground(null);
            setBackgroundColor(0);
        }
        // Only a running layer reacts to new data, by rechecking an open-ended current state and
        // starting missing overlays.
        if(playbackState == PLPlaybackState.RUNNING || playbackState == PLPlaybackState.RUNNING_ONCE){
            reloadDataTick();
            startOverlays();
        }
    }

    /**
     * Prefers a catch-up state from PLPlaybackCatchupJob; otherwise asks the list for the first
     * item after a state seeded from initialStartDate, and the shared statics.
     */
    private void onStartup(){
        PLListState initialState = PLPlaybackCatchupJob.get(object);
        if(initialState == null) {
            Log.d(TAG,"Found no catchup state for " + object.id + " (" + object.name + ")");
            initialState = object.list.getNextItem(new PLListState(initialStartDate, getStatics()), getStatics());
        }
        onTick(initialState);
        startOverlays();
    }

    /**
     * Cancels any pending tick first so at most one tick is scheduled; with a current state it
     * only reschedules that state's end.
     */
    public void startPlayer(){
        removeCallbacks(onTick);
        if(currentState == null){
            onStartup();
        } else {
            reloadTickTimer();
        }
    }

    /**
     * Tears down the current view in the order deactivate, hide, destroy before dropping the
     * state.
     */
    public void stopPlayer(){
        removeCallbacks(onTick);
        if(currentView != null){
            currentView.onDeactivate();
            currentView.onHide();
            currentView.onDestroy();
            currentView = null;
        }
        currentState = null;
    }

    public boolean isBackgroundWorkerView(){
        return object != null && object.isWorkerContainer();
    }

    /**
     * Creates a view for each overlay or gadget that has no view yet and shows it. Splash layers
     * and builds with FeatureOverlays off skip this, and any exception is logged.
     */
    private void startOverlays(){
        try {
            if (isSplashView()){
                return;
            }
            if(!ResourcesEx.getBoolean(R.bool.FeatureOverlays)){
                return;
            }
            List<PLItemBase> overlays = getOverlays();
            // The early exit compares counts only: for example, two overlays and two visible
            // overlay children return here without comparing keys.
            if(ListsEx.size(overlays) == ListsEx.size(ViewEx.getVisibleChildren(vwOverlays))){
                // Already started
                return;
            }
            // Overlay views whose item key is no longer listed are set GONE but stay in
            // vwOverlays.
            final List<String> runningKeys = ListsEx.transform(overlays, (PLItemBase itemObj) -> itemObj.getKey());
            Log.d(TAG, String.format("Starting %d overlays", overlays.size()));
            for(View view : ViewEx.getChildren(vwOverlays)){
                if(view instanceof PLItemViewBase){
                    PLItemViewBase vwItem = (PLItemViewBase)view;
                    if(!ListsEx.contains(runningKeys, vwItem.getObject().getKey())){
                        vwItem.setVisibility(View.GONE);
                    }
                }
            }
            if(!ListsEx.isEmpty(overlays)) {
                for (PLItemBase overlayItem : overlays) {
                    Class<? extends PLItemViewBase> clazz = PLItemViewBase.getClassForObject(overlayItem);
                    if (clazz != null) {
                        try {
                            final String key = overlayItem.getKey();
                            Log.d(TAG, "Starting overlay of type " + clazz.getSimpleName() + " with key " + key + " with object " + overlayItem.name + " and size " + object.xres + " x " + object.yres);
                            // Overlay views are found by their tag, which holds the item key, so
                            // an existing view is reused rather than duplicated.
                            PLItemViewBase vwItem = (PLItemViewBase) vwOverlays.findViewWithTag(key);
                            if (vwItem == null) {
                                // The view class is chosen per item by
                                // PLItemViewBase.getClassForObject and must have a Context
                                // constructor; an item with no class is skipped.
                                vwItem = clazz.getConstructor(Context.class).newInstance(vwOverlays.getContext());

                                // New overlays are marked as background views, sized to the layer
                                // resolution, and driven through LOAD, SHOW and ACTIVATE at once,
                                // since they are not part of the tick cycle.
                                vwItem.isBackground = true;
                                vwItem.parentView = this;
                                vwItem.setTag(key);
                                vwOverlays.addView(vwItem, object.xres, object.yres);
                                vwItem.setObject(overlayItem);
                                vwItem.setEventState(EventStateConstants.LOAD);
                                vwItem.setEventState(EventStateConstants.SHOW);
                                vwItem.setEventState(EventStateConstants.ACTIVATE);

                            }
                            vwItem.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            // A failing overlay is logged and the loop continues with the next
                            // one.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Reached after the loop even when an overlay failed, but not after the early returns
        // above.
        reloadOverlaysAvailability();
    }

    /**
     * Purges statics and shared voice data by the current state's counter, then garbage-collects
     * every purgeable view with all set to false.
     */
    private void gc(boolean all){

        if(currentState != null) {
            try {
                PLListStatics statics = getStatics();
                if(statics != null) {
                    getStatics().purge(currentState.counter);
                    PLListSharedVoiceData sharedVoice = statics.sharedVoice;
                    if (sharedVoice != null) {
                        sharedVoice.purge(currentState.counter);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }
        gc(getPurgeableViews());
    }

    private void gc(){
        // Runs the collection on the UI thread 100 ms later, so a caller's next step, such as
        // preloadNext in gcAndPreloadNext, runs first.
        ThreadEx.runOnUIThread(() -> gc(false),100);
    }

    /**
     * Every cached key except those of the current, preloaded and pending preloaded states and of
     * web views with a valid cache; a null state adds a null key, which matches nothing.
     */
    private Collection<String> getPurgeableViews() {
        Set<String> skippableKeys = new HashSet<>();
        skippableKeys.add(getKey(getCurrentState()));
        skippableKeys.add(getKey(preloadedState));
        skippableKeys.add(getKey(pendingPreloadedState));
        skippableKeys.addAll(getKeysForCachedWebItems());
        return ListsEx.filter(views.keySet(), (key) -> !skippableKeys.contains(key));
    }

    /**
     * Web views whose cache is still valid are kept so their content need not load again.
     */
    private List<String> getKeysForCachedWebItems(){
        return ListsEx.filter(views.keySet(), (key) -> {
            PLItemViewBase<?> view = views.get(key);
            return view instanceof PLItemViewWeb && (((PLItemViewWeb)view).isCacheValid());
        });
    }

    private void purgeViews(){
        purgeViews(getPurgeableViews());
    }

    private void purgeViews(Collection<String> keys){
        for(String key : keys) {
            purgeView(key);
        }
    }

    /**
     * Only hides the view; unlike gc(key, all) it leaves it loaded and in the views map.
     */
    private void purgeView(String key){
        PLItemViewBase<?> view = views.get(key);
        if(view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void gc(Collection<String> keys, boolean all){
        // Iterates over a copy because gc(key, all) removes entries from views, and onDestroy
        // passes views.keySet() itself.
        if(!CollectionsEx.isEmpty(keys)){
            for(String key : new ArrayList<>(keys)){
                gc(key, all);
            }
        }
    }

    private void gc(Collection<String> keys){
        gc(keys, false);
    }

    private static boolean isItemGC(PLLayer item){
        // A null layer counts as collectable; a background layer keeps all its views.
        return item == null || !item.isBackground();
    }

    public static boolean isItemGC(PLItemBase item){
        return true;
    }

    /**
     * A web view with a valid cache is never collected; any other view follows the rule for its
     * object.
     */
    public static boolean isItemGC(PLItemViewBase<?> view){
        if((view instanceof PLItemViewWeb) && ((PLItemViewWeb)view).isCacheValid()){
            return false;
        }
        return isItemGC(view.getObject());
    }

    /**
     * Removes the view from its parent after unload and destroy, then drops the map entry. When
     * the view may not be collected it returns early and keeps the entry. A key with no view just
     * has its entry removed.
     */
    private void gc(final String key, boolean all){
        if(!isItemGC(object)) return;
        PLItemViewBase<?> view = views.get(key);
        if(view != null) {
            Log.d(TAG, "Garbage collecting " + key);
            if (GC_ENABLED && isItemGC(view)) {
                try {
                    Log.d(TAG, String.format("View Log : Garbage collecting view %s (%s)", key, view.getObject().name));
                } catch(Exception e){

                }
                // The view is faded and hidden before teardown so it is not drawn during the
                // unload.
                view.setAlpha(0.01f);
                view.setVisibility(View.INVISIBLE);
                view.onUnload();
                view.onDestroy();
                ((ViewGroup)view.getParent()).removeView(view);
            } else {
                try {
                    Log.d(TAG, String.format("View Log : ABORTED garbage collecting view %s (%s)", key, view.getObject().name));
                } catch(Exception e){

                }
                return;
            }
        }
        Log.d(TAG, String.format("View Log : Destroyed view %s", key));
        views.remove(key);
    }
    private void gc(final String key){
        gc(key,false);
    }
    public void onDestroy(){
        // Assigned directly rather than through setPlaybackState, so no transition logic runs;
        // reloadTickTimer then cancels the pending tick and, with playback stopped, schedules
        // nothing.
        playbackState = PLPlaybackState.STOPPED;
        reloadTickTimer();
        gc(views.keySet(),true);
    }

    public PLListState getCurrentState(){
        return currentState;
    }

    /**
     * Before the first tick this is the preset initial state. Otherwise it peeks up to five states
     * ahead and returns the first whose NTP range contains now, or the fifth peeked state if none
     * does.
     */
    public PLListState peekNextState(){
        if(currentState == null && initialState != null){
            return initialState;
        }
        NTPDate now = NTPDate.now();
        int maxTries = 5;
        int count = 0;
        PLListState nextState = currentState;
        do {
            count ++;
            nextState = object.list.peekNextItem(nextState, getStatics());
        } while (nextState != null && count < maxTries && !NTPDate.inRange(now, nextState.getStartNTPDate(), nextState.getEndNTPDate()));
        return nextState;
    }

    /**
     * Peeks forward while the state has an end and the wall clock is past it; e.g. start ends
     * 10:00, now 10:05, next ends 10:03, the one after ends 10:10, so the 10:10 state is returned.
     */
    public PLListState getCurrentState(PLListState startState){
        PLListState newState = startState;
        Date date = new Date();
        while(newState.getEndDate() != null && date.getTime() > newState.getEndTime()){
            newState = object.list.peekNextItem(newState, getStatics());
        }
        return newState;
    }

    private String getKey(PLItemViewBase<?> view){
        return getKey(view.state);
    }

    /**
     * Null state gives a null key; otherwise the prefix keeps view keys apart from raw state keys.
     */
    private String getKey(PLListState state){
        if(state == null)
        {
            return null;
        }

        return "view_" + state.getKey();
    }

    /**
     * Returns the cached view for the state's key, or creates one. Null, empty and item-less
     * states give null. Any exception is logged, and whatever view was reached, possibly only
     * partly set up, is returned.
     */
    private PLItemViewBase getView(final PLListState state){
        if(PLListState.isEmpty(state)){
            return null;
        }
        if(state.item == null){
            return null;
        }
        final String key = getKey(state);
        PLItemViewBase view = views.get(key);

        try {
            if (view == null) {
                Log.d(getClass().getName(), String.format("Playback : Creating state for view %s (%d : %s)", key, state.item != null ? state.item.id : 0, state.item != null ? state.item.name : "null"));
                Class<? extends PLItemViewBase> clazz = PLItemViewBase.getClassForObject(state.item);
                if (clazz != null) {

                    // A view class may provide a more specific subclass for the item
                    final Method method = ClassEx.getDeclaredMethod(clazz, "getSubclassForObject", PLItemMovie.class);
                    // A static getSubclassForObject(PLItemMovie) declared on the view class takes
                    // precedence; only when it is absent is a static no-argument getSubclass
                    // tried, and a null result keeps the original class.
                    if (method != null) {
                        Class<? extends PLItemViewBase> realSubclass = (Class<? extends PLItemViewBase>) method.invoke(null, state.item);
                        if (realSubclass != null) {
                            clazz = realSubclass;
                        }
                    } else {
                        final Method getSubclass = ClassEx.getDeclaredMethod(clazz, "getSubclass");
                        if (getSubclass != null) {
                            Class<? extends PLItemViewBase> realSubclass = (Class<? extends PLItemViewBase>) getSubclass.invoke(null, null);
                            if (realSubclass != null) {
                                clazz = realSubclass;
                            }
                        }
                    }
                    // New views are made non-focusable and invisible, registered under the key
                    // before setObject, sized to the layer resolution, and loaded once via onLoad.
                    view = clazz.getConstructor(Context.class).newInstance(getContext());
                    view.setFocusable(false);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        view.setFocusedByDefault(false);
                    }
                    view.playbackState = playbackState;
                    view.setFocusableInTouchMode(false);
                    view.state = state;
                    view.parentView = this;
                    view.setVisibility(View.INVISIBLE);
                    vwContents.addView(view, object.xres, object.yres);
                    views.put(getKey(state), view);
                    if(isSplashView()) {
                        Log.d(TAG,"SplashView : init layer");
                    }
                    view.setObject(state.item);

                    // Item corner radius wins when positive, then the layer's, else 0.
                    view.setCornerRadius((state.item.cornerRadius > 0)?state.item.cornerRadius:(object.cornerRadius > 0)?object.cornerRadius:0);
                    view.onLoad();
                }
            }else {
                Log.d(TAG,"Playback : Reusing state " + state.getKey());
            }
            if(view != null){
                if(isSplashView()) {
                    Log.d(TAG, "SplashView : load layer");
                }
                // A reused view keeps its cached instance but is reset, given the new state and
                // reloaded when either the state or its counter differs from what it was built
                // for.
                view.setObject(state.item, false);
                if(view.state != null && (!PLListState.equals(view.state, state)||!PLListState.equalsCounter(view.state,state))){
                    Log.d(TAG, "Playback : Reusing item with new state " + state.getKey());
                    view.reset();
                    view.state = state;
                    view.reload();
                    view.onLoad();
                }

            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }

    public boolean isRendered(){
        // Goes through getCurrentView, so it can create the current view if none is cached.
        PLItemViewBase<?> view = getCurrentView();
        return view!=null && view.isRendered();
    }

    public PLItemViewBase<?> getCurrentView(){
        // Creates and loads the view for the current state if it is not cached yet.
        return getView(currentState);
    }

    public Date getPublishDate(PLItemBase item){
        if (item == null){
            return null;
        }
        // A publish date recorded in the statics for this item overrides the item's own date.
        PLListStatics.Item statics = getStatics().get(PLListStatics.Options.ofItem(item));
        if(statics != null){
            if(statics.value != null) {
                if (statics.value.publishDate != null) {
                    return statics.value.publishDate;
                }
            }
        }
        return item.publishDate;
    }

    /**
     * Only an open-ended current state with a next item available triggers a tick, since a state
     * with an end date already has a timer.
     */
    private void reloadDataTick(){
        if(currentState != null){
            if(currentState.getEndDate() == null){
                if(object.list.peekNextItem(currentState, getStatics()) != null){
                    onTick();
                }
            }
        }
    }
    public void setRunningState(PLListState state) {
        initialState = state;
    }
    public void setRunningState(PLLayerView.State.Snapshot snapshot) {
            try{
                // The log is wrapped because snapshot, its state or dates may be null; the
                // assignment below handles a null snapshot separately.
                Log.d(TAG, "Set running state " + snapshot.object.id + " from " + DateUtils.toISOString(snapshot.state.getStartDate()) + " to " + DateUtils.toISOString(snapshot.state.getEndDate()));
            } catch(Exception e){

            }
            initialState = snapshot != null ? snapshot.state : null;
    }
    /**
     * The playlist is built only when options request a count; otherwise it stays null and toJSON
     * omits it.
     */
    public State getRunningState(PLPlayerPlaylist.Options options){
        State state = new State();
        state.object = getObject();
        state.id = state.object.id;
        state.name = state.object.name;
        state.state = currentState;
        if((options != null) && (options.count != null)){
            state.playlist = getRunningSnapshot().getPlaylist(options);
        }
        return state;
    }
    public State.Snapshot getRunningSnapshot(){
        // The snapshot holds references to the live list, current state and statics, so later
        // playback changes show through it.
        State.Snapshot snapshot = new State.Snapshot();
        snapshot.session = object.list;
        snapshot.state = currentState;
        snapshot.statics = getStatics();
        snapshot.object = object;
        return snapshot;
    }
    /**
     * Starts from the initial state before the first tick, otherwise from the current state, and
     * advances with getNextItem while the state is null or has passed. After more than 100
     * advances the state is forced to start now and last its duration.
     */
    private void onTick(){
        Log.d(TAG,"onTick.1 : " + String.valueOf(object.id));
        if(object.id == 7918){
            Log.d("e","e");
        }
        PLListState state;
        if(currentState == null && initialState != null){
            Log.d(TAG,"onTick: set initial state");
            state = initialState;
        } else {
            Log.d(TAG,"onTick: no initial state");
            state = currentState;
        }
        if(object.splash){
            Log.d("d","d");
        }
        if(object.id == 7918){
            Log.d("e","e");
        }
        int count = 0;
        while(state == null || PLListState.hasPassed(state)){
            state = object.list.getNextItem(state, getStatics());
            count++;
            if(count > 100){
                // Force start of layer
                state.startDate = NTPDate.now();
                state.endDate = NTPDate.createFromFuture(state.duration, state.startDate);
                break;
            }
        }

        // The first advance is the normal step, so e.g. three advances log two skipped items.
        if(count > 1){
            Log.d(getClass().getName(), String.format("Player has too much to do, skipped %d items", count - 1));
        }
        Log.d(TAG,"onTick.2");
        Log.d(TAG,"Start " + count + " at " + (state != null?state.getStartDate().toString():""));
        onTick(state);
    }

    public PLListHistory getHistory(){
        // Lazily created; once it exists onTick records every outgoing state in it.
        if(history == null){
            history = new PLListHistory();
        }
        return history;
    }

    /**
     * Collects the views to put away: every purgeable cached view plus every item child of
     * vwContents other than the current view, which includes a preloaded view.
     */
    private Set<PLItemViewBase> getLegacyViews(){
        PLItemViewBase<?> currentView = getCurrentView();
        final Set<String> purgeableKeys = new HashSet<>(getPurgeableViews());
        Set<PLItemViewBase> skipViews = new HashSet<>();
        skipViews.addAll(ListsEx.filter(views.values(), (view) -> purgeableKeys.contains(getKey(view))));
        skipViews.addAll(ListsEx.filter(ViewEx.getChildrenOfClass(vwContents, PLItemViewBase.class), (itemView) -> itemView != currentView));
        return skipViews;
    }

    /**
     * Experimental option transitionLayerType is matched case-insensitively by substring in the
     * order SOFTWARE, HARDWARE, NONE, e.g. "hardware" gives LAYER_TYPE_HARDWARE. Without a match
     * or on error, it is NONE when the default web view class is PLWebViewXWalk and HARDWARE
     * otherwise.
     */
    private int getTransitionLayerType(){
        try {
            if (PLResponse.getInstance().getExperimentalOptions().has("transitionLayerType")) {
                if (StringUtils.containsIgnoreCase(PLResponse.getInstance().getExperimentalOptions().get("transitionLayerType"), "SOFTWARE")) {
                    return View.LAYER_TYPE_SOFTWARE;
                }
                if (StringUtils.containsIgnoreCase(PLResponse.getInstance().getExperimentalOptions().get("transitionLayerType"), "HARDWARE")) {
                    return View.LAYER_TYPE_HARDWARE;
                }
                if (StringUtils.containsIgnoreCase(PLResponse.getInstance().getExperimentalOptions().get("transitionLayerType"), "NONE")){
                    return View.LAYER_TYPE_NONE;
                }
            }
        } catch(Exception e){

        }
        if(PLItemViewWeb.getDefaultWebViewClass() == PLWebViewXWalk.class) {
            return View.LAYER_TYPE_NONE;
        } else {
            return View.LAYER_TYPE_HARDWARE;
        }
    }

    public void onTick(final PLListState state){
        if(state != null){
            try {
                if(state.item != null){
                    // A singleplay item is recorded as skipped in the statics as soon as it
                    // starts.
                    if(state.item.getExperimentalOptions().getBool("singleplay")){
                        state.statics.set(PLListStatics.Options.ofItem(state.item), PLListStatics.Value.ofSkipped(true));
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        if(state != null) {
            // A new state inherits a copy of the current history and gets the outgoing state
            // appended, keeping only the last 10 entries, e.g. 11 entries keep indexes 1 to 10.
            if(state.history == null){
                if(currentState != null && currentState.history != null){
                    state.history = new ArrayList<>(currentState.history);
                } else {
                    state.history = new ArrayList<>();
                }
            }
            if(currentState != null && currentState.item != null){
                state.history.add(currentState.toHistoryItem());
                if(ListsEx.size(state.history) > 10){
                    state.history = ListsEx.subList(state.history, state.history.size() - 10);
                }
            }
        }
        boolean viewChanged;
        Log.d(TAG, String.format("Layer tick event"));
        if(state != null) {
            try {
                if(state.item != null) {
                    ExperimentalOptions options = state.item.getExperimentalOptions();
                    // Items can register reload and reboot intervals with the services each time
                    // they start.
                    if(options.has("reloadInterval")) {
                        PLReloadIntervalService.getInstance().add(options.getDuration("reloadInterval"));
                    }
                    if(options.has("rebootInterval")) {
                        PLRebootIntervalService.getInstance().add(options.getDuration("rebootInterval"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if(isSplashView()){
                Log.d(TAG, "Splash view tick to state " + (state != null && state.item != null?state.item.name:"") + " of type " + (state != null && state.item != null?state.item.type.name():""));
            }
        } catch(Exception e){

        }

        // The same state object only reschedules the timer; the view switch and listeners below
        // run only for a different state.
        if(currentState == state) {
            reloadTickTimer();
            return;
        }

        try {
            Log.d(TAG,"Tick : " + (state != null && state.item != null?state.item.name:"(None)") + " : " + (state != null ? state.counter : "(No state)") + " : " + DateUtils.toISOString(state.getStartDate()));
            Log.d(TAG,"onTick.3");
        } catch(Exception e){

        }
        if(history != null && currentState != null){
            history.add(currentState);
        }
        // Cancels the pending tick before switching so a stale timer cannot fire for the outgoing
        // state.
        ThreadEx.removeCallbacks(onTick);
        OnLayerListeners.onTick(this);
        PLItemViewBase<?> oldView = currentView;
        if(currentView != null){
            currentView.setEventState(EventStateConstants.DEACTIVATE);
        }
        PLListState oldState = currentState;
        // currentState must change before getCurrentView so the view is looked up or created for
        // the new state.
        currentState = state;
        PLItemViewBase<?> newView = getCurrentView();
        currentView = newView;

        if(currentView != null) {
            currentView.state = currentState;
        }
        try {
            PLListStatics statics = getStatics();
            if(statics != null) {
                PLListSharedVoiceData sharedVoice = statics.sharedVoice;
                if (sharedVoice != null) {
                    sharedVoice.add(currentState);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Views are compared by identity; the same view means the new state has the same key as
        // the old.
        viewChanged = (oldView != newView);
        // All other views are deactivated before the new one is shown, including a preloaded one.
        for(PLItemViewBase view : getLegacyViews()){
            view.setEventState(EventStateConstants.DEACTIVATE);
        }
        boolean animateTransition = false;

        final PLListState currentStateSnapshot = state;

        // The same view is reused for a new state, so it is cycled through HIDE, UNLOAD and LOAD
        // to restart its content.
        if(newView != null && !viewChanged){
            newView.setEventState(EventStateConstants.HIDE);
            newView.setEventState(EventStateConstants.UNLOAD);
            newView.state = state;
            newView.reload();
            newView.setEventState(EventStateConstants.LOAD);
        }

        if(newView != null){
            newView.setEventState(EventStateConstants.SHOW);
        }
        // Only a switch between two different views can animate; the experimental transition
        // option "none" disables it, and any value other than "legacy" also requires a transition
        // defined between the old and new items.
        animateTransition = (oldView!=newView) && newView != null;

        if(StringUtils.equals(PLResponse.getInstance().getExperimentalOptions().get("transition"), "none")){
            animateTransition = false;
        }

        if(!StringUtils.equals(PLResponse.getInstance().getExperimentalOptions().get("transition"), "legacy")){
            animateTransition = animateTransition && (PLItemBase.getTransition(currentState.item,oldState != null?oldState.item:null) != null);
        }
        if(animateTransition){
            final PLItemViewBase<?> view = newView;
            final PLItemViewBase<?> lastView = oldView;
            if(PLItemViewWeb.getDefaultWebViewClass() == PLWebViewXWalk.class) {
                vwContents.setClipChildren(false);
            }
            // The new view is made visible at near-zero alpha so it can render its first frame
            // before the transition starts.
            view.setAlpha(0.01f);
            view.setVisibility(View.VISIBLE);
            view.setOnFirstRenderListener(new OnFirstRenderListener<PLItemViewBase<?>>() {
                @Override
                public void onFirstRender(PLItemViewBase<?> renderedView) {
                    // A later tick may have replaced the state while this view rendered; the
                    // callback then does nothing.
                    if(currentState != currentStateSnapshot){
                        return;
                    }
                    PLTransition transition = PLItemBase.getTransition(currentState.item,oldState != null?oldState.item:null);
                    if(transition == null){
                        transition = PLTransition.getDefault();
                    }
                    final int layerType = getTransitionLayerType();
                    // With no outgoing view there is nothing to animate, so the else branch shows
                    // the view directly.
                    if(transition != null && lastView != null){
                        // The container uses the chosen layer type only during the animation and
                        // goes back to LAYER_TYPE_NONE when it ends.
                        if(layerType != View.LAYER_TYPE_NONE) {
                            vwContents.setLayerType(layerType, null);
                        }
                        PLTransition.animate(transition, lastView, view, vwContents, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(currentState != currentStateSnapshot){
                                    return;
                                }
                                if(layerType != View.LAYER_TYPE_NONE) {
                                    vwContents.setLayerType(View.LAYER_TYPE_NONE, null);
                                }
                                // Seeks past time spent loading and animating, e.g. state started
                                // at 10:00:00.000 and the animation ended at 10:00:01.500 gives
                                // seek(1500).
                                view.seek((new Date()).getTime() - currentState.getStartTime());
                                SyncUI.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        // bringToFront is true only on this path so the incoming
                                        // view ends up above the outgoing one after the animation.
                                        onRendered(view, true);
                                        if (PLItemViewWeb.getDefaultWebViewClass() == PLWebViewXWalk.class) {
                                            vwContents.setClipChildren(true);
                                        }
                                    }
                                });
                                reloadTickTimer();
                            }
                        });
                    } else {
                        SyncUI.add(new Runnable() {
                            @Override
                            public void run() {
                                onRendered(view, false);
                            }
                        });
                        reloadTickTimer();
                    }
                }
            },100);
        } else {
            // Without animation the view is shown immediately, and the timer is rescheduled at
            // once.
            onRendered(newView, false);
            reloadTickTimer();
        }
        OnChangedListeners.onChanged(this);

    }

    public boolean isSplashView(){
        return object != null && object.isSplashContainer();
    }

    /**
     * Hides and deactivates every legacy view, activates and shows the new one at full alpha,
     * notifies listeners, then after RenderPreloadDelay runs gcAndPreloadNext.
     */
    private void onRendered(PLItemViewBase<?> view, boolean bringToFront){
        if(isSplashView()) {
            Log.d(TAG,"Splash view rendered " + (view != null));
        }
        for(PLItemViewBase legacyView : getLegacyViews()) {
            if(isSplashView()) {
                Log.d(TAG, "Splash view hide legacy view");
            }
            legacyView.setAlpha(0.01f);
            legacyView.setVisibility(View.INVISIBLE);
            legacyView.setEventState(EventStateConstants.DEACTIVATE);
            legacyView.setEventState(EventStateConstants.HIDE);
        }
        if(view != null) {
            if(isSplashView()) {
                Log.d(TAG, "Splash view activate");
            }
            view.setEventState(EventStateConstants.ACTIVATE);
            view.setAlpha(1.0f);
            view.setVisibility(View.VISIBLE);
            if(bringToFront) {
                view.bringToFront();
            }
        }
        OnLayerListeners.onRendered(this, view);
        ThreadEx.runOnUIThread(gcAndPreloadNext, ResourcesEx.getInteger(R.integer.RenderPreloadDelay));
    }

    private int getRenderPrepareDuration(PLItemBase item){
        // Website items whose link starts with the given path prefix get the long prepare
        // duration; all others get the normal one.
        if(item != null && item.type == PLItemTypeConstants.WEBSITE && StringUtils.startsWith(item.getLink(), "/acme_realty/vitec/")){
            return getResources().getInteger(R.integer.RenderPrepareLongDuration);
        }
        return getResources().getInteger(R.integer.RenderPrepareDuration);
    }

    @Override
    public boolean removeCallbacks(Runnable callback){
        ThreadEx.removeCallbacks(callback);
        return super.removeCallbacks(callback);
    }

    /**
     * Always cancels the pending tick. A new one is scheduled only while running and when the
     * state has an end, after max(0, end − NTP now), e.g. 4500 ms left schedules onTick in 4500 ms
     * and an end already past fires at once.
     */
    public void reloadTickTimer(){
        if(this.object == null){
            return;
        }
        removeCallbacks(onTick);
        if(!PLPlaybackState.isRunning(playbackState)){
            return;
        }
        if(currentState != null && currentState.hasEnd()){
            long diff = Math.max(0, DateUtils.diff(NTPDate.now(), currentState.endDate));
            try {
                Log.d(TAG, String.format(("Layer %d (%s) at state %d waiting for %d ms until %s"), this.object != null?this.object.id:0, this.object != null?this.object.name:"", currentState.counter, diff, DateUtils.toISOString(currentState.getEndDate())));
            }catch(Exception e){

            }

            // Only a layer that is active and on top asks the CPU governor for extra speed during
            // the wait.
            if(this.isActiveOnTop()) {
                CpuGovernorService.getInstance().speedUp((int)diff, 2000);
            }
            ThreadEx.runOnUIThread(onTick, diff);
        }
    }

    public int getBackgroundColor(){
        // A layer color of 0 falls back to the global layersBackgroundColor option, default 0.
        if(this.object.backgroundColor != 0){
            return this.object.backgroundColor;
        } else {
            return PLResponse.getInstance().getExperimentalOptions().getColor("layersBackgroundColor", 0);
        }
    }

    public void preloadNext(){
        preloadNext(false);
    }
    /**
     * Creates the view for the next state ahead of time. Nothing is preloaded for splash layers,
     * STEP or RUNNING_ONCE, a missing current or next state, or a next state already preloaded.
     * Errors are logged.
     */
    public void preloadNext(boolean ignoreDuration){
        if(this.isSplashView()){
            return;
        }
        try {
            if(!getResources().getBoolean(R.bool.FeaturePreloadNext)){
                return;
            }
            switch(playbackState){
                case STEP:
                case RUNNING_ONCE:
                    return;
            }

            if(currentState == null){
                return;
            }
            PLListState nextState = object.list.peekNextItem(currentState, getStatics());
            if(nextState == null){
                return;
            }
            boolean same = PLListState.same(this.preloadedState,nextState);
            if(same){
                return;
            }
            // A RenderPreloadMaxDuration of 0 disables postponement. Otherwise a next state
            // starting later than that limit is retried after the excess, e.g. limit 5000 and
            // start in 12000 ms retries in 7000 ms, about 5000 ms before start.
            if(ResourcesEx.getInteger(R.integer.RenderPreloadMaxDuration) != 0){
                if(nextState.hasStart()){
                    int preloadInterval = (int)(nextState.getStartTime() - ((new Date()).getTime()));
                    Log.d(TAG,String.format(Locale.ENGLISH, "Preload for %d ms", preloadInterval));
                    if(preloadInterval > ResourcesEx.getInteger(R.integer.RenderPreloadMaxDuration)){
                        int preloadDuration = preloadInterval - ResourcesEx.getInteger(R.integer.RenderPreloadMaxDuration);
                        Log.d(getClass().getName(),String.format(Locale.ENGLISH, "Preload postponed for %d ms", preloadDuration));
                        pendingPreloadedState = nextState;
                        ThreadEx.removeCallbacks(preloadNext);
                        ThreadEx.runOnUIThread(preloadNext, preloadDuration);
                        return;
                    }
                }
            }
            // The previous preload reference is cleared first, so an unsupported next state leaves
            // no preloaded state protected from collection.
            this.preloadedState = null;
            if(!PLListState.isEmpty(nextState) && isPreloadSupported(nextState)) {
                if(this.isActiveOnTop()) {
                    CpuGovernorService.getInstance().speedUp(TICK_INTERVAL);
                }
                this.preloadedState = nextState;
                getView(nextState);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order, so splash and worker layers, worker items, autoplaying or
     * non-preloadable websites and "notpreloadable" win over "preloadable". For example, a YOUTUBE
     * item marked "preloadable" returns true. Any exception counts as not preloadable.
     */
    private boolean isPreloadSupported(PLListState nextState){
        try {
            if (this.isSplashView()) {
                return false;
            }

            if (this.isBackgroundWorkerView()) {
                return false;
            }

            if (nextState == null) {
                return false;
            }

            if (nextState.item == null) {
                return false;
            }

            if (StringUtils.equals(nextState.item.getExperimentalOptions().get("worker"), "1")) {
                return false;
            }

            if (nextState.item.type == PLItemTypeConstants.WEBSITE) {
                if (PLWebView.isMediaAutoplay(nextState.item) || PLWebView.isMediaAutoplay(nextState.item.getLink()) || !PLWebView.isPreloadable(nextState.item.getLink())) {
                    return false;
                }
            }

            if(nextState.item.getExperimentalOptions().getBool("notpreloadable")){
                return false;
            }

            if(nextState.item.getExperimentalOptions().getBool("preloadable")){
                return true;
            }

            // These item types are never preloaded unless the item sets "preloadable".
            switch (nextState.item.type) {
                case HLS:
                case RTSP:
                case YOUTUBE:
                    return false;
                default:
                    return true;
            }
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public boolean isPaused(){
        // Pause state belongs to the enclosing PLViewView.
        final PLViewView parentView = (PLViewView) ViewEx.getParentOfClass(getParent(), PLViewView.class);
        return parentView.isPaused();
    }

    @Override
    public void onPause(){
        // getCurrentView may create the current view if it is not cached.
        PLItemViewBase<?> view = getCurrentView();
        if(view != null){
            view.onPause();
        }
    }

    @Override
    public void onResume(){
        PLItemViewBase<?> view = getCurrentView();
        if(view != null){
            view.onResume();
        }
    }

    /**
     * Serializable description of a layer's running state: id, name, publish date, current state
     * and an optional upcoming playlist.
     */
    public static class State {
        public static class Snapshot {
            public PLListState state;
            public PLListStatics statics;
            public PLList session;
            public PLLayer object;
            /**
             * Only the current state is serialized; a failure is logged and gives null.
             */
            public JSONObject toJSON(){
                try {
                    return state.toJSON();
                } catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }
            /**
             * A null count returns null. The SESSION model collects states filtered by a
             * predicate. Otherwise the count is options.count, or 5 when options are null or the
             * count is 0.
             */
            public List<PLListState> getPlaylist(PLPlayerPlaylist.Options options){
                if(options != null && options.count == null){
                    return null;
                }
                if(options != null && options.model == PLPlayerPlaylist.Model.SESSION){
                    return getPlaylist(new Predicate<Pair<PLListState, List<PLListState>>>() {
                        @Override
                        public boolean apply(Pair<PLListState, List<PLListState>> params) {
                            // params.first is rejected when params.second already holds more than
                            // 100 states, when it has no item or has the current item's key, when
                            // the session history contains the current item's key, or when
                            // params.second already contains its key.
                            return ListsEx.size(params.second) <= 100
                                && !(state != null && (params.first.item == null || StringUtils.equals(params.first.item.getKey(), state.item.getKey())))
                                && !(options.session != null && ListsEx.contains(options.session.history, item -> StringUtils.equals(item.item.getKey(), state.item.getKey())))
                                && !ListsEx.contains(params.second, item -> StringUtils.equals(item.item.getKey(), params.first.item.getKey()) || StringUtils.equals(item.item.getKey(), params.first.item.getKey()))
                            ;
                        }
                    });
                } else {

                    return getPlaylist(options != null && options.count != 0 ? options.count : 5);
                }
            }

            /**
             * The current state, if any, comes first, followed by the states peeked from the list.
             */
            public List<PLListState> getPlaylist(int count){
                List<PLListState> states = new ArrayList<>();
                if(state != null) {
                    states.add(state);
                }
                states.addAll(session.peekNextItems(count, state, statics));
                return states;
            }
            public List<PLListState> getPlaylist(Predicate<Pair<PLListState, List<PLListState>>> filter){
                List<PLListState> states = new ArrayList<>();
                if(state != null) {
                    states.add(state);
                }
                states.addAll(session.peekNextItems(filter,state, statics));
                return states;
            }
        }
        public State(){}
        /**
         * Missing or malformed fields are logged, leaving the fields read before the failure set
         * and the rest at defaults.
         */
        public State(JSONObjectEx json){
            try {
                id = json.getInt("id");
                name = json.getString("name");
                publishDate = DateEx.convertFromUTCString(json.getString("publishDate"));
                state = new PLListState(json.getJSONObject("state"));
            } catch(JSONException e){
                e.printStackTrace();
            }
        }
        public JSONObject toJSON(){
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("publishDate", DateEx.convertToUTCString(publishDate));
                json.put("state", state != null ? state.toJSON() : null);
                // The playlist key is written only when the playlist has entries.
                if(!CollectionsEx.isEmpty(playlist)){
                    JSONArray playlistJson = new JSONArray();
                    for(int i = 0; i < playlist.size(); i++) {
                        playlistJson.put(i,playlist.get(i).toJSON());
                    }
                    json.put("playlist",playlistJson);
                }
            } catch(JSONException e){
                e.printStackTrace();
            }
            return json;
        }
        public Date publishDate;
        public int id;
        public String name;
        public List<PLListState> playlist;
        public PLLayer object;
        public PLListState state;
    }

    public PLListStatics getStatics(){
        // One statics instance per layer view, created lazily and shared by every state, snapshot
        // and skip decision.
        if(statics == null){
            statics = new PLListStatics();
        }
        return statics;
    }

    public void endState(PLListState state){
        // Records the duration actually played, e.g. a state started at 10:00:00 and ended at
        // 10:00:07 records 7000.
        changeState(state, PLListStatics.Value.ofDuration(new Date().getTime() - state.getStartTime()));
    }
    private PLListStatics statics;
    /**
     * Records a duration, delay or skip for a state. A duration of 0 becomes a skip. A skip aimed
     * at the current state becomes its minimum duration. Then the statics are updated and the
     * current timer or preload adjusted.
     */
    public void changeState(final PLListState state, PLListStatics.Value value){
        if(value.skipped != null && value.skipped){
            Log.d(TAG, String.format("ChangeState : Skipping item at %s:%d %s (%d)", object.name, state.counter, value, currentState != null ? currentState.counter : 0));
        }
        if(value.duration != null && value.duration == 0){
            value.skipped = true;
            value.duration = null;
            Log.d(TAG, String.format("ChangeState : Skipping item at %s:%d %s", object.name, state.counter, value));
        }
        if(value.skipped != null && value.skipped){
            // The current item is never dropped by a skip while playing; it gets its minimum
            // duration instead.
            if(currentState != null && state.counter == currentState.counter){
                value.skipped = null;
                value.duration = PLItemBase.getMinimumDuration(getStatics().getMinimumDuration(state));
                Log.d(TAG,String.format("ChangeState : Suppressed skipping item at %s:%d %s", object.name,state.counter, value));


            }
        }
        getStatics().set(state, value);
        if(currentState != null){
            if(state.counter == currentState.counter){
                // After that suppression, this branch runs for the current state only when skipped
                // is false rather than null.
                if(value.skipped != null){

                    currentState.skip();
                    ThreadEx.runOnUIThread(this::reloadTickTimer);
                } else if(value.duration != null || value.delay != null){
                    // Copies the recorded duration and delay into the current state and
                    // invalidates its end so reloadTickTimer computes the new end.
                    if(getStatics().getDuration(state) != null){
                        currentState.duration = getStatics().getDuration(state).intValue();
                    }
                    if(getStatics().getDelay(state) != null){
                        currentState.delay = getStatics().getDelay(state);
                    }
                    currentState.invalidateEnd();
                    ThreadEx.runOnUIThread(this::reloadTickTimer);
                }
            } else if(state.counter > currentState.counter) {
                if(value.skipped != null){
                    // Skipping the state that is preloaded or waiting to be preloaded reruns
                    // preloadNext so another next state can be chosen.
                    if(PLListState.same(this.preloadedState, state) || PLListState.same(this.pendingPreloadedState, state)) {
                        ThreadEx.runOnUIThread(this::preloadNext);
                    }
                }
            }

        }
        OnLayerListeners.onStateChanged(this, state);
    }

    public void onOnline(boolean hasInternet){
        // Network changes go to every cached view, including hidden and preloaded ones.
        for(PLItemViewBase<?> view : views.values()){
            view.onOnline(hasInternet);
        }
    }

    public void onOffline(){
        for(PLItemViewBase<?> view : views.values()){
            view.onOffline();
        }
    }

    public void restartPlayback(Date delayUntil){
        restartPlayback(delayUntil, PLPlaybackState.RUNNING);
    }

    public void restartPlayback(){
        restartPlayback(new Date(), PLPlaybackState.RUNNING);
    }

    /**
     * Goes through STOPPED, which clears the current state, then RESTARTING; after the delay the
     * target state is set, and since the old state is RESTARTING this starts the player from
     * onStartup. A delayUntil in the past gives delay 0.
     */
    public void restartPlayback(Date delayUntil, PLPlaybackState nextState){
        setPlaybackState(PLPlaybackState.STOPPED);
        setPlaybackState(PLPlaybackState.RESTARTING);
        long delay = Math.max(0, delayUntil.getTime() - new Date().getTime());
        ThreadEx.runOnUIThread(() -> restartPlayer(nextState), delay);
    }

    private void restartPlayer(){
        restartPlayer(PLPlaybackState.RUNNING);
    }

    private void restartPlayer(PLPlaybackState nextState){
        setPlaybackState(nextState);
    }

    private Runnable restartPlayer = this::restartPlayer;

    /**
     * Held in a final field so removeCallbacks can cancel the same Runnable instance that
     * reloadTickTimer posted.
     */
    private final Runnable onTick = this::onTick;

    private final Runnable preloadNext = this::preloadNext;

    /**
     * gc() only posts the collection 100 ms ahead, so preloadNext runs first in practice.
     */
    private final Runnable gcAndPreloadNext = () -> {
        if(isSplashView()){
            return;
        }
        gc();
        preloadNext();
    };

    private final Runnable preloadNextAndGc = () -> {
        if(isSplashView()){
            return;
        }
        preloadNext();
        gc();
    };

    @Override
    public boolean isOpaque(){
        // Reports opaque only with a non-zero layer color, or before an object is set.
        return object == null || (object.backgroundColor != 0);
    }

    public void setRunningStart(NTPDate startDate){
        this.initialStartDate = startDate;
    }

    /**
     * Change the next item for this player.
     *
     * @param item The next item
     * @see PLListState#nextItem
     */
    public void setNextItem(PLItemBase item){
        // Requires a current state; ending it now makes reloadTickTimer schedule the tick with a
        // delay of 0.
        currentState.nextItem = item;
        currentState.endDate = NTPDate.now();
        reloadTickTimer();
    }

    /**
     * Returns a value indicating whether this {@link ObjectView} is active and on top.
     * @return true if the {@link ObjectView} is active and on top; false otherwise.
     */
    public boolean isActiveOnTop(){
        // Requires this layer's own event state to be ACTIVATE or SHOW and the enclosing
        // PLViewView to be active on top; any exception gives false.
        try{
            Log.d(TAG,"EventState = " + String.valueOf(this.getEventState()));
            if(this.getEventState() == EventStateConstants.ACTIVATE || this.getEventState() == EventStateConstants.SHOW){
                final PLViewView parentView = (PLViewView)ViewEx.getParentOfClass(getParent(), PLViewView.class);
                Log.d(TAG, "Parent view exists = " + String.valueOf(parentView != null));
                if(parentView != null){
                    if(parentView.isActiveOnTop()){
                        return true;
                    }
                }
            }
        } catch (Exception e){
        }
        return false;
    }

    /**
     * Invoked when this layer is deactivated.
     * The method propagates the event to all item views.
     */
    @Override
    public void onDeactivate() {
        // The layer's own handler runs before the event reaches the cached item views.
        super.onDeactivate();
        for (PLItemViewBase<?> view : CollectionsEx.filter(this.views.values())){
            view.onDeactivate();
        }
    }

    /**
     * Invoked when this layer is activated.
     * The method propagates the event to all item views.
     */
    @Override
    public void onActivate() {
        // The layer's own handler runs before the event reaches the cached item views.
        super.onActivate();
        for (PLItemViewBase<?> view : CollectionsEx.filter(this.views.values())){
            view.onActivate();
        }
    }

    @Override
    public boolean hasOverlappingRendering(){
        // Tells Android the layer can apply alpha without an offscreen buffer, which matters while
        // item views are faded during transitions.
        return false;
    }
}
