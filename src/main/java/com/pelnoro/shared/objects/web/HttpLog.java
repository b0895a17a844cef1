/*
 * Appends text entries to web.json in the storage logs folder as one JSON array, doing so only
 * when ENABLED is true.
 */
package com.pelnoro.shared.objects.web;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class HttpLog {

    private static final String TAG = HttpLog.class.getName();
    private static final boolean ENABLED = false;

    public static void add(HttpRequest request, HttpResponse response) {
    }

    public static void add(String entry) {

        if (ENABLED) {

            appendEntry(entry);
        }
    }

    // appends the entry to the JSON array stored in the log file
    private static void appendEntry(String entry) {

        String delim;

        File file = getFile();
        if (file.length() == 0) {
            delim = "[";
        } else {

            // Drops the closing bracket so the new entry goes inside the array: [a] plus b becomes
            // [a, then ,b] is appended, giving [a,b].
            FileEx.truncate(file, file.length() - 1);
            delim = ",";
        }

        entry = String.format(delim + "%s]", entry);
        // An entry too large for the available storage is dropped silently.
        if (PLStorage.isSizeAvailable(entry.length())) {
            FileEx.appendString(file, entry);
        }
    }

    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.LOGS, "web.json");
    }
}
