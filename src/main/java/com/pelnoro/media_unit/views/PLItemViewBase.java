/*
 * Provides the shared base for every playlist item view: it picks and builds the concrete view
 * class for an item, runs the activate, show, hide and deactivate lifecycle, and reports each step
 * to the screen's listeners. Each lifecycle step drives side work. Activation may count toward a
 * system reload, unmute, start a background player broadcast and queue screenshots. Deactivation
 * undoes that work in reverse. Splash playback, first-render notification and touch-driven delay
 * changes are tracked in per-view fields. Background players come from one static pool shared by
 * all item views and are addressed by numbered broadcast actions.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.enums.PLIntentActionConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnFirstRenderListener;
import com.pelnoro.media_unit.layouts.RoundedCornerLayout;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLListStatics;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSplashPlayer;
import com.pelnoro.media_unit.objects.PLSuspendedScreenshotJob;
import com.pelnoro.media_unit.objects.PLSuspendedScreenshotQueue;
import com.pelnoro.media_unit.objects.PhilipsSystemCommand;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.EmptyBitmaps;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.importers.PLImporterQuicknotePreview;
import com.pelnoro.media_unit.utils.importers.PLImporterWebOfflineMetadata;
import com.pelnoro.media_unit.utils.importers.PLImporterWebPagerMetadata;
import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.TimeComponents;
import com.pelnoro.shared.objects.ViewEx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * All items in the playlist are derived from this class.
 */
public abstract class PLItemViewBase<T extends PLItemBase> extends ObjectView<T> {
    private final String TAG = PLItemViewBase.class.getSimpleName();

    public PLPlaybackState playbackState;
    /** The state of this item. */
    public PLListState state;
    public NTPDate startDate; //ntp server timing

    /**
     * Enclosing layer that receives delay changes from touch handling; onDestroy clears it, so a
     * touch after destroy changes nothing.
     */
    public PLLayerView parentView;
    public boolean isBackground = false;

    /**
     * Screenshot job taken in onActivate and cancelled in onDeactivate; onActivate releases any
     * earlier job before taking a new one, so each view holds at most one.
     */
    public PLSuspendedScreenshotJob suspendedscreenshotter;

    /**
     * Static counters keyed by item object, shared by every view of that item; neither map is
     * reset in this class, so once a count reaches its threshold every later pass triggers the
     * reload again.
     */
    private static final Map<PLItemBase, Integer> _reloadOnEnter = new HashMap<>();
    private static final Map<PLItemBase, Integer> _reloadOnExit = new HashMap<>();

    /** Tells wether this item has rendered any frames whatsoever. */
    public boolean isRendered = false;
    /** Tells wether this item is activated from a parent item. */
    public boolean isChild = false;
    /** the seek value for this item. */
    public long seek;

    /**
     * Stays at its previous value, 0 by default, unless the rounded-corners feature flag is on
     * when setCornerRadius runs.
     */
    protected int cornerRadius = 0;

    /**
     * Both are looked up by id in setContentView and stay null until then; onShow and onHide
     * change vwContents visibility.
     */
    protected ViewGroup vwContents;
    protected ViewGroup vwContentsContainer;

    /**
     * Lets only one delay update be queued at a time: set on ACTION_DOWN and cleared when the
     * background task finishes.
     */
    private boolean isMotionEventPending = false;

    private final Runnable onMotionEventPending = this::onMotionEventPending;

    /**
     * Fires at most once: onFirstRender nulls it after calling it, and onDestroy drops it.
     */
    private OnFirstRenderListener<PLItemViewBase<?>> onFirstRenderListener;

    /**
     * One pool for all item views, so instance ids and the limits of 5 and 10 apply across the
     * whole playlist.
     */
    private static ChildProcessPool childProcessPool = new ChildProcessPool();
    private ChildProcess childProcess;

    /**
     * Splash taken in onShow and released in onDeactivate; while it is held, willShowSplash
     * returns false, so a second splash is not taken.
     */
    private PLOverlayState splash;
    /**
     * Non-null while this view is on the screen-level splash, which makes onMeasure use the full
     * display size.
     */
    private PlayerJsSplashState splashState;
    private EventState eventState;

    public PLItemViewBase(Context context) {
        super(context);
    }

    public PLItemViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return The item object behind of the ObjectView.
     */
    @Override
    public T getObject() {
        return super.getObject();
    }

    /**
     * Sends the time since the state started as a delay. delta = (now + duration) - (start +
     * duration) = now - start, so with start 10000, duration 5000 and now 13500 the delay is 3500
     * ms. Runs only for states that have an end and while parentView is set.
     */
    private void onMotionEventPending() {
        if (parentView != null && state != null && state.hasEnd()) {
            Date now = new Date();
            Date base = new Date(state.getStartTime() + state.duration);
            long delayNow = now.getTime() + state.duration;
            Date delay = new Date(delayNow);

            int delta = (int) (delay.getTime() - base.getTime());

            Log.d(TAG, "Delay set to " + delta);
            parentView.changeState(state, PLListStatics.Value.ofDelay(delta));
        }

        // Cleared even when no update was sent, so the next ACTION_DOWN can queue another task.
        this.isMotionEventPending = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only the first finger down of a gesture counts; moves and ups are ignored, and the event
        // is still passed to super, so children keep receiving touches.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isMotionEventPending) {
                this.isMotionEventPending = true;
                ThreadEx.runOnBackgroundThread(this.onMotionEventPending);
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Listens for when this gets its first frame rendered.
     * 视图渲染监听
     */
    public void setOnFirstRenderListener(OnFirstRenderListener<PLItemViewBase<?>> listener, int timeout) {
        onFirstRenderListener = listener;
        // An already rendered view calls the listener at once; otherwise it fires on the first
        // render or after the timeout, whichever comes first.
        if (isRendered) onFirstRender(false);
        else ThreadEx.runOnUIThread(onFirstRenderListenerTimeout, timeout);
    }

    /**
     * Marks this item as rendered.
     * 渲染方法
     */
    protected void onRender() {
        // Always marks the view rendered, so a listener set later fires at once through
        // setOnFirstRenderListener.
        isRendered = true;

        if (onFirstRenderListener != null) {
            onFirstRender();
        }
    }

    /**
     * Timed fallback for the first-render listener; it does nothing if the listener has already
     * fired and been cleared.
     */
    private final Runnable onFirstRenderListenerTimeout = new Runnable() {
        @Override
        public void run() {
            if (onFirstRenderListener != null) {
                onFirstRender(true);
            }
        }
    };

    /**
     * Marks this item as rendered.
     * 渲染方法
     */
    protected void onFirstRender(boolean isTimeout) {
        // isTimeout does not change what happens here: both the timeout and a real render mark the
        // view rendered and notify the listener the same way.
        isRendered = true;

        if (this.onFirstRenderListener == null) {
            return;
        }

        SyncThreadEx.runNow(() -> {
            // Checked again inside the task because the render and the timeout can both queue a
            // call; only the first one finds the listener and clears it.
            if (this.onFirstRenderListener != null) {
                this.onFirstRenderListener.onFirstRender(this);
                this.onFirstRenderListener = null;
            }
        });
    }

    /**
     * Marks this item as rendered.
     * 渲染方法
     */
    protected void onFirstRender() {
        onFirstRender(false);
    }

    public void setCornerRadius(int radius) {
        // Rounded corners come from a resource flag; with the flag off the stored radius is kept
        // and that value is still pushed to the layouts below.
        if (getResources().getBoolean(R.bool.FeatureRoundedCorners)) {
            this.cornerRadius = radius;
        }

        // Applies to the layouts found in setContentView, so a radius set before setContentView is
        // only stored and not shown.
        if (this.vwContentsContainer != null && this.vwContentsContainer instanceof RoundedCornerLayout) {
            ((RoundedCornerLayout) this.vwContentsContainer).setCornerRadius(this.cornerRadius);
        }

        if (this.vwContents != null && this.vwContents instanceof RoundedCornerLayout) {
            ((RoundedCornerLayout) this.vwContents).setCornerRadius(this.cornerRadius);
        }
    }

    /**
     * Maps an item type to its view class. For the web-like types the checks run in order pager,
     * offline, remote and then plain web, and the first supported one wins. Types not listed
     * return null.
     */
    public static Class<? extends PLItemViewBase<?>> getClassForObject(PLItemBase o) {
        switch (o.type) {
            case WEBSITE:
            case QUICKNOTE:
            case BOOKING_ROOM:
            case BOOKING_VISITS:
            case QUICKSTAT:
            case DELIVERYFLOW:
                if (PLImporterWebPagerMetadata.isItemSupported(o)) {
                    return PLItemViewPager.class;
                } else if (PLImporterWebOfflineMetadata.isItemSupported(o)) {
                    return PLItemViewWebOffline.class;
                } else if (PLImporterWebRemote.isItemSupported(o)) {
                    return PLItemViewWebRemote.class;
                }
                return PLItemViewWeb.class;
            case PDF:
            case OFFICE:
                return PLItemViewPdf.class;
            case HTML:
                if (PLItemViewHtmlCrop.isSupported(o)) {
                    return PLItemViewHtmlCrop.class;
                }

                return PLItemViewHtml.class;
            case IMAGE:
                return PLItemViewImage.class;
            case RTSP:
                return PLItemViewMovieRtsp.class;
            case MOVIE:
                return PLItemViewMovie.class;
            case HLS:
                return PLItemViewMovieHls.class;
            case SOUND:
                return PLItemViewSound.class;
            case YOUTUBE:
                return PLItemViewYoutube.class;
            case IPPAPP:
                if (PLImporterQuicknotePreview.isAvailable(o)) {
                    return PLItemViewQuickNotePreview.class;
                }

                return PLItemViewQuickNote.class;
            default:
                break;
        }

        return null;
    }

    /**
     * Builds the view by reflection. If the chosen class declares a static getSubclass method that
     * returns a class, that class is built instead. The class needs a public constructor taking a
     * Context. Any failure, including a null class, prints the error and returns null.
     */
    public static PLItemViewBase createFromObject(ViewGroup parent, PLItemBase o) {
        try {
            Class<? extends PLItemViewBase<?>> cls = getClassForObject(o);
            Class<?> actualClass = cls;

            if (cls != null) {
                Method getSubclass = ClassEx.getDeclaredMethod(cls, "getSubclass");
                if (getSubclass != null) {
                    // invoke(null) works only for a static method; an instance method throws and
                    // ends in the catch below.
                    Class<?> externalClass = (Class<?>) getSubclass.invoke(null);

                    if (externalClass != null) {
                        actualClass = externalClass;
                    }
                }

                Constructor<?> ctor = actualClass.getConstructor(Context.class);
                PLItemViewBase view = (PLItemViewBase) ctor.newInstance(parent.getContext());
                // The item's output width and height become the layout size, which onMeasure also
                // applies.
                parent.addView(view, o.outWidth, o.outHeight);

                return view;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public void bringToSplash() {
        // Removing first keeps at most one splash entry per view on the screen.
        removeFromSplash();

        this.splashState = PLScreenView.getInstance().addSplash(this);
    }

    public void removeFromSplash() {
        if (splashState != null) {
            PLScreenView.getInstance().removeSplash(splashState);
            splashState = null;
        }
    }

    public void playNext() {
    }

    public void playPrev() {
    }

    /** Play from the given timestamp.
     * @param timestamp Seek to this value.
     */
    public void seek(long timestamp) {

    }

    /**
     * Resets the content to its original state.
     */
    public void reset() {

    }

    public abstract void reload();

    /** 重新加载视图数据，根据自己的业务逻辑实现 */
    @Override
    protected abstract void reloadData();

    /** 加载角部 */
    protected void reloadCornerRadius() {}

    /**
     * Besides inflating, measures every child, including hidden ones, and caches the two content
     * containers used for corners and visibility.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        setMeasureAllChildren(true);

        vwContents = (ViewGroup) findViewById(R.id.vwContents);
        vwContentsContainer = (ViewGroup) findViewById(R.id.vwContentsContainer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A view on the splash fills the whole default display. Otherwise it takes the item's
        // output size. Without an item it keeps the size super measured.
        if (this.splashState != null) {
            SizeEx size = DisplayEx.getDefaultDisplaySize();
            setMeasuredDimension(size.w, size.h);
        }
        else if (object != null) {
            setMeasuredDimension(this.object.outWidth, this.object.outHeight);
        }
        else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /** Deactivate this <class>PLListState<class>.
     * @see PLListState
     */
    @Override
    public void onDeactivate() {
        // Counts exits of this item. The threshold comes from the item's experimental options, and
        // once the count reaches it a system reload is requested.
        if (this.object.getExperimentalOptions().has("reloadOnExit")) {
            int threshold = this.object.getExperimentalOptions().getInt("reloadOnExit");

            _reloadOnExit.put(this.object, NumberUtils.parseInt(_reloadOnExit.get(this.object)) + 1);
            if (NumberUtils.parseInt(_reloadOnExit.get(this.object)) >= threshold) {
                PLSystemAPI.reload("reloadOnEnter");
            }
        }

        // Teardown runs in order: the background player is hidden, returned to the pool, the
        // splash is released, the screenshot job is cancelled, and then listeners are told.
        if (childProcess != null) {
            this.childProcess.hide();
        }

        releaseChild();

        if (this.splash != null) {
            PLSplashPlayer.release(this.splash);
            this.splash = null;
        }

        if (suspendedscreenshotter != null) {
            suspendedscreenshotter.cancel();
            suspendedscreenshotter = null;
        }

        // Listener errors are caught so that a failing listener does not break the playlist
        // transition; the same pattern appears in the other lifecycle steps.
        try {
            PLScreenView.getInstance().OnScreenListeners.onItemEventStateChanged(this, getEventState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a splash would play and the item shows only a splash, so its own contents stay
     * hidden.
     */
    public boolean willNotShow() {
        return willShowSplash() && this.object.splashOnly;
    }

    /**
     * For splash items, the item must still be in the current response and its enclosing view must
     * be active on top. No splash may be held already. The device uptime must have passed
     * splashDelay ms; a delay of 60000 blocks it during the first minute after boot. The time of
     * day must be in the item's range, if one is set. Last, the splash player must have a splash
     * ready.
     */
    protected boolean willShowSplash() {
        if (this.object.splash) {
            boolean isVisible = true;

            PLViewView parent = (PLViewView) ViewEx.getParentOfClass(getParent(), PLViewView.class);
            if (!PLResponse.getInstance().getAllItems().contains(this.object)) {
                return isVisible = false;
            }

            if (parent == null || !parent.isActiveOnTop()) {
                isVisible = false;
            }
            else if (this.splash != null) {
                isVisible = false;
            }
            else if (this.object.splashDelay > 0 && SystemClock.elapsedRealtime() < this.object.splashDelay) {
                isVisible = false;
            }
            else if (this.object.splashTimeRange != null && !this.object.splashTimeRange.contains(TimeComponents.now())) {
                isVisible = false;
            }
            else if (!PLSplashPlayer.peek(this.object, "")) {
                isVisible = false;
            }

            return isVisible;
        }

        return false;
    }

    /**
     * Activate this <class>PLListState<class>.
     */
    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate");
        // Counts entries of this item against the reloadOnEnter threshold, the same way
        // onDeactivate counts exits.
        if (this.object.getExperimentalOptions().has("reloadOnEnter")) {
            int threshold = this.object.getExperimentalOptions().getInt("reloadOnEnter");

            _reloadOnEnter.put(this.object, NumberUtils.parseInt(_reloadOnEnter.get(this.object)) + 1);
            if (NumberUtils.parseInt(_reloadOnEnter.get(this.object)) >= threshold) {
                PLSystemAPI.reload("reloadOnEnter");
            }
        }

        try {
            // Unmutes only when muting is supported, the item plays sound and the response's
            // experimental options set "unmute"; errors are printed and activation goes on.
            if (PhilipsSystemCommand.isMuteSupported()) {
                if (this.getObject().sound) {
                    if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("unmute")) {
                        PhilipsSystemCommand.setMute(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setEnabled(true);

        // Only a top-level item that uses a child gets a background player: it is started, then
        // shown.
        if (isChildParent()) {
            reloadChild();

            if (childProcess != null) {
                childProcess.show();
            }
        }

        try {
            // Screenshots are queued only while the view is active on top. The count defaults to
            // 1, and the delay and interval come from the item's experimental options.
            if (((PLItemBase) this.object).isSuspendedScreenshot()) {
                if (isActiveOnTop()) {
                    PLSuspendedScreenshotQueue.release(this.suspendedscreenshotter);
                    this.suspendedscreenshotter = PLSuspendedScreenshotQueue.acquire(
                            ((PLItemBase) this.object).getExperimentalOptions().getInt("screenshotCount", 1),
                            ((PLItemBase) this.object).getExperimentalOptions().getInt("screenshotDelay"),
                            ((PLItemBase) this.object).getExperimentalOptions().getInt("screenshotInterval"));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            PLScreenView.getInstance().OnScreenListeners.onItemEventStateChanged(this, getEventState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onShow Rendering of the plylist state which has become visible.
     * 渲染显示
     */

    @Override
    public void onShow() {
        Log.d(TAG, "onShow");
        try {
            // For splash items a splash is taken when allowed. If one is held and the item shows
            // only a splash, the contents are made INVISIBLE, which keeps their layout space. In
            // every other case the contents are VISIBLE.
            if (this.object.splash) {
                if (willShowSplash()) {
                    this.splash = PLSplashPlayer.acquire(this.object, this.state.item.getKey());
                }
                if (this.splash != null && this.object.splashOnly) {
                    vwContents.setVisibility(View.INVISIBLE);
                } else {
                    vwContents.setVisibility(View.VISIBLE);
                }
            } else {
                vwContents.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            PLScreenView.getInstance().OnScreenListeners.onItemEventStateChanged(this, getEventState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onHide Cleanup rendering of the plylist state which has become hidden.
     * 渲染隐藏
     */
    @Override
    public void onHide() {
        removeFromSplash();

        // Resets visibility that onShow may have hidden, so the next show starts from a visible
        // state.
        vwContents.setVisibility(View.VISIBLE);

        try {
            PLScreenView.getInstance().OnScreenListeners.onItemEventStateChanged(this, getEventState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        this.onFirstRenderListener = null;
        parentView = null;
    }

    /**
     * Should cleanup resources
     * 资源销毁
     */
    @Override
    public void onUnload() {
    }

    /**
     * Runs when this loads.
     * 加载资源，还没有渲染
     */
    public void onLoad() {
    }

    public void onOnline(boolean initial) {
    }

    public void onOffline() {
    }

    public void onReload() {
    }

    /**
     * Child views never own a background player, which keeps a child from starting another child.
     */
    protected boolean isChildParent() {
        if (this.isChild) {
            return false;
        }

        return PLItemBase.isChildUsed(getObject());
    }

    /**
     * Takes a pool instance on first use and keeps it until releaseChild; the pool may return null
     * when all 10 instances are in use.
     */
    protected ChildProcess getChildProcess() {
        if (childProcess == null) {
            childProcess = childProcessPool.acquire(this);
        }

        return this.childProcess;
    }

    protected void releaseChild() {
        if (childProcess != null) {
            childProcessPool.release(childProcess);
            childProcess = null;
        }
    }

    /**
     * Returns true only when a broadcast was attempted. It returns false for child views, items
     * without a child, or an empty pool.
     */
    protected boolean reloadChild() {
        if (this.isChild) {
            return false;
        }

        if (!PLItemBase.isChildUsed(getObject())) {
            return false;
        }

        if (getChildProcess() == null) {
            return false;
        }

        getChildProcess().start();

        return true;
    }

    /**
     * Stands for one numbered background player that is driven only by broadcasts. The id is added
     * to each action name, so instance 3 is addressed as "<action>_3".
     */
    public static class ChildProcess {
        private static final String TAG = ChildProcess.class.getSimpleName();

        private static final int TIMEOUT = 5000;

        public Context context;
        public PLListState state;
        public PLItemBase object;
        public int id;
        public boolean isVisible = false;

        /**
         * Three listed unit types cannot run background players; hideAll does nothing on them.
         */
        public static boolean isSupported() {
            switch (UnitTypeConstants.getUnitType()) {
                case PHILIPS_4050D:
                    return false;
                case PHILIPS_5055P:
                    return false;
                case PHILIPS_3050Q:
                    return false;
                default:
                    return true;
            }
        }

        public ChildProcess(Context context, PLListState state, int id) {
            this.object = this.state != null ? this.state.item : null;
            this.context = context;
            this.state = state;
            this.id = id;
        }

        /**
         * Called by the pool on every acquire, so a reused instance starts hidden and points at
         * the new state's item.
         */
        public void reset(PLListState state) {
            this.state = state;
            this.isVisible = false;
            this.object = this.state != null ? this.state.item : null;
        }

        public void restart() {
            start();
        }

        public boolean isObstructed() {
            return !isFocused();
        }

        /**
         * Any error, such as no current activity or one of another class, counts as not focused,
         * and this blocks start and show.
         */
        public boolean isFocused() {
            try {
                return ((ActivityMain) ApplicationEx.getCurrentActivity()).isFocused();
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Does nothing without focus. It sends the load broadcast with the item extras and then
         * re-sends show if the instance was marked visible.
         */
        public void start() {
            if (!isFocused()) {
                return;
            }

            Intent intent = new Intent();
            intent = getIntent(intent, this.object);
            intent.setAction(String.format(Locale.ENGLISH, "%s_%d", PLIntentActionConstants.LOAD_BACKGROUND_PLAYER, this.id));

            startActivityNow(intent);

            if (this.isVisible) {
                show();
            }
        }

        /**
         * Extras carry position, size, sound flag and the item JSON, all taken from the process's
         * own item. A timeout is added only for items with a positive duration: a 30000 ms item
         * sends 35000.
         */
        public Intent getIntent(Intent intent, PLItemBase object) {
            intent.putExtra("x", this.object.outX);
            intent.putExtra("y", this.object.outY);
            intent.putExtra("width", this.object.outWidth);
            intent.putExtra("height", this.object.outHeight);
            intent.putExtra("sound", this.object.sound);
            intent.putExtra("item", this.object.json.toString());

            if (this.object.getDuration() > 0) {
                intent.putExtra("timeout", this.object.getDuration() + TIMEOUT);
            }

            return intent;
        }

        private void startActivityNow(Intent intent) {
            ContextEx.getInstance().sendBroadcast(intent);
        }

        /**
         * Marks the instance visible before sending, so a later start shows it again.
         */
        public void show() {
            if (!isFocused()) {
                return;
            }

            Log.d(TAG, "About to show child process");

            this.isVisible = true;

            Intent intent = new Intent();
            intent.setAction(String.format(Locale.ENGLISH, "%s_%d", PLIntentActionConstants.SHOW_BACKGROUND_PLAYER, id));
            intent = getIntent(intent, this.object);

            ContextEx.getInstance().sendBroadcast(intent);
        }

        /**
         * Uses the Context stored when the instance was built, while start and show send through
         * the shared context instance.
         */
        public void hide() {
            this.isVisible = true;

            Intent intent = new Intent();
            intent.setAction(String.format(Locale.ENGLISH, "%s_%d", PLIntentActionConstants.HIDE_BACKGROUND_PLAYER, id));

            context.sendBroadcast(intent);
        }

        public static void hideAll(Context context) {
            if (!isSupported()) {
                return;
            }

            Intent intent = new Intent();
            intent.setAction(PLIntentActionConstants.HIDE_BACKGROUND_PLAYERS);

            context.sendBroadcast(intent);
        }
    }

    /**
     * Hands out at most 10 instances with ids 1 to 10 in creation order. Queued released instances
     * are reused only once more than 5 exist; until then new ones are created.
     */
    public static class ChildProcessPool {
        private static final String TAG = ChildProcessPool.class.getSimpleName();

        private static final String PROCESS_PREFIX = "oopplayer";
        private static final int MIN = 5;
        private static final int MAX = 10;

        private static final int TIMEOUT = 5000;

        private boolean isStarted = false;
        private Queue<ChildProcess> queue = new LinkedList<>();

        private List<ChildProcess> instances = new LinkedList<>();

        /**
         * With 4 instances a fifth is created even if released ones are queued. With 6 the queue
         * is polled first. With 10 and an empty queue null is returned.
         */
        public ChildProcess acquire(Context context, PLListState state) {
            ChildProcess process = null;

            if (instances.size() > MIN) {
                process = queue.poll();
            }

            if (process == null) {
                if (instances.size() < MAX) {
                    // The id equals the position in instances plus one, which getInstanceId and
                    // get rely on.
                    process = new ChildProcess(context, state, instances.size() + 1);
                    instances.add(process);

                    Log.d(TAG, String.format("Creating new instance %d", getInstanceId(process)));
                }
                else {
                    Log.d(TAG, "Could not create new instance");
                }
            }
            else {
                Log.d(TAG, String.format("Reused instance %d", getInstanceId(process)));
            }

            if (process != null) {
                process.reset(state);
            }

            return process;
        }

        public ChildProcess acquire(PLItemViewBase view) {
            return acquire(view.getContext(), view.state);
        }

        /**
         * An instance returns to the queue only 5000 ms later, on the UI thread, so acquires in
         * that window cannot reuse it.
         */
        public void release(ChildProcess instance) {
            killProcess(instance);

            // The instance becomes reusable only after the timeout has passed
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    queue.add(instance);
                }
            }, TIMEOUT);
        }

        /**
         * Returns 0 for an instance not created by this pool, because indexOf gives -1.
         */
        public int getInstanceId(ChildProcess instance) {
            return instances.indexOf(instance) + 1;
        }

        /**
         * Takes the 1-based id; 0 or a value above the instance count throws
         * IndexOutOfBoundsException.
         */
        public ChildProcess get(int id) {
            return instances.get(id-1);
        }

        public void killProcess(ChildProcess instance) {
            String.format(Locale.ENGLISH, "com.pelnoro.media_unit:%s%d", PROCESS_PREFIX, getInstanceId(instance));
        }
    }

    public boolean isPaused() {
        // Asks the nearest enclosing layer view whether it is paused.
        return ((PLLayerView)ViewEx.getParentOfClass(getParent(), PLLayerView.class)).isPaused();
    }

    public Bitmap getBitmap() {
        return EmptyBitmaps.PLACEHOLDER;
    }

    public boolean isRendered() {
        return isRendered;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return true;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * True only when the nearest enclosing layer view is itself a splash view; with no such
     * ancestor, false.
     */
    public boolean isSplashView() {
        final PLLayerView parent = (PLLayerView) ViewEx.getParentOfClass(getParent(), PLLayerView.class);

        if (parent == null) {
            return false;
        }

        if (parent.isSplashView()) {
            return true;
        }

        return false;
    }

    /**
     * Any error from the display power service counts as inactive.
     */
    public boolean isDpms() {
        try {
            return PLDpmsService.getInstance().isActive();
        }
        catch (Exception ex) {
        }

        return false;
    }

    /**
     * Checks only this item's event state, while isActiveOnTop also requires the enclosing view to
     * be active on top.
     */
    public boolean isPlayingOnTop() {
        if (getEventState() == EventStateConstants.ACTIVATE || getEventState() == EventStateConstants.SHOW)
            return true;

        return false;
    }

    /**
     * Errors while walking up the parent views count as not active.
     */
    public boolean isActiveOnTop() {
        try {
            if (getEventState() == EventStateConstants.ACTIVATE || getEventState() == EventStateConstants.SHOW) {
                final PLViewView parent = (PLViewView) ViewEx.getParentOfClass(getParent(), PLViewView.class);

                if (parent != null && parent.isActiveOnTop()) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean isPendingReloadOnOnlineEvent() {
        return false;
    }

    public static boolean isReloadNoop() {
        return false;
    }
}
