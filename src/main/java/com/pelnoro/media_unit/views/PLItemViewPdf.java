/*
 * Plays a PDF item one page at a time on the image view inherited from PLItemViewImage, and picks
 * each page from the time since this view's own start date. Each child of the item is one page.
 * Its file is the converted target from PLImporterPdf when that importer supports the item, and
 * the child's own file otherwise. onTick divides playtime by the first child's length in
 * milliseconds to get the page and reloads the image when the page changes. reloadTickTimer then
 * posts onTickTimer for the moment the current page ends. onActivate and onHide reset the clock
 * and the page, so each showing starts from the first page.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.objects.PLChild;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.importers.PLImporterPdf;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;

public class PLItemViewPdf extends PLItemViewImage
{
    ///////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////

    private final String TAG = "PLItemViewPdf";
    /**
     * -1 means no page chosen; onActivate, onHide and reloadData reset it so the next onTick sees
     * a change.
     */
    private int currentPage = -1;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public PLItemViewPdf(Context context) {
        super(context);
    }

    public PLItemViewPdf(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewPdf(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ///////////////////////////////////////////////
    // File
    ///////////////////////////////////////////////

    @Override
    protected File getFile() {
        try {
            // -1 wraps to index 0; a null object or an empty children list throws, and the catch
            // turns that into null.
            int currentIndex = Math.max(0, this.currentPage % this.object.children.size());
            PLChild child = this.object.children.get(currentIndex);
            File file;

            // Supported items use the page file PLImporterPdf made for this child; otherwise the
            // child's own file is used.
            if (PLImporterPdf.isItemSupported(this.object)) {
                file = PLImporterPdf.getTargetForChild(child).getFile();
                Log.d(TAG, "File = " + file.getAbsolutePath());
            } else {
                file = child.getFile();
            }
            return (file);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    ///////////////////////////////////////////////
    // Rendering
    ///////////////////////////////////////////////

    @Override
    public boolean isSplashView()
    {
        // Splash status comes from the parent view, and it is false when there is no parent.
        return parentView != null && parentView.isSplashView();
    }

    protected void reloadTickTimer() {
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.onTickTimer);

        if (!isActiveOnTop()) return;
        if (!isPlayingOnTop()) return;
        if (!PLPlaybackState.isRunning(this.playbackState)) return;

        // Uses the item's pages field, not the children list, to decide whether timing is needed.
        if (this.object != null && this.object.pages > 1) {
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
        // The white background is set even when vwImage is missing, since it depends only on the
        // item.
        setBackground(null);
        setBackgroundColor(Color.WHITE);
        if (this.vwImage == null) return;

        // Takes the start date from shared state; onActivate later replaces it with the current
        // time.
        this.startDate = this.state.startDate;
        this.currentPage = -1;

        super.reloadData();
        reloadCornerRadius();
    }

    ///////////////////////////////////////////////
    // OnTickTimer Event
    ///////////////////////////////////////////////

    private final Runnable onTickTimer = this::onTickTimer;
    private void onTickTimer() {
        if (!PLPlaybackState.isRunning(this.playbackState)) return;
        this.onTick();
    }

    ///////////////////////////////////////////////
    // Playback
    ///////////////////////////////////////////////

    private final Runnable onTick = this::onTick;

    private void onTick() {
        Log.d(TAG, "onTick");
        if (this.object == null) return;
        if (ListsEx.isEmpty(this.object.children)) return;

        double time = this.getPlaytime();
        double duration = this.getPlaytimePerChild();
        // The division is done in doubles, so a zero page length does not throw. Example: 5-second
        // pages and 12,300 ms of playtime give 2.46, which is page 2.
        int page = (int) Math.max(0, ((time / duration)));

        if (page != this.currentPage) {
            this.currentPage = page;
            Log.d(TAG, "onTick, page = " + page);
            this.reloadImage();
        }

        // Scheduling after every tick keeps the loop going; reloadTickTimer stops it when the view
        // is inactive, paused, not running or single-page.
        reloadTickTimer();
    }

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
            // With no start date, playtime is 0 and the page stays at 0; onHide depends on this.
            if(this.startDate != null){
                long start = this.startDate.getElapsedTime();
                long diff = (now - start);
                return (diff);
            }
        }catch (Exception ignore) {
        }
        return 0;
    }

    private int getPlaytimePerChild()
    {
        try {
            PLChild child = ListsEx.getFirst(this.object.children);
            if (child != null) {
                // Every page uses the first child's length in seconds, converted to milliseconds;
                // a missing child or an exception gives 0.
                int duration = (child.length * 1000);
                return duration;
            }
            else {
                return 0;
            }
        }
        catch (Exception e) {
            return 0;
        }
    }

    private int getDuration() {
        try {
            // Delay until the current page ends: length × (page + 1) − playtime. Example: 5,000 ms
            // pages, page 2 and playtime 12,300 give 15,000 − 12,300 = 2,700 ms. The last page
            // gets 1,000 ms more, so with 3 children it is 16,000 − 12,300 = 3,700. A negative
            // result clamps to 0, so a late tick fires at once.
            long duration = this.getPlaytimePerChild();
            duration = (duration * (this.currentPage + 1));
            if (this.currentPage == (ListsEx.size(this.object.children) - 1)) {
                duration = (duration + 1000);
            }
            duration = duration - getPlaytime();
            duration = (duration < 0) ? 0 : duration;
            return (int)duration;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    ///////////////////////////////////////////////
    // View Events
    ///////////////////////////////////////////////

    @Override
    public void reload() {
        super.reload();
        this.onTick();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Each activation restarts the clock now and resets the page to -1, so the immediate tick
        // shows page 0 and sets the first deadline.
        this.startDate = NTPDate.now();
        this.currentPage = -1;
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
        // -1 maps to 0 here; a null object or empty children also give 0 through the catch.
        if(this.currentPage != -1){
            try { return this.currentPage % this.object.children.size(); }
            catch (Exception ignore) { }
        }
        return 0;

    }

    public int getCurrentCount()
    {
        try { return this.object.children.size(); }
        catch (Exception ignore) { }
        return 0;
    }

    public boolean canGoForward()
    {
        // With no children, count − 1 is −1, so index 0 still allows a forward step.
        return this.getCurrentIndex() != (this.getCurrentCount() - 1);
    }
    public boolean canGoBackward()
    {
        return this.getCurrentIndex() != (0);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Clearing the start date makes playtime 0, so the following tick goes back to page 0 for
        // the next showing.
        this.startDate = null;
        this.currentPage = -1;
        this.onTick();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reports no overlap and full opacity, matching the solid white background reloadData
        // sets.
        return false;
    }

    @Override
    public boolean isOpaque() {
        return ((true));
    }

}
