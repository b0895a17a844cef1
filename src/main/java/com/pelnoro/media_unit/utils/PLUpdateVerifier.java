/*
 * A Job that checks whether the MEDIA_UNIT and SYSTEM_PROVIDER apps are installed and keeps a
 * count of failed checks in a data file. go1 reports success at once on Iadea or Sony units, when
 * updates are unsupported, or once the count reaches 10. Otherwise it collects the missing apps
 * and runs recheckMissingApps on the job's executor, with a delay when something is missing.
 * recheckMissingApps sets isSuccess, bumps the count on failure and ends the job.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.List;

public class PLUpdateVerifier extends Job<PLUpdateVerifier> {

    private File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "updateverifier.dat");
    }

    /**
     * Written by go1 and read again by recheckMissingApps on the executor.
     */
    public List<PLAppConstants> missing;

    /**
     * If querying the installed apps throws, both apps are reported missing. A failed query
     * therefore counts as a failed check.
     */
    private List<PLAppConstants> getMissingApps() {
        try {
            PackageManagerEx.AppsInfo appsInfo = PackageManagerEx.getOurApps();
            return ListsEx.filter(ListsEx.of(PLAppConstants.MEDIA_UNIT, PLAppConstants.SYSTEM_PROVIDER), e -> appsInfo.contains(e.getCode()) == false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return ListsEx.of(PLAppConstants.MEDIA_UNIT, PLAppConstants.SYSTEM_PROVIDER);
    }

    @Override
    protected void go1() {
        if (UnitTypeConstants.isIadea() || UnitTypeConstants.isSony()) {
            isSuccess = true;
            onReadyPending();
            return;
        }
        if (PLUpdates.isSupported() == false) {
            isSuccess = true;
            onReadyPending();
            return;
        }
        // Once ten failed checks have been recorded, the verifier stops checking and reports
        // success, which caps how often a unit can fail this way.
        if (FileEx.readInt(getFile()) >= 10) {
            isSuccess = true;
            onReadyPending();
            return;
        }
        missing = getMissingApps();
        if (ListsEx.isEmpty(missing) == false) {
            // 10E3 evaluates to 10000, which is passed as the delay before the recheck, giving the
            // missing apps time to appear.
            ThreadEx.runOnExecutor(getExecutor(), this::recheckMissingApps, (int) 10E3);
        }
        else {
            getExecutor().execute(this::recheckMissingApps);
        }
    }

    private void recheckMissingApps() {
        // Queries again only when something was missing. An empty list is already a pass.
        if (ListsEx.isEmpty(missing) == false) {
            missing = getMissingApps();
        }
        isSuccess = ListsEx.isEmpty(missing);
        if (isSuccess == false) {
            // Read, increment and write back the failure count that go1 compares against 10.
            FileEx.writeInt(getFile(), FileEx.readInt(getFile()) + 1);
        }
        onReadyPending();
    }
}
