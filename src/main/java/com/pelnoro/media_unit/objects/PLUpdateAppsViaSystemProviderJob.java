/*
 * Installs update packages from their local files as the app-install step of the update job. When
 * the update is a downgrade to a legacy player, it first purges legacy storage, clears web cache
 * and asset files, copies a set of settings files into the legacy location and re-enables the
 * legacy apps. Installation then goes either to the vendor command executor or to PLSystemAPI. In
 * both cases the job reports INSTALLING_EXIT, releases the DpmsState it registered and continues
 * with go6, after a wait only when a successful install was not done at boot.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.InstallMethodConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.DpmsState;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IadeaSystemCommand;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.EnumSet;
import java.util.List;

public class PLUpdateAppsViaSystemProviderJob extends PLUpdateAppsJob {

    private final String TAG = PLUpdateAppsViaSystemProviderJob.class.getName();



    @Override
    protected void updateApps(List<PLUpdateAppPackage> updates, EnumSet<InstallMethodConstants> method) {
        Log.d(TAG, "updateApps.1");
        // This state is removed again once installing ends, in either branch below.
        final DpmsState state = PLDpmsService.getInstance().add(false, 600000);

        // Wait of 30 s after a successful install outside boot, before the status change, state
        // release and go6.
        final int DELAY_AFTER_INSTALL = 30000;

        // Whether this is a downgrade depends on the player package's build number in this update
        // list; see PLUpdateJob.isLegacyDowngrade.
        if (PLUpdateJob.isLegacyDowngrade(updates)) {
            Log.d(TAG, "IsLegacyDowngrade");
            status = StatusConstants.PREPARING_ENTER;
            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);

            // Purging runs before the copy, so the settings files copied in by copyDowngradeFiles
            // are not deleted again.
            PLUpdateJob.downgradePurge();

            // Failures while clearing the cache or deleting asset files are swallowed, so the copy
            // and the re-enable steps still run.
            try {
                PLStoragePurger.clearWebCache();

                FileEx.deleteFile(PLAssets.getFile());
                FileEx.deleteFile(PLResources.getFile());
                FileEx.deleteFiles(PLResources.getFiles());
            } catch (Exception e) {
                /* ignore */
            }
            PLUpdateJob.copyDowngradeFiles();

            // PREPARING_EXIT is set without notifying listeners; the next notification they
            // receive is INSTALLING_EXIT.
            status = StatusConstants.PREPARING_EXIT;
            PLSystemAPI.reenableLegacyApps();
        }

        // On this branch the install is only queued on the vendor command executor, and success is
        // set to true before it has run.
        if(UnitTypeConstants.isIadea()) {
            ThreadEx.runOnExecutor(IadeaSystemCommand.getExecutor(), new Runnable() {
                @Override
                public void run() {
                    IadeaSystemCommand.updateApps(updates);
                }
            });
            success = true;
        }else {
             // Each package is passed as its local file from getFile, and the method set is handed
             // on unchanged.
             success = PLSystemAPI.updateApps(ListsEx.transform(updates, PLUpdateAppPackage::getFile), method);
        }

        Log.d(TAG, "updateApps.1: " + success);
        if (success) {

            // installs done at boot need no waiting period
            int delay = (method == null || !method.contains(InstallMethodConstants.BOOT)) ?
                    DELAY_AFTER_INSTALL : 0;

            // The delayed task hands the work back to the job executor, so the status change,
            // state release and go6 run there rather than on the background thread.
            ThreadEx.runOnBackgroundThread(() -> getExecutor().execute(() -> {
                status = StatusConstants.INSTALLING_EXIT;
                OnStatusChangedListeners.onStatusChanged(PLUpdateAppsViaSystemProviderJob.this);
                OnStatusChangedListenersOnUI.onStatusChanged(PLUpdateAppsViaSystemProviderJob.this);

                PLDpmsService.getInstance().remove(state);

                getExecutor().execute(this::go6);
            }), delay);

        } else {

            // A failed install skips the wait: status, state release and go6 follow at once.
            status = StatusConstants.INSTALLING_EXIT;
            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);

            PLDpmsService.getInstance().remove(state);

            getExecutor().execute(this::go6);
        }
    }

}
