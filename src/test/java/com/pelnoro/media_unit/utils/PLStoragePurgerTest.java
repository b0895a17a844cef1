package com.pelnoro.media_unit.utils;

import android.os.Looper;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.PLClearStaleCacheJob;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.shared.objects.OnReadyListener;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Storage upkeep: the cache purge (PLStoragePurger) and the stale-cache step of the startup (PLClearStaleCacheJob). */
@RunWith(RobolectricTestRunner.class)
public class PLStoragePurgerTest {

    private static File file(PLStorageFolderConstants folder, String name, long ageMs) throws Exception {
        File file = PLStorage.getFile(folder, name);
        FileUtils.writeStringToFile(file, "x", StandardCharsets.UTF_8);
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMs));
        return file;
    }

    @After
    public void tearDown() {
        PLSyncJob.clear();
        PLConfig.invalidate();
    }

    @Test
    public void purgeCacheRemovesUnusedAndOldFilesKeepsProtectedOnes() throws Exception {
        long twoHours = 2 * 3600 * 1000L;
        PLSyncJob.clear();
        File sync = PLSyncJob.getFile();
        FileUtils.writeStringToFile(sync, "{\"status\":0,\"data\":{}}", StandardCharsets.UTF_8);
        File media = file(PLStorageFolderConstants.FILES, "media_17.mp4", 0);
        File font = file(PLStorageFolderConstants.FILES, "font_Roboto.ttf", twoHours);
        File cert = file(PLStorageFolderConstants.FILES, "webcert_a_1.crt", twoHours);
        File oldLog = file(PLStorageFolderConstants.LOGS, "2001-01-01.log", 0);
        File todayLog = file(PLStorageFolderConstants.LOGS, new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + ".log", 0);
        File oldTemp = file(PLStorageFolderConstants.TEMP, "old.bin", twoHours);
        File newTemp = file(PLStorageFolderConstants.TEMP, "new.bin", 60 * 1000L);

        PLStoragePurger.purgeCache();

        assertFalse("file the data does not use", media.exists());
        assertTrue("sync data is in use", sync.exists());
        assertTrue(font.exists());
        assertTrue(cert.exists());
        assertFalse("log older than 7 days", oldLog.exists());
        assertTrue(todayLog.exists());
        assertFalse("temp file older than 1 h", oldTemp.exists());
        assertTrue(newTemp.exists());
    }

    @Test
    public void clearStaleCacheJobOnNewDataRevisionClearsFilesButKeepsFonts() throws Exception {
        // an older data revision makes the job clear the whole cache, static data (fonts) excepted
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "dataRevision"), "0", StandardCharsets.UTF_8);
        File media = file(PLStorageFolderConstants.FILES, "media_17.mp4", 0);
        File font = file(PLStorageFolderConstants.FILES, "font_Roboto.ttf", 0);
        FileUtils.writeStringToFile(PLSyncJob.getLocalFile(), "{\"status\":0}", StandardCharsets.UTF_8);

        new PLClearStaleCacheJob().go();
        // the local sync file is the last thing the cache clear deletes
        for (int i = 0; i < 400 && PLSyncJob.getLocalFile().exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse("cache never cleared", PLSyncJob.getLocalFile().exists());

        assertFalse(media.exists());
        assertTrue("fonts are kept", font.exists());
    }

    @Test
    public void clearStaleCacheJob() throws Exception {
        // data and cache revisions are current, so the job does not escalate to a full cache clear
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "dataRevision"),
                String.valueOf(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.DataRevision)), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "dataCacheRevision"),
                String.valueOf(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.DataCacheRevision)), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLConfig.getFile(), "pelnoro_consts_SYNC_URL=https://sync.signage.example\n", StandardCharsets.UTF_8);
        File oldWebCache = file(PLStorageFolderConstants.DATA, "webcache-5.json", 0);
        File metaError = file(PLStorageFolderConstants.DATA, "metaErrorRevision", 0);
        File rebootOffline = file(PLStorageFolderConstants.DATA, "reboot-offline.dat", 0);
        File id = file(PLStorageFolderConstants.DATA, "id.dat", 0);
        FileUtils.writeStringToFile(PLSyncJob.getLocalFile(), "{\"status\":0,", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLSyncJob.getFile(), "{\"status\":0}", StandardCharsets.UTF_8);
        File temp = file(PLStorageFolderConstants.TEMP, "part.bin", 0);
        File cache = file(PLStorageFolderConstants.CACHE, "thumb.png", 0);

        final CountDownLatch ready = new CountDownLatch(1);
        PLClearStaleCacheJob job = new PLClearStaleCacheJob();
        job.OnBusyListeners.add(new OnReadyListener<PLClearStaleCacheJob>() {
            @Override
            public void onReady(PLClearStaleCacheJob obj) {
                ready.countDown();
            }
        });
        job.go();
        for (int i = 0; i < 400 && ready.getCount() > 0; i++) {
            ready.await(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("job never ready", ready.getCount() == 0);

        assertFalse("config of the retired server", PLConfig.getFile().exists());
        assertFalse(oldWebCache.exists());
        assertFalse(metaError.exists());
        assertFalse(rebootOffline.exists());
        assertTrue(id.exists());
        assertFalse("broken sync json", PLSyncJob.getLocalFile().exists());
        assertTrue("valid sync json", PLSyncJob.getFile().exists());
        assertFalse(temp.exists());
        assertFalse(cache.exists());
        assertTrue(PLStorage.getFile(PLStorageFolderConstants.DATA, ".nomedia").exists());
    }
}
