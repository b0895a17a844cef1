/*
 * Assembles one gzip-compressed text report of device diagnostics for go2, or turns to go3 when
 * nothing was written. go1 writes these sections in a fixed order: a JSON header, a JSON listing
 * of the DATA and FILES folders, and the latest application and system error text. It then adds
 * the log files sharing the newest log date and the newest stats file. The public kinds and
 * sources sets pick the log folders and must be set before go1 runs.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLLogSourceConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLLog.EntryKind;
import com.pelnoro.media_unit.utils.logs.PLSystemLog;
import com.pelnoro.media_unit.utils.web.WebCache;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLUploadLogJob extends PLUploadJob<PLUploadLogJob> {

    private static final String TAG=PLUploadLogJob.class.getName();

    // Log entry kinds
    public EnumSet<EntryKind> kinds = EnumSet.noneOf(EntryKind.class);
    /**
     * APPLICATION and SYSTEM add both a latest-errors section and log files. PLAY adds only files.
     */
    public EnumSet<PLLogSourceConstants> sources = EnumSet.noneOf(PLLogSourceConstants.class);

    /**
     * Limit on report characters. The first file that would pass it ends the file loop.
     */
    private final int MAX_LOG_SIZE = 20485760;
    /**
     * 1 MiB. A larger file contributes only its first 1,048,576 characters plus a truncation note.
     */
    private final int MAX_ITEM_SIZE = 1 * 1024 * 1024;

    PLUploadLogJob(String url) {
        super();
        this.url = url;
    }

    /**
     * Keeps only the newest stats file: the files are sorted by log date, reversed and cut to one
     * entry.
     */
    private List<File> getStatsFiles()  {
        List<File> fileList = new ArrayList<File>(PLStorage.getFiles(PLStorageFolderConstants.STATS));
        fileList = CollectionsEx.sorted(fileList, logDateComparator);
        fileList = CollectionsEx.reversed(fileList);
        fileList = ListsEx.subList(fileList, 0, 1);
        return fileList;
    }

    /**
     * Takes files from the folders chosen by sources and kinds, orders them newest first, and
     * keeps those sharing the newest file's log date.
     */
    private List<File> getLogFiles()  {
        List<File> fileList = new ArrayList<File>();
        if (sources.contains(PLLogSourceConstants.APPLICATION)) {
            fileList.addAll(PLStorage.getFiles(kinds.contains(EntryKind.ERROR) ? PLStorageFolderConstants.ERROR_LOGS
                    : PLStorageFolderConstants.LOGS));
        }
        if (sources.contains(PLLogSourceConstants.SYSTEM)) {
            fileList.addAll(PLStorage.getFiles(kinds.contains(EntryKind.ERROR) ? PLStorageFolderConstants.SYSTEM_ERROR_LOGS
                    : PLStorageFolderConstants.SYSTEM_LOGS));
        }
        if (sources.contains(PLLogSourceConstants.PLAY) && !kinds.contains(EntryKind.ERROR)) {
            // We only show PLAY logs when no errors are shown
            fileList.addAll(PLStorage.getFiles(PLStorageFolderConstants.PLAY_LOGS));
        }

        fileList = CollectionsEx.sorted(fileList, logDateComparator);
        fileList = CollectionsEx.reversed(fileList);
        // Example: three files with the newest date ahead of five older ones give a count of 3, so
        // those three are kept.
        fileList = ListsEx.subList(fileList, 0, getMinimumLogFiles(fileList));
        return fileList;
    }
    
    /**
     * Returns pretty-printed JSON with the PLCredentials ID under "mac" (null becomes empty), the
     * current UTC time and the report params. Returns null if JSON building throws.
     */
    private String getHeader() {
        try {
            JSONObject root = new JSONObject();
            root.put("mac", StringUtils.trimToEmpty(PLCredentials.getPelnoRoID()));
            root.put("date", DateEx.convertToUTCString(new Date()));
            JSONObject reportParams = new JSONObject(PLReportJob.getParams());
            // These two entries hold JSON text and must be strings. Re-parsing nests them as
            // objects, so toString(4) indents them instead of escaping them.
            if (reportParams.has("deviceInfo")) {
                reportParams.put("deviceInfo", new JSONObject((String)reportParams.get("deviceInfo")));
            }
            if (reportParams.has("installedVersions")) {
                reportParams.put("installedVersions", new JSONObject((String)reportParams.get("installedVersions")));
            }
            root.put("reportParams", reportParams);
            return root.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the regular, non-hidden files of DATA and FILES with size, UTC mtime and MD5. Adds web
     * cache memory info, or "-" when there is no WebCache instance. Returns null if JSON building
     * throws.
     */
    private String getFileSystem() {
        try {
            JSONObject ret = new JSONObject();
            JSONArray listFolders = new JSONArray();
            List<PLStorageFolderConstants> fieldsFolders = new ArrayList<PLStorageFolderConstants>();
            fieldsFolders.add(PLStorageFolderConstants.DATA);
            fieldsFolders.add(PLStorageFolderConstants.FILES);

            for (PLStorageFolderConstants folder: fieldsFolders) {
                JSONObject fieldFolder = new JSONObject();
                fieldFolder.put("name", folder.prettyName());

                JSONArray fieldFolderFiles = new JSONArray();
                for (File file: ListsEx.filter(PLStorage.getFiles(folder), new Predicate<File>() {
                    @Override
                    public boolean apply(File file) {
                        return file.isFile() && !file.isHidden();
                    }
                })) {
                    JSONObject fileObj = new JSONObject();
                    fileObj.put("name", file.getName());
                    fileObj.put("size", file.length());
                    fileObj.put("mtime", DateEx.convertToUTCString(file.lastModified()));
                    fileObj.put("md5", FileEx.getMD5(file));
                    // Content is embedded only for DATA files under 1024 bytes. "ping" is read as
                    // a long, every other file as text.
                    if (folder == PLStorageFolderConstants.DATA && file.length() < 1024) {
                        if ("ping".equals(file.getName())) {
                            fileObj.put("content", FileEx.readLong(file));
                        } else {
                            fileObj.put("content", FileEx.readString(file));
                        }
                    }
                    fieldFolderFiles.put(fileObj);
                }
                fieldFolder.put("files", fieldFolderFiles);
                listFolders.put(fieldFolder);
            }
            ret.put("folders", listFolders);

            if(WebCache.getInstance() != null) {
                ret.put("webCache", WebCache.getInstance().getMemInfo().toJSON());
            } else {
                ret.put("webCache", "-");
            }
            return ret.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts the files whose log date equals the first file's, and returns 0 when the list is
     * empty. Used as a sublist end, the count keeps the leading same-date run of a date-sorted
     * list.
     */
    private static int getMinimumLogFiles(List<File> sortedFiles) {
        if (ListsEx.isEmpty(sortedFiles)) {
            return 0;
        }
        final String firstDate = PLLog.getLogDate(sortedFiles.get(0));
        return ListsEx.size(ListsEx.filter(sortedFiles, file -> firstDate.equals(PLLog.getLogDate(file))));
    }

    @Override
    protected void go1() {

        // Deleted first so that a file left by an earlier run cannot pass the length check at the
        // end.
        file = PLStorage.getFile(PLStorageFolderConstants.TEMP, "upload_logs.tmp");
        
        FileEx.deleteFile(file);
        FileEx.mkdirs(file.getParentFile());
        
        StringBuilder check = new StringBuilder();

        check.append("--- HEADER FOLLOWS ---\n\n");
        check.append(getHeader());
        check.append("\n\n");

        check.append("--- FILE SYSTEM FOLLOWS ---\n\n");
        check.append(getFileSystem());
        check.append("\n\n");

        // A latest-errors section is written only for a selected source with non-empty text, so no
        // empty heading appears.
        if (sources.contains(PLLogSourceConstants.APPLICATION)) {
            String logHeader = PLLog.getInstance().getLatestErrorsAsText();
            if (!StringUtils.isEmpty(logHeader)) {
                check.append("--- APPLICATION LOG FOLLOWS ---\n\n");
                check.append(logHeader);
                check.append("\n\n");
            }
        }
        if (sources.contains(PLLogSourceConstants.SYSTEM)) {
            String systemLogHeader = PLSystemLog.getInstance().getLatestErrorsAsText();
            if (!StringUtils.isEmpty(systemLogHeader)) {
                check.append("--- SYSTEM LOGS FOLLOWS ---\n\n");
                check.append(systemLogHeader);
                check.append("\n\n");
            }
        }
        
        List<File> logFiles = getLogFiles();
        List<File> extraFiles =  getStatsFiles();

        List<File> allFiles = ListsEx.union(logFiles, extraFiles, new ArrayList<>());
        if (!CollectionsEx.isEmpty(allFiles)) {
            for (File logFile : allFiles) {
                String log = FileEx.readString(logFile);
                // Example: a 3,000,000-byte file is cut to 1,048,576 characters, and the note
                // below reports both sizes.
                if (logFile.length() > MAX_ITEM_SIZE) {
                    // byte length may exceed char length for multi-byte text
                    log = log.substring(0, Math.min(log.length(), MAX_ITEM_SIZE));
                }
                // Only the log text is counted, not the heading added next. Once the limit is
                // passed, all remaining files are skipped. Example: at 20,000,000 characters, a
                // 600,000-character log gives 20,600,000 > 20,485,760, so the loop stops.
                if (check.length() + log.length() > MAX_LOG_SIZE) {
                    check.append("Log truncated due to max size reached");
                    break;
                }
                check.append(String.format(Locale.ENGLISH, "--- FILE FOLLOWS (%s) ---\n\n",logFile.getName()));
                // Trimming drops the file's own edge whitespace, so sections are separated by the
                // blank line appended below.
                check.append(StringUtils.trim(log));
                if(logFile.length() > MAX_ITEM_SIZE) {
                    check.append(String.format(Locale.ENGLISH, "\nLog file truncated due to max size reached (showing %s of %s)",
                            FileEx.formatFileSize(log.length()), FileEx.formatFileSize(logFile.length())));
                }
                check.append("\n\n");
            }
        }

        // Closing the writer finishes the gzip stream. A write failure is only printed, and the
        // length check below then picks the next step.
        try (FileOutputStream os = new FileOutputStream(file);
             Writer ow = new OutputStreamWriter(new GZIPOutputStream(os), StandardCharsets.UTF_8)) {
            ow.write(check.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Found " + file.length() + " bytes of logs");
        // File.length() is 0 for a missing file, so a failed create leads to go3.
        if (file.length() > 0) {
            getExecutor().execute(this::go2);
        } else {
            getExecutor().execute(this::go3);
        }
    }

    /**
     * Compares the date strings PLLog extracts from file names. StringUtils.compare sorts null
     * first.
     */
    private static Comparator<File> logDateComparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            return StringUtils.compare(PLLog.getLogDate(o1.getName()), PLLog.getLogDate(o2.getName()));
        }
    };
}
