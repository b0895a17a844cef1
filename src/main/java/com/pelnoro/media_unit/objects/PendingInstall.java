/*
 * Finds APK files in the pending-apps folder whose version is newer than the installed package and
 * sends the INSTALL_APPS broadcast with their paths. install lists candidates after a 60 s delay,
 * lists them again 60 s later, and acts on the result of ListsEx.getBitAnd over the two lists,
 * purging when that result is empty. A counter file allows at most five requests, and updating.dat
 * marks a requested install for 30 s. Every entry point first checks isSupported.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PendingInstall {
    private static final int INSTALL_TIMEOUT = 60000;

    public static void install(final Context context) {
        if (!isSupported()) {
            return;
        }
        // The nested delays run the first listing 60 s after the call and the second listing 60 s
        // after that, both on background threads.
        ThreadEx.runOnBackgroundThread(() -> {
            final List<File> pendingApps = getPendingApps(context);
            ThreadEx.runOnBackgroundThread(() -> {
                final List<File> currentApps = getPendingApps(context);
                List<File> installFiles = ListsEx.getBitAnd(pendingApps, currentApps);
                if(!ListsEx.isEmpty(installFiles)) {
                    updatePendingApps(context, installFiles);
                } else {
                    purge();
                }
            }, INSTALL_TIMEOUT);
        }, INSTALL_TIMEOUT);
    }

    /**
     * Passes 3600000 ms to the app purge, then clears the APK cache.
     */
    public static void purge() {
        PLStoragePurger.purgeApps(3600000);
        PLStoragePurger.purgeApkCache();
    }

    private static void updatePendingApps(Context context, List<File> installFiles) {
        if(!isSupported()) {
            return;
        }
        if(ListsEx.isEmpty(installFiles)) {
            return;
        }
        // The counter is stored in the data folder, so it persists across restarts. A stored 5
        // becomes 6, which exceeds the limit, so instead of broadcasting the method schedules the
        // counter file's deletion 900000 ms (15 minutes) later.
        File counterFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "pending_apps_counter");
        int attemptCount = FileEx.readInt(counterFile);
        attemptCount++;
        if(attemptCount > 5) {
            // 5 failures. just reset.
            ThreadEx.runOnUIThread(() -> FileEx.deleteFile(counterFile), 900000L);
            return;
        }
        FileEx.writeInt(counterFile, attemptCount);
        setUpdating(true);

        final ArrayList<String> paths = new ArrayList<>(ListsEx.transform(installFiles, File::getAbsolutePath));
        Log.d("PendingInstall", String.format("Requesting installing of %s", StringUtils.join(paths, ",")));

        Intent intent = new Intent(PLSystemIntentConstants.INSTALL_APPS.getCode());

        intent.putStringArrayListExtra("paths", paths);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that are in
        // the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.getApplicationContext().sendBroadcast(intent);

        ThreadEx.runOnBackgroundThread(() -> setUpdating(false), INSTALL_TIMEOUT / 2); // clear the updating state once the install can be assumed done
    }

    public static List<File> getPendingApps(Context context) {
        if(!isSupported()) {
            return new ArrayList<>();
        }

        List<File> files = getPendingFiles();

        files = ListsEx.filter(files, new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                // Files whose base name starts with a dot are left out before the package check.
                return !StringUtils.startsWith(FileEx.getBaseName(file), ".");
            }
        });
        return getPendingApps(context, files);
    }

    public static File getPendingFolder() {
        return PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS);
    }

    public static List<File> getPendingFiles() {
        return FileEx.listFiles(getPendingFolder());
    }

    /**
     * Keeps a file only when its archive parses and the installed package has a lower versionCode:
     * archive 120 over installed 115 is kept, while 115 over 115 is dropped. For a package that
     * isn't installed, getPackageInfo throws NameNotFoundException, which the inner catch
     * swallows, so such files yield false. The plain return true is reached only if getPackageInfo
     * returns null.
     */
    public static List<File> getPendingApps(Context context, List<File> files) {
        if(!isSupported()) {
            return new ArrayList<>();
        }
        return ListsEx.filter(files, file -> {
            try {
                PackageManager packageManager = context.getApplicationContext().getPackageManager();
                if (packageManager != null) {
                    try {
                        PackageInfo sourcePackageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (sourcePackageInfo != null) {
                            PackageInfo destPackageInfo = packageManager.getPackageInfo(sourcePackageInfo.packageName, 0);
                            if (destPackageInfo != null) {
                                // we are installed. return true if we're newer
                                return sourcePackageInfo.versionCode > destPackageInfo.versionCode;
                            }
                            return true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // we need to catch this exception with silence
                    }
                }
            } catch (Exception error){
                error.printStackTrace();
            }
            return false;
        });
    }

    /**
     * The marker file updating.dat holds "1" while an install is requested and is deleted
     * otherwise. When isSupported is false, every call deletes it.
     */
    private static void setUpdating(boolean value) {
        if(!isSupported()) {
            value = false;
        }
        File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "updating.dat");
        if(value) {
            FileEx.writeString(file, "1");
        } else {
            FileEx.deleteFile(file);
        }
    }

    /**
     * Returns false, so install, updatePendingApps and both getPendingApps overloads return at
     * once, and setUpdating only deletes the marker file.
     */
    public static boolean isSupported() {
        return false;
    }
}
