package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single pending url and a remaining count, persisted to a data-folder file so they
 * survive a restart.
 */
public class PLSuspendedScreenshotQueue {
    protected static int count = 0;
    protected static String url;
    protected static boolean loaded = false;

    public static int getCount() {
        load();
        return count;
    }

    /**
     * Replaces any pending url and count rather than adding to them.
     */
    public static void enqueue(String url, int count) {
        set(url, count);
    }

    public static void set(String url, int count) {
        PLSuspendedScreenshotQueue.count = count;
        PLSuspendedScreenshotQueue.url = url;

        // Does not mark the queue loaded, so a later getCount or send still reads the file once.
        save();
    }

    public static JSONObjectEx get() {
        JSONObject item = new JSONObject();
        try {
            item.put("count", count);
            item.put("url", url);

            return new JSONObjectEx(item);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "suspendedscreenshots.json");
    }

    public static void save() {
        JSONObjectEx jsonObject = PLSuspendedScreenshotQueue.get();
        if (jsonObject != null) {
            String json = jsonObject.toString();
            // The write is asynchronous, so the file may lag behind memory briefly.
            FileEx.writeStringAsync(getFile(), json);
        } else {
            FileEx.deleteFile(getFile());
        }
    }

    public static void load() {
        if (loaded)
            return;

        try {
            JSONObjectEx item = JSONObjectEx.tryParse(getFile());
            // A missing or unparseable file leaves count at 0 and url null.
            if (item != null) {
                count = item.getInt("count");
                url = item.getString("url");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set even after a failed parse, so the file is never retried in this process.
        loaded = true;
    }

    public static void send() {
        load();

        if (count > 0) {
            count--;

            // Persisted before the upload starts, so a restart does not resend this one.
            save();

            new PLUploadScreenshotJob(url).go();
        }
    }

    /**
     * Starts the job immediately. Pair with release, which ignores null.
     */
    public static PLSuspendedScreenshotJob acquire(int count, int delay, int interval) {
        PLSuspendedScreenshotJob job = new PLSuspendedScreenshotJob(count, delay, interval);
        job.go();
        return job;
    }

    public static void release(PLSuspendedScreenshotJob job) {
        if (job != null) {
            job.cancel();
        }
    }
}
