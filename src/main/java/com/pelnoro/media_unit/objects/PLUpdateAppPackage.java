/*
 * Holds one app or firmware package offered as an update: its name, version, download location,
 * checksum, size and a validity flag. A package is filled either from a name and version or from a
 * server JSON object through onDataJSON, which also fixes its type. getFile maps name, version and
 * checksum to the package's local APK file in the apps storage folder. toJSON writes a subset of
 * the fields back out, for example for logging.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLUpdateAppPackageType;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.SimpleDateFormatEx;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLUpdateAppPackage {

    /**
     * Decides how the package is installed: onDataJSON forces FIRMWARE for the android.system
     * package whatever the JSON says, and PLUpdateJob selects firmware packages by this field.
     */
    public PLUpdateAppPackageType appType;

    public String packageName;
    public String downloadURL;
    public String version;
    public String checksum;
    public long size;


    /**
     * Stays false after the no-arg and the name/version constructors, since no JSON has been read.
     */
    public boolean valid;


    /**
     * Read from the JSON and written by toJSON, but not otherwise used in this class.
     */
    int weight;
    Date releaseDate;


    public PLUpdateAppPackage() {}

    public PLUpdateAppPackage(String packageName, String version) {
        this();
        this.packageName = packageName;
        this.version = version;
    }

    PLUpdateAppPackage(JSONObjectEx json) {
        this();
        onDataJSON(json);
    }


    /**
     * Dots in name and version become underscores, so package a.b, version 1.2 and checksum c3 map
     * to a_b-1_2-c3.apk; two packages differing only in checksum therefore get separate files.
     */
    public File getFile() {

        return PLStorage.getFile(PLStorageFolderConstants.APPS, String.format("%s-%s-%s.apk",
                StringUtils.replaceChars(packageName, ".", "_"),
                StringUtils.replaceChars(version, ".", "_"),
                checksum));
    }


    /**
     * Fields are read in this order. On the first missing or malformed key, reading stops, the
     * package is marked invalid and the remaining fields keep their earlier values.
     */
    public void onDataJSON(JSONObjectEx json) {
        try {
            size = json.getLong("size");
            valid = json.getBoolean("valid");
            packageName = json.getString("package");
            weight = json.getInt("weight");
            version = json.getString("version");
            releaseDate  = SimpleDateFormatEx.parse("yyyy-MM-dd HH:mm:ss", json.getString("releaseDate"));
            downloadURL = json.getString("downloadURL");
            checksum = json.getString("checksum");
            // A missing appType key falls back to the APP code, so packages from servers that omit
            // it install as plain apps.
            appType = PLUpdateAppPackageType.get(json.getString("appType", PLUpdateAppPackageType.APP.getCode()));

            // the system package is always treated as a firmware update
            if ("android.system".equalsIgnoreCase(packageName)) {
                appType = PLUpdateAppPackageType.FIRMWARE;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            valid = false;
        }
    }
    /**
     * Builds a new object on each call and does not write size. Returns null if a put throws
     * JSONException.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("weight", weight);
            json.put("version", version);
            json.put("checksum", checksum);
            json.put("releaseDate", releaseDate);
            json.put("packageName", packageName);
            json.put("downloadURL", downloadURL);
            json.put("appType", appType);
            json.put("valid", valid);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
