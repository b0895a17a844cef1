/*
 * Measures local storage speed in one job run: go1 first times creating many tiny files, then
 * times writing and reading back one 10,485,760-byte buffer, and stores the figures in a Result.
 * The same Result goes to the instance and to a static field shared by every instance, so
 * getLastKnownResults reflects the latest finished run of any job; onReadyPending then signals
 * completion.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PLDiskBenchmarkJob extends Job<PLDiskBenchmarkJob> {
    private static final String BENCHMARKS_URL = "/api/unit/1.0/getBenchmarks.JSON.php";
    /**
     * Overwritten by each finished run, including a failed one whose success flag is false.
     */
    private static Result lastKnownResults;
    private Result results;

    public static class Result {
        public long createSpeed;
        public long writeSpeed;
        public boolean success;
        public long readSpeed;

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", this.success);
                // Speeds are written only for a successful run, so a failed result serializes as
                // just the success flag.
                if (this.success) {
                    obj.put("create", this.createSpeed);
                    obj.put("write", this.writeSpeed);
                    obj.put("read", this.readSpeed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    public static Result getLastKnownResults() {
        return lastKnownResults;
    }

    public Result getResults() {
        return this.results;
    }

    /**
     * Returns files created per second, counting only the creation loop.
     */
    private long getCreateSpeed() {
        int count = 1000;
        long start = SystemClock.elapsedRealtime();
        for (int i = 0; i < count; i++) {
            FileEx.writeInt(PLStorage.getFile(PLStorageFolderConstants.DATA, "bench-" + i), 1);
        }
        // Example: 1000 files in 500 ms gives 1000 / 500 * 1000 = 2000. If no time elapsed, the
        // float division gives infinity and the int cast clamps it to Integer.MAX_VALUE.
        long speed = (long) ((int) (((float) count) / ((float) (SystemClock.elapsedRealtime() - start)) * 1000.0f));
        // Deletion runs after the timestamp is taken, so its cost is not part of the speed.
        for (int i = 0; i < count; i++) {
            FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "bench-" + i));
        }
        return speed;
    }

    @Override
    protected void go1() {
        PLDiskBenchmarkJob.Result result = new PLDiskBenchmarkJob.Result();
        try {
            result.createSpeed = getCreateSpeed();
            byte[] data = new byte[10485760];
            long start = SystemClock.elapsedRealtime();
            File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "bench-0");
            FileEx.writeBytesDirect(file, data);
            // Bytes per second, e.g. 10,485,760 bytes written in 200 ms gives 52,428,800.
            result.writeSpeed = (long) (((int) (10485760f / ((float) (SystemClock.elapsedRealtime() - start)) * 1000.0f)));
            long readStart = SystemClock.elapsedRealtime();
            FileEx.readBytes(file, data);
            result.readSpeed = (long) (((int) (10485760f * 1000.0f / ((float) (SystemClock.elapsedRealtime() - readStart)))));
            result.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.results = result;
        lastKnownResults = result;
        onReadyPending();
    }
}
