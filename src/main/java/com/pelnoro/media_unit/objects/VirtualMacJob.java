/*
 * Asks the sync server for a MAC address for this unit and stores it. go1() sends a GET with a
 * persistent UUID, the app version and the unit-type code, then parses the JSON reply. When the
 * status is 0 and data.mac is non-empty, it stores that MAC in colon-separated form in mac and
 * keeps the whole reply in data. Whether the request succeeds or fails, go1() ends by calling
 * onReadyPending(), so the job completes with mac left null when nothing was received. getUUID()
 * creates the UUID once and keeps it in shared preferences, or in a data file when preferences are
 * unavailable.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.SharedPreferencesEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class VirtualMacJob extends Job<VirtualMacJob> {

    private static final String TAG = VirtualMacJob.class.getSimpleName();

    @Override
    protected void go1() {
        try {
            String uuid = getUUID();

            {
                String url = PLConfig.getSyncServer() + "/api/unit/1.0/registerVirtualMac.JSON.php";

                Map<String,String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("version", PackageManagerEx.getVersion());
                params.put("clientType", UnitTypeConstants.getUnitType().code);

                HttpRequest httpRequest = new HttpRequest();
                httpRequest.url = url;
                httpRequest.params = params;
                httpRequest.name = "virtualmac";

                PLLog.d("Sending request for LAAA mac " + httpRequest.getFullUrl());

                HttpResponse response = httpRequest.get();

                String json = HttpResponse.getBody(response);

                // A non-200 response leaves data and mac unset; data is assigned before the status
                // check, so a reply with a non-zero status still fills data but not mac.
                if(response.statusCode == 200) {
                    data = new JSONObjectEx(new JSONObject(json));

                    if(data.getInt("status") == 0) {
                        JSONObjectEx dataObj = data.getJSONObject("data");

                        if(!StringUtils.isEmpty(dataObj.getString("mac"))) {
                            this.mac = exportMac(dataObj.getString("mac"));

                            Log.d(TAG, "Received LAAA mac : " + mac);
                            PLLog.d("Received LAAA mac : " + mac);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placed after the try block so the job completes even when the request or parsing throws.
        this.onReadyPending();
    }

    /**
     * Dashes become colons, so "AA-BB" becomes "AA:BB"; a value with no colon is instead split by
     * StringEx.split(mac, 2) and rejoined with colons.
     */
    private String exportMac(String mac) {
        mac = StringUtils.replace(mac, "-", ":");

        if(!StringUtils.contains(mac, ":")) {
            mac = StringUtils.join(StringEx.split(mac, 2), ":");
        }

        return mac;
    }

    /**
     * A null or empty stored value makes it generate a random UUID and save it. It reads from and
     * writes to the same store, chosen by SharedPreferencesEx.isAvailable(), so the UUID stays the
     * same only while that availability does not change between calls.
     */
    public static String getUUID() {
        String uuidStr = null;

        if(SharedPreferencesEx.isAvailable()) {
            uuidStr = SharedPreferencesEx.getString("uuid", null);
        }
        else {
            uuidStr = FileEx.readString(PLStorage.getFile(PLStorageFolderConstants.DATA, "uuid.dat"));
        }

        if(StringUtils.isEmpty(uuidStr)) {
            uuidStr = UUID.randomUUID().toString();

            if(SharedPreferencesEx.isAvailable()) {
                SharedPreferencesEx.putString("uuid", uuidStr, null);
            }
            else {
                FileEx.writeString(PLStorage.getFile(PLStorageFolderConstants.DATA, "uuid.dat"), uuidStr);
            }
        }

        return uuidStr;
    }

    public JSONObjectEx data;
    public String mac;
}
