/*
 * Times one HTTP GET of a URL whose expected body size is known, and records whether the full size
 * arrived, the elapsed time and the throughput in a Result. A caller builds the job with size, URL
 * and timeout, runs it, and reads the public result field after onReadyPending. Results collects
 * several runs and serializes them as a JSON array in list order.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;

import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLDownloadBenchmarkJob extends Job<PLDownloadBenchmarkJob> {
    private final long size;
    private final long timeout;
    private final String url;
    public PLDownloadBenchmarkJob.Result result;

    public static class Result {
        public long size;
        public long speed;
        public boolean success;
        public long duration;

        public Result(boolean success, long size, long duration, long speed) {
            this.size = size;
            this.speed = speed;
            this.success = success;
            this.duration = duration;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", this.success);
                if (this.success) {
                    obj.put("size", this.size);
                    obj.put("speed", this.speed);
                    obj.put("duration", this.duration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    public static class Results extends ArrayList<PLDownloadBenchmarkJob.Result> {
        public JSONArray toJson() {
            JSONArray obj = new JSONArray();
            for (PLDownloadBenchmarkJob.Result result : this) {
                obj.put(result.toJson());
            }
            return obj;
        }
    }

    public PLDownloadBenchmarkJob(long size, String url, long timeout) {
        this.timeout = timeout;
        this.size = size;
        this.url = url;
    }

    @Override
    protected void go1() {
        long start = SystemClock.elapsedRealtime();
        HttpRequest request = new HttpRequest();
        request.url = this.url;
        // Zero or a negative value keeps the request's own default timeout; a positive value is
        // cast to int.
        if (this.timeout > 0) {
            request.timeout = (int) this.timeout;
        }
        byte[] data = HttpResponse.getBodyData(request.get());
        long elapsed = SystemClock.elapsedRealtime() - start;
        // A null body counts as zero bytes, which fails the size check unless the expected size is
        // zero.
        long total = data != null ? (long) data.length : 0;
        // Speed is bytes per second with elapsed floored at 1 ms so it never divides by zero; e.g.
        // 2,000,000 bytes in 4000 ms gives 500,000.
        this.result = new PLDownloadBenchmarkJob.Result(total == this.size, this.size, elapsed, (1000 * total) / Math.max(elapsed, 1));
        onReadyPending();
    }
}
