/*
 * Runs the top-level update job. It decides whether the unit can update at all, and in go4 chooses
 * between a firmware install and the app-install path, and it provides the static helpers used
 * when a legacy player is reinstalled. go4 installs only when the update is valid and pending. A
 * firmware package is handed to OTAUpdater, whose ready callback queues go6; otherwise go5 is
 * queued, and an update that is not valid or not pending goes straight to go6. The legacy helpers
 * work on the legacy storage directory: downgradePurge empties it except pending_apps,
 * copyDowngradeFiles brings back a fixed set of settings and identity files, and migrateConfig
 * moves the proxy settings file in the other direction.
 */
package com.pelnoro.media_unit.objects;

import android.os.RecoverySystem;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLUpdateAppPackageType;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.EnvironmentEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

public class PLUpdateJob extends PLUpdateAppsViaSystemProviderJob {
    private static final String TAG = PLUpdateJob.class.getSimpleName();

    public PLUpdateJob() {
        wifiLocks = true;
        wakeLocks = true;
            wakeLockTimeout = 60000;
    }


    /**
     * True when the vendor path, the system API or manual updating is available. Manual updating
     * is false whenever either of the first two holds, so it only adds units that have neither.
     */
    public static boolean isAnyUpdatingAvailable() {
        return UnitTypeConstants.isIadea() || PLSystemAPI.isAvailable() || isManualUpdatingAvailable();
    }
    /**
     * Manual updating is left for units with no system API and no vendor path, not running the
     * store version, and not of emulator or generic Android type. Any other unit type falls
     * through the switch to true.
     */
    public static boolean isManualUpdatingAvailable() {
        if (PLSystemAPI.isAvailable()) {
            return false;
        }

        if(UnitTypeConstants.isIadea()) {
            return false;
        }

        if (PackageManagerEx.isStoreVersion()) {
            return false;
        }

        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case ANDROID_EMULATOR:
            case ANDROID_GENERIC:
                return false;
        }

        return true;
    }

    @Override
    protected boolean isUpdateFirmwarePending() {
        // Needs the base availability check plus at least one package typed FIRMWARE, which covers
        // the android.system package because onDataJSON retypes it.
        return isUpdateAvailable() && ListsEx.size(ListsEx.filter(getUpdates(), x -> x.appType == PLUpdateAppPackageType.FIRMWARE)) > 0;
    }

    @Override
    protected PLUpdateAppPackage getFirmwareUpdate() {
        // go4 checks this result for null before using it.
        return ListsEx.search(getUpdates(), x -> x.appType == PLUpdateAppPackageType.FIRMWARE);
    }

    @Override
    protected boolean isFirmwareFileOk(PLUpdateAppPackage appUpdate, File file) {
        try {
            // Checks the package signature with RecoverySystem, passing no progress listener and
            // no certificate file, so the system's default certificates apply. Any exception, not
            // only a bad signature, marks the file as bad.
            RecoverySystem.verifyPackage(file, null, null);
            return true;
        } catch (Exception ex) {
            Log.w(TAG, String.format(Locale.ENGLISH, "Firmware package was found invalid for %s", appUpdate.packageName));
            return false;
        }
    }

    @Override
    protected void go4() {
        Log.d(TAG, "go4");
        // An update that is not both valid and pending skips installing entirely and goes to go6.
        if (isUpdateValid() && isUpdatePending()) {
            Log.d(TAG, "go4.in");

            status = StatusConstants.INSTALLING_ENTER;
            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);

            if (isUpdateFirmwarePending()) {
                Log.d(TAG, "go4.in2");
                PLUpdateAppPackage appUpdate = getFirmwareUpdate();
                // If no firmware package is found despite the pending check, the job falls through
                // to the app path, go5.
                if (appUpdate != null) {
                    // This path returns early, so go5 and the app install do not run for this
                    // update. The listener is added once and queues go6 when the updater reports
                    // ready.
                    OTAUpdater updater = new OTAUpdater(appUpdate.getFile(), appUpdate.checksum, false);
                    updater.OnBusyListeners.addOnce(new OnReadyListener<OTAUpdater>() {
                        @Override
                        public void onReady(OTAUpdater value) {
                            getExecutor().execute(PLUpdateJob.this::go6);
                        }
                    });
                    updater.go();

                    return;
                }
            }

            getExecutor().execute(this::go5);
        } else {
            getExecutor().execute(this::go6);
        }
    }



    public static boolean isLegacyDowngrade(List<PLUpdateAppPackage> updates) {
        // The first package whose name matches the player package, ignoring case, decides the
        // result; other packages are not looked at.
        PLUpdateAppPackage pkg = ListsEx.getFirst(ListsEx.filter(updates, (f) -> StringUtils.equalsIgnoreCase(f.packageName, "com.pelnoro.media_unit")));
        if (pkg == null) {
            Log.w(TAG, "No player in update, unable to determine legacy state");
            return false;
        }

        Log.d(TAG, "packages: " + pkg.toJSON());
        PLVersion version = PLVersion.fromString(pkg.version);
        // An unparseable version counts as no downgrade, the same as a missing player package.
        if (version == null) {
            Log.w(TAG, "unable to parse version");
            return false;
        }

        // builds below 3000 are legacy players
        return version.build < PLVersion.storageMovedIn;
    }
    public static void copyDowngradeFiles() {
        // Walks the downgrade source tree recursively and copies only six named files, each to the
        // same relative path under legacy storage.
        File rootFolder = PLStorage.getStorageDowngradeSourceDir();

        File legacyRoot = EnvironmentEx.getLegacyStorageDirectory();

        // Permissions are set on the root before listing, and later on each source file and each
        // copy.
        FileEx.setGlobalPermission(rootFolder);

        Log.d(TAG, "Performing downgrade file copy");

        List<File> list = ListsEx.filter(FileUtils.listFiles(rootFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE), new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                return file != null &&
                        (file.getName().equals("sshSalt") ||
                        file.getName().equals("orientation.dat") ||
                        file.getName().equals("proxySettings") ||
                        file.getName().equals("last-response.dat") ||
                        file.getName().equals("last-sync.dat")
                        || file.getName().equals("id.dat"));
            }
        });

        for (File src : list) {
            // An exception on one file is printed and the loop moves on to the next file; a copy
            // that fails without an exception is only logged.
            try {
                // The relative path is preserved. With root /r, the file /r/pelnoro/id.dat becomes
                // /pelnoro/id.dat, which resolves to legacyRoot/pelnoro/id.dat.
                File relPath = new File(StringEx.replacePrefix(src.getAbsolutePath(), String.valueOf(rootFolder), ""));
                File dst = new File(legacyRoot, String.valueOf(relPath));

                FileEx.setGlobalPermission(src);
                FileEx.mkdirs(dst.getParentFile());
                boolean success = FileEx.copyFile(src, dst);
                FileEx.setGlobalPermission(dst);

                Log.d(TAG, String.format("%s file: %s to: %s", success ? "Copied" : "Failed to copy", src.getAbsolutePath(), dst.getAbsolutePath()));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void downgradePurge() {
        // Only the direct children of legacy storage are listed. Each one that passes the filter
        // is deleted and the result logged, so one failed delete does not stop the loop.
        File storageRoot = EnvironmentEx.getLegacyStorageDirectory();
        File[] files = storageRoot.listFiles();
        // everything except pending_apps and its direct content is removed
        List<File> list = ListsEx.filter(files, new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                return file != null &&
                        file.getParentFile() != null &&
                        !"pending_apps".equals(file.getName()) &&
                        !"pending_apps".equals(file.getParentFile().getName());
            }
        });

        for (File file : list) {
            boolean success = FileEx.deleteFile(file);

            Log.d(TAG, String.format("%s file: %s", success ? "Deleted" : "Failed to delete", file.getAbsolutePath()));
        }
    }

    public static void migrateConfig() {
        // Moves the legacy proxySettings file to the PLProxy location, but only when the
        // destination is missing or older than the source; the legacy file is deleted after the
        // copy.
        File srcRoot = EnvironmentEx.getLegacyStorageDirectory();

        File src = new File(new File(srcRoot, "pelnoro"), "proxySettings");
        if (!FileEx.exists(src)) {
            return;
        }

        File dst = PLProxy.getFile();
        // && binds tighter than ||, so this reads as (dst exists and src is newer) or dst is
        // missing. With src modified at 200 and dst at 100 the file is copied; with src at 100 and
        // dst at 200, or with equal times, both files stay as they are.
        if (FileEx.exists(dst) && src.lastModified() > dst.lastModified() || !FileEx.exists(dst)) {

            FileEx.deleteFile(dst);
            FileEx.copyFile(src, dst);
            FileEx.deleteFile(src);

            Log.d(TAG, "Migrated PLProxy file");
        }
    }
}
