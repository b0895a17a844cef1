/*
 * Joins the non-empty tracking log files whose name date appears in dates, or every one when dates
 * is null, into a single gzip-compressed UTF-8 file in CACHE. go1 queues go3 if no file qualifies
 * or writing throws. Otherwise it queues go2 after the file is closed.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

public class PLUploadTrackingJob extends PLUploadJob {

    private final String TAG = PLUploadTrackingJob.class.getSimpleName();

    /**
     * Null accepts all dates. An empty list accepts none, which ends in go3.
     */
    private final List<String> dates;

    public PLUploadTrackingJob(String url, List<String> dates) {
        super();
        this.url = url;
        this.dates = dates;
    }
    public PLUploadTrackingJob(String url) {
        this(url, null);
    }
    @Override
    protected void go1() {
        StringBuilder check = new StringBuilder();

        final List<File> filteredFiles = ListsEx.filter(PLStorage.getFiles(PLStorageFolderConstants.TRACKING_LOG), new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                // The date token comes from the file name through StringEx and is matched by exact
                // string equality against dates.
                final String fileDate = StringEx.extractFirst(StringEx.extractLast(file.getName(), "_"), ".");
                final boolean contains = dates == null || dates.contains(fileDate);
                return contains && file.length() > 0;
            }
        });

        if (ListsEx.isEmpty(filteredFiles)) {
            getExecutor().execute(this::go3);
            return;
        }

        for (File file : filteredFiles) {
            // The separator is added only when the previous file did not end with a newline, so
            // records stay on their own lines.
            if (check.length() > 0 && !StringUtils.endsWith(check, "\n")) {
                check.append("\n");
            }
            check.append(FileEx.readString(file));
        }

        // The per-run millisecond timestamp gives each output a distinct name.
        file = PLStorage.getFile(PLStorageFolderConstants.CACHE,"/upload_tracking_" + System.currentTimeMillis() + ".txt.gz");
        FileEx.mkdirs(file.getParentFile());

        try (FileOutputStream os = new FileOutputStream(file);
             Writer ow = new OutputStreamWriter(new GZIPOutputStream(os), StandardCharsets.UTF_8)) {
            ow.write(check.toString());
        } catch(Exception e) {
            // The early return keeps go2 from being queued when the write failed.
            getExecutor().execute(this::go3);
            return;
        }
        getExecutor().execute(this::go2);
    }
}
