/*
 * Shows a web item as a series of image pages in one ImageViewEx and picks the page from elapsed
 * time. The pages are the targets PLImporterWebPager gives for the item, and they are fetched
 * again on every call. onTick divides playtime by a fixed 10-second slot to get the page, reloads
 * the image when the page changes, then calls reloadTickTimer. reloadTickTimer posts onTickTimer
 * ten seconds later while the view is active, playing and running and there is more than one page;
 * onTickTimer calls onTick again, which keeps the loop going. playNext and playPrev cancel both
 * callbacks and move currentPage by one, and a later onTick sets the page from the clock again.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.ImageViewEx;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.objects.PLItemWeb;
import com.pelnoro.media_unit.utils.importers.PLImporterWebPager;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.List;

public class PLItemViewPager extends PLItemViewBase<PLItemWeb>
{
    /**
     * Image view from the inflated layout that shows the current page; it is null until onInflate
     * runs, and reloadData and reloadImage check it.
     */
    protected ImageViewEx vwImage;

    ///////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////

    private final String TAG = "PLItemViewPager";
    /**
     * Page number taken from playtime and not wrapped to the page count; -1 means no page chosen
     * yet, so the first onTick always sees a change and loads an image. Readers take it modulo the
     * page count.
     */
    private int currentPage = -1;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public PLItemViewPager(Context context) {
        super(context);
    }

    public PLItemViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ///////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////

    @Override
    protected void onInflate(Context context)
    {
        setContentView(R.layout.itemview_image_base);

        this.vwImage = findViewById(R.id.vwImage);
        this.vwImage.setAntialias(false);
        // Only a non-null bitmap triggers onRender, so clearing the image does not report a
        // render.
        if (this.vwImage != null) {
            this.vwImage.placeHolderBitmap = false;
            this.vwImage.OnBitmapChangedListeners.add((view, bitmap) -> {
                if (bitmap != null) this.onRender();
            });
        }

        // Loads data once vwImage exists, because reloadData returns early while it is null.
        reloadData();
    }

    ///////////////////////////////////////////////
    // File
    ///////////////////////////////////////////////

    protected File getFile() {
        try {
            // The modulo wraps the page into range and Math.max turns the -1 start value into 0:
            // with 3 pages, page 4 gives index 1 and page -1 gives 0. With no pages the modulo
            // throws, and the catch turns that into null.
            int currentIndex = Math.max(0, this.currentPage % getCurrentCount());
            TargetFile target = getChildren().get(currentIndex);
            return (target.getFile());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    ///////////////////////////////////////////////
    // Rendering
    ///////////////////////////////////////////////

    protected void reloadTickTimer() {
        // Both callbacks are cancelled first so at most one tick is pending, even when a check
        // below returns early and ends the loop.
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.onTickTimer);

        if (!isActiveOnTop()) return;
        if (!isPlayingOnTop()) return;
        if (!PLPlaybackState.isRunning(this.playbackState)) return;

        Log.d(TAG, "Child count = " + getChildCount());
        // With one page or fewer nothing needs switching, so no tick is posted and the loop stops
        // here.
        if (this.object != null && getCurrentCount() > 1) {
            ThreadEx.runOnUIThread(this.onTickTimer, this.getDuration());
        }
    }

    ///////////////////////////////////////////////
    // ReloadData
    ///////////////////////////////////////////////

    @Override
    protected void reloadData() {
        if (isSplashView())
        {
            Log.d(TAG, "reloadData in splash!");
        }
        if (this.object == null) {
            ThreadEx.removeCallbacks(this.onTick);
            ThreadEx.removeCallbacks(this.onTickTimer);
            return;
        }
        if (this.vwImage == null) return;

        // Restarts paging from the shared state's start date; setting currentPage to -1 makes
        // reloadImage show index 0 and makes the next tick treat its page as a change.
        this.startDate = this.state.startDate;
        this.currentPage = -1;

        reloadImage();
        reloadCornerRadius();
    }

    ///////////////////////////////////////////////
    // OnTickTimer Event
    ///////////////////////////////////////////////

    private final Runnable onTickTimer = this::onTickTimer;
    private void onTickTimer() {
        // A timer that fires after playback stopped does nothing, and because only onTick reposts,
        // the loop ends.
        if (!PLPlaybackState.isRunning(this.playbackState)) return;
        this.onTick();
    }
    ///////////////////////////////////////////////
    // Children
    ///////////////////////////////////////////////

    private List<TargetFile> getChildren() {
        // Builds the list from the importer on every call, so the count and files follow the
        // current item with no caching.
        return ListsEx.of(PLImporterWebPager.getTargets(this.object));
    }

    ///////////////////////////////////////////////
    // Playback
    ///////////////////////////////////////////////

    private final Runnable onTick = this::onTick;

    private void onTick() {
        Log.d(TAG, "onTick");
        if (this.object == null) return;

        List<TargetFile> children = getChildren();
        if (ListsEx.isEmpty(children)) return;

        double time = this.getPlaytime();
        double duration = this.getPlaytimePerChild();
        // The page is the number of whole slots elapsed: 25,000 ms of playtime over 10,000 ms
        // slots gives page 2, and negative time clamps to 0. The value is wrapped only when it is
        // read.
        int page = (int) Math.max(0, ((time / duration)));

        if (page != this.currentPage) {
            this.currentPage = page;
            Log.d(TAG, "onTick, page = " + page);
            reloadImage();
        }

        // Reposting after each tick keeps the loop alive; reloadTickTimer decides whether it
        // continues.
        reloadTickTimer();
    }

    /**
     * Cancels pending callbacks and runs a tick now, so the page catches up with the clock and the
     * timer is scheduled again.
     */
    public void playResume()
    {
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.onTickTimer);
        this.onTick();
    }

    @Override
    public void playNext()
    {
        if (!canGoForward()) return;
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.onTickTimer);
        // Moves one page without changing the start date; the next onTick, from reload or
        // activation, sets the page from the clock again.
        this.currentPage++;
        this.reloadImage();
    }

    @Override
    public void playPrev()
    {
        if (!canGoBackward()) return;
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.onTickTimer);
        this.currentPage--;
        this.reloadImage();
    }

    private long getPlaytime() {
        try {
            long now = SystemClock.elapsedRealtime();
            // Uses this view's start date first and falls back to the state's NTP start date; the
            // result is milliseconds since that point, and any failure, such as a null date,
            // returns 0, which means page 0.
            long start = (this.startDate != null) ? this.startDate.getElapsedTime() : this.state.getStartNTPDate().getElapsedTime();
            long diff = (now - start);
            return (diff);
        }
        catch (Exception e) {
            return 0;
        }
    }

    ///////////////////////////////////////////////
    // View Events
    ///////////////////////////////////////////////

    @Override
    public void reload() {
        this.reloadImage();
        this.onTick();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        this.onTick();
    }

    @Override
    public void onDeactivate() {
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.onTickTimer);
        super.onDeactivate();
    }

    public int getCurrentIndex()
    {
        int count = this.getCurrentCount();
        // Wraps currentPage into the page count; while currentPage is still -1 the result is -1
        // because Java keeps the dividend's sign, and with no pages it is 0.
        return (count > 0) ? this.currentPage % count : 0;

    }

    public int getCurrentCount()
    {
        return ListsEx.size(getChildren());
    }

    public boolean canGoForward()
    {
        // True except on the last index; with 3 pages only index 2 blocks a forward step.
        return this.getCurrentIndex() != (this.getCurrentCount() - 1);
    }
    public boolean canGoBackward()
    {
        return this.getCurrentIndex() != (0);
    }

    protected void reloadImage() {
        File file = this.getFile();
        if (file == null) {
            if (this.vwImage != null) this.vwImage.setVisibility(GONE);
        } else {
            if (this.vwImage != null) {
                this.vwImage.setAsyncImage(file);
                this.vwImage.setVisibility(VISIBLE);
            }
        }
    }
    /**
     * Fixed 10,000 ms between timer ticks, the same as getPlaytimePerChild, so each tick lands
     * close to the next page boundary.
     */
    private int getDuration(){
        return 10000;
    }
    private int getPlaytimePerChild(){
        return 10000;
    }
}
