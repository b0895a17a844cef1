/*
 * Merges the non-empty stats files whose name date is listed in dates, or all of them when dates
 * is null, into one gzip-compressed UTF-8 file under CACHE. go1 queues go3 when nothing matches or
 * the write throws, and queues go2 otherwise.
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

public class PLUploadStatsJob extends PLUploadJob {

    private final String TAG = PLUploadStatsJob.class.getSimpleName();

    /**
     * Null disables the date filter. An empty list excludes every file.
     */
    private final List<String> dates;

    public PLUploadStatsJob(String url, List<String> dates) {
        super();
        this.url = url;
        this.dates = dates;
    }
    public PLUploadStatsJob(String url) {
        this(url, null);
    }
    @Override
    protected void go1() {
        StringBuilder check = new StringBuilder();

        final List<File> filteredFiles = ListsEx.filter(PLStorage.getFiles(PLStorageFolderConstants.STATS), new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                final String fileDate =  StringEx.extractFirst(StringEx.extractLast(file.getName(), "_"), ".");
                final boolean contains = dates == null || dates.contains(fileDate);
                // Zero-length files are always excluded, so matches made up only of empty files
                // lead to go3.
                return contains && file.length() > 0;
            }
        });

        
        if (ListsEx.isEmpty(filteredFiles)) {
            getExecutor().execute(this::go3);
            return;
        }

        for (File file : filteredFiles) {
            // A newline is inserted only when the text so far does not already end in one. Each
            // file's lines stay separate without doubled breaks.
            if (check.length() > 0 && !StringUtils.endsWith(check, "\n")) {
                check.append("\n");
            }
            check.append(FileEx.readString(file));
        }

        // The timestamped name keeps this output apart from earlier runs in the same folder.
        file = PLStorage.getFile(PLStorageFolderConstants.CACHE,"/upload_stats_" + System.currentTimeMillis() + ".txt.gz");
        FileEx.mkdirs(file.getParentFile());
        
        try (FileOutputStream os = new FileOutputStream(file);
             Writer ow = new OutputStreamWriter(new GZIPOutputStream(os), StandardCharsets.UTF_8)) {
            ow.write(check.toString());
        } catch(Exception e) {
            // go1 returns at once, so go2 is not queued after a failed write.
            getExecutor().execute(this::go3);
            return;
        }
        getExecutor().execute(this::go2);
    }
}
