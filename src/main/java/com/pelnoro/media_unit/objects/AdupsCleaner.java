/*
 * Copies two shell scripts from the app assets, cleanadups.sh and checkadups.sh, into the device's
 * static scripts folder and appends calls to them to setDisplayScale.sh. A marker file, clean.dat,
 * in the DATA storage folder records that the copy was done. isRequired combines that marker with
 * isSupported to tell callers whether clean still needs to run. getStatus reports what it reads
 * from a log file on the data partition.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class AdupsCleaner {

    /**
     * True only on supported units where the marker does not yet exist.
     */
    public static boolean isRequired() {
        return isSupported() && !isScheduled();
    }

    public static boolean isSupported() {
        // Supported only on API 19 (KitKat) and only for the PPMAX, PPMINI and PPHD unit types.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
                case PPMAX:
                case PPMINI:
                case PPHD:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    public static boolean isScheduled() {
        try {
            // Check clean status indicator (hide)
            return PLStorage.getFile(PLStorageFolderConstants.DATA, "clean.dat").exists();
        } catch (Exception e) {
            // Any failure to reach storage is treated as not scheduled.
            e.printStackTrace();
        }

        return false;
    }

    public static String getStatus() {
        try {
            // Returns N/A on unsupported units, Unknown for an empty log or any exception, and OK
            // when the log holds exactly "Clean check"; otherwise the text goes through
            // StringEx.trimPrefix with that prefix, is trimmed, and has all whitespace removed, so
            // " a b " becomes "ab".
            if (!isSupported()) return "N/A";

            // Check clean check status
            String check = FileEx.readString(new File("/data/pelnoro_clean.log"));
            check = StringUtils.trim(check);

            if (StringUtils.isEmpty(check)) return "Unknown";

            if ("Clean check".equals(check)) return "OK";

            check = StringEx.trimPrefix(check, "Clean check");
            check = StringUtils.trim(check);
            return check.replaceAll("\\s", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "Unknown";
    }


    /**
     * Returns true unless an exception is thrown. The copy runs only while the marker is absent;
     * the append step runs on every call but edits the file at most once.
     */
    public static boolean clean() {
        try {
            // Validate clean status indicator (hide)
            File cleanIndicator = PLStorage.getFile(PLStorageFolderConstants.DATA, "clean.dat");

            // if indicator is not created yet...
            if (!cleanIndicator.exists()) {

                // Create a static file as clean status indicator (hide)
                FileEx.createNewFile(cleanIndicator);

                // Get cleanadups script content
                String cleanScript = AssetsEx.getString("cleanadups.sh");

                // write file to static
                if (!StringUtils.isEmpty(cleanScript)) {
                    // Script content is written only when the asset is non-empty. The marker was
                    // created above, so a later call skips this copy even if a write here threw.
                    FileEx.writeString(new File("/data/pelnoro_scripts/static/cleanadups.sh"), cleanScript);
                }

                // Get checkadups script content
                String checkScript = AssetsEx.getString("checkadups.sh");

                // write file to static
                if (!StringUtils.isEmpty(checkScript)) {
                    FileEx.writeString(new File("/data/pelnoro_scripts/static/checkadups.sh"), checkScript);
                }
            }

            // Append cleanadups.sh and checkadups.sh to setDisplayScale.sh
            File setDisplayScriptFile = new File("/data/pelnoro_scripts/static/setDisplayScale.sh");

            if (setDisplayScriptFile.exists() && setDisplayScriptFile.canRead() && setDisplayScriptFile.canWrite()) {
                String scriptAsString = FileEx.readString(setDisplayScriptFile);

                // The check for cleanadups keeps repeated calls from appending the lines again; an
                // empty script file is left untouched.
                if (!StringUtils.isEmpty(scriptAsString) && !scriptAsString.contains("cleanadups")) {
                    // Both scripts are called by relative path, so they resolve against the
                    // directory the display script runs from.
                    scriptAsString += "\n./cleanadups.sh";
                    scriptAsString += "\n./checkadups.sh";
                    FileEx.writeString(setDisplayScriptFile, scriptAsString);
                }
            }

            // Any exception, including one from creating the marker, gives false without printing
            // a trace.
            return true;
        } catch (Exception e) {
        }

        return false;
    }

}
