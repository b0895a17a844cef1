/*
 * Makes one synchronous GET to the given URL to check that the host can be reached. It records the
 * attempt as a NETWORK entry in PLLog with the status and elapsed time, and it counts success as
 * any HTTP response at all.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;

import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.OkHttpClientEx;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class WebConnectJob extends Job<WebConnectJob> {
    private static final String TAG = WebConnectJob.class.getName();
    private final String url;

    public WebConnectJob(String url) {
        this.url = url;
    }

    @Override
    protected void go1() {
        // Stays 0 when no response arrives, and that 0 is both the logged status and the failure
        // signal.
        int responseCode = 0;
        try {
            Log.d(TAG, "Connecting to " + url);

            final PLLog.Entry entry = new PLLog.Entry(PLLog.EntryKind.NETWORK);

            Request request = new Request.Builder().url(url).build();
            Call call = OkHttpClientEx.getUnsafeOkHttpClient(HttpType.API).newCall(request);
            Response resp = null;

            //execute synchronously
            try {
                resp = call.execute();
            } catch (UnknownHostException | NoRouteToHostException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Elapsed time runs from the entry's creation date to now, so it includes building the
            // client as well as the request.
            entry.timings.states.add((int) DateUtils.diff(entry.date, NTPDate.now()));

            responseCode = (resp != null) ? resp.code() : 0;

            entry.size = 0L;
            entry.name = "connect";
            entry.requestURL = url;
            entry.status = responseCode;
            entry.timings.ended = new NTPDate();
            entry.message = entry.getMessage();
            PLLog.getInstance().add(entry);

            if (resp != null) {
                // Closing releases the connection, because the body is never read.
                resp.close();
            }

            Log.d(TAG, "Connecting to " + url + " with response code " + responseCode);

        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        // Any HTTP status counts as success, 404 and 500 included, because only reachability is
        // checked. This line and the next sit outside the try, so the job is settled even after an
        // exception.
        isSuccess = (responseCode != 0);
        onReadyPending();
    }
}
