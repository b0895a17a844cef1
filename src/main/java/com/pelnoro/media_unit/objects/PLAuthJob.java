/*
 * Runs one authentication call against the sync server and writes the outcome to the network log.
 * go1 makes a new client salt and hands go2 to the job's executor. go2 builds the request URL from
 * stored credentials and config, sends a GET, and counts only status 201 as success. On success
 * the salt is saved, and licence files are purged for one unit type. Either way a log entry with
 * the URL minus credentials is added before onReadyPending. go2 reads the clientSalt field that
 * go1 sets, so go1 must run first.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PLAuthJob extends Job<PLAuthJob> {
    private final static String TAG = PLAuthJob.class.getSimpleName();
    private String clientSalt;

    private String getURL() {
        return this.getURL(true);
    }

    /**
     * Returns null when no unit ID is stored, and go2 treats that as failure without sending
     * anything; with withCredentials false the hash, token, password and key parameters are left
     * out, which is the form used for logging.
     */
    private String getURL(boolean withCredentials) {
        if (StringUtils.isEmpty(PLCredentials.getPelnoRoID())) {
            return null;
        }
        String apiURL = String.format(
                Locale.ENGLISH,
                "%s/api/unit/%s/auth.JSON.php",
                PLConfig.getSyncServer(),
                PLConfig.getSyncVersion()
        );
        HashMap<String, String> params = new HashMap<>();
        // Hyphens are stripped from the unit ID, so "ab-cd-ef" is sent as "abcdef".
        params.put("clientMac", PLCredentials.getPelnoRoID().replaceAll("-", ""));
        params.put("clientMilieu", "android");
        params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
        // The same clientSalt is sent under two names and the hash is derived from it, so a null
        // salt here means go1 has not run.
        if (withCredentials) {
            params.put("clientHash", PLCredentials.getClientHash(this.clientSalt));
            params.put("accessToken", this.clientSalt);
            params.put("ssh_password", PLCredentials.getClientPassword());
            params.put("ssh_key", this.clientSalt);
        }
        return URI.createURL(apiURL, params);
    }

    @Override
    protected void go1() {
        Log.d(TAG, "go1");
        // A new salt is made each run, but it is only stored once the server accepts it.
        this.clientSalt = PLCredentials.generateClientSalt();
        this
                .getExecutor()
                .execute(this::go2)
        ;
    }

    protected void go2() {
        Log.d(TAG, "go2");
        String url = this.getURL();
        if (StringUtils.isEmpty(url)) {
            this.isSuccess = false;
            this.onReadyPending();
            return;
        }
        PLLog.Entry logEntry = new PLLog.Entry(PLLog.EntryKind.NETWORK);

        HttpRequest request = new HttpRequest();
        request.name = "auth";
        request.url = url;
        // response stays null when the request throws, so a thrown request and a non-201 status
        // both end as failure.
        HttpResponse response = null;
        try {
            response = request.get();
        } catch (Exception e) {
        }
        if (response != null && response.statusCode == 201) {
            Log.d(TAG, "Received");
            // Saving only after a 201 keeps a rejected salt from replacing the stored one.
            PLCredentials.saveClientSalt(this.clientSalt);
            if (UnitTypeConstants.isDatabeat()) {
                DatabeatAuthJob.purgeLicenceFiles();
            }
            this.isSuccess = true;
        } else {
            this.isSuccess = false;
        }

        // Logging sits in its own try so an error while building the entry cannot skip
        // onReadyPending below.
        try {
            logEntry.timings.states.add((int) DateUtils.diff(logEntry.date, NTPDate.now()));
            logEntry.size = 0;
            logEntry.name = request.name;
            // The URL is rebuilt without credentials so the log never holds the hash, password or
            // salt.
            logEntry.requestURL = this.getURL(false);
            // 0 records that no response arrived at all.
            logEntry.status = response != null ? response.statusCode : 0;
            logEntry.timings.ended = new NTPDate();
            logEntry.message = logEntry.getMessage();
            PLLog
                    .getInstance()
                    .add(logEntry)
            ;

        } catch (Exception e) {
        }
        onReadyPending();
    }
}
