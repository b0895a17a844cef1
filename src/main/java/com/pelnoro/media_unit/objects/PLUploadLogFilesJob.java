/*
 * Uploads the unit's log and stats files for a chosen set of dates to one URL, as plain text. go1
 * gathers files from seven storage folders and keeps those whose log date is in the requested
 * list. go2 then sends them one POST at a time, taking the next file only after the previous
 * request finishes, until the queue is empty and the job reports ready.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PLUploadLogFilesJob extends Job {

    private static final String TAG = PLUploadLogFilesJob.class.getName();

    /**
     * Filled by go1 and consumed from the front by go2. Only one go2 is queued at a time, because
     * the next one is queued only from the finished request.
     */
    private List<File> queue;

    private List<String> dates;

    private String url;

    PLUploadLogFilesJob(String url, List<String> dates) {
        this.url = url;
        this.dates = dates;
    }


    private List<File> getFiles() {
        List<File> files = new ArrayList<>();
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.LOGS));
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.PLAY_LOGS));
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.NET_LOGS));
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.ERROR_LOGS));
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.SYSTEM_ERROR_LOGS));
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.SYSTEM_LOGS));
        files.addAll(PLStorage.getFiles(PLStorageFolderConstants.STATS));

        // A file is kept only when PLLog.getLogDate returns a string equal to one in dates, so the
        // requested dates must use that same form.
        return ListsEx.filter(files, x -> ListsEx.contains(dates, PLLog.getLogDate(x)));
    }


    @Override
    protected void go1() {
        queue = getFiles();

        getExecutor().execute(this::go2);
    }

    // uploads the queued files one after another
    protected void go2() {
        if (ListsEx.isEmpty(queue)) {

            onReadyPending();
            return;
        }

        File file = queue.get(0);

        // The file is removed before sending, so a failed request is not retried. The callback
        // queues go2 on any outcome, so one failure does not stop the remaining uploads.
        queue.remove(0);

        Log.d(TAG, String.format(Locale.ENGLISH, "Uploading %s to %s", file.getName(), url));
        HttpRequest request = new HttpRequest();

        request.OnBusyListeners.add(new OnReadyListener<HttpRequest>() {
            @Override
            public void onReady(HttpRequest httpRequest) {
                getExecutor().execute(PLUploadLogFilesJob.this::go2);
            }
        });

        Map<String, String> formatParams = new HashMap<>();
        // Every file is sent with format=text/plain in the URL query, whichever folder it came
        // from.
        formatParams.put("format", "text/plain");

        request.method = HttpMethodConstants.POST;
        request.url = URI.createURL(url, formatParams);
        request.postParams.put("file", file);
        request.name = "file upload";

        request.go();
    }
}
