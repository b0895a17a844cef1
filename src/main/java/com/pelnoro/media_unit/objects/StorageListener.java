/*
 * Checks free space in the FILES storage folder once a minute on the FileEx write executor, with
 * the first check scheduled without delay. It notifies two listener lists when available bytes
 * have moved by at least threshold since the last reported value. start and stop do nothing if
 * already started or stopped, because both check the timer field. A subclass can watch another
 * folder by overriding getPath.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class StorageListener implements OnStatListener
{
    /**
     * One minute between checks. Because the initial delay is 0, the first check is scheduled as
     * soon as start runs.
     */
    private static final int TIMEOUT_INTERVAL = 1 * 60 * 1000;
    private static final int TIMEOUT_INITIAL = 0 * 60 * 1000;

    /**
     * 1 MiB, compared against the last reported snapshot rather than the previous tick. For
     * example, if 500 MiB was reported, 499.5 MiB sends no event, while 499 MiB sends one and
     * becomes the new baseline.
     */
    public long threshold = 1024 * 1024;
    public SysUtils.DiskInfo diskInfo;
    /**
     * Both lists are fired together from onTick, this one first; the second list is created with
     * the flag true.
     */
    public OnChangedListeners<StorageListener> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<StorageListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    private ThreadEx.ScheduledRunnable timer;

    @Override
    public void start()
    {
        if (timer == null)
        {
            timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), TIMEOUT_INITIAL, TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS, StorageListener.class.getName());
        }
    }
    @Override
    public void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    protected File getPath()
    {
        return PLStorage.getFolder(PLStorageFolderConstants.FILES);
    }

    public void onTick()
    {
        File path = getPath();
        if (path == null)
        {
            return;
        }
        SysUtils.DiskInfo diskInfo = SysUtils.getDiskInfo(SysUtils.FileSizeUnit.BYTE, path);
        // The first tick always notifies, because there is no baseline yet.
        if (this.diskInfo == null || Math.abs(diskInfo.availableBytes - this.diskInfo.availableBytes) >= threshold)
        {
            // A clone is stored, so later changes to the object returned by getDiskInfo cannot
            // shift the baseline.
            this.diskInfo = SysUtils.DiskInfo.clone(diskInfo);
            OnChangedListeners.onChanged(this);
            OnChangedListenersOnUI.onChanged(this);
        }
    }
}
