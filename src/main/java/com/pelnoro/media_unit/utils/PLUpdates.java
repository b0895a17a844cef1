/*
 * Decides whether an app update package may be installed on this unit. getMinVersions builds a
 * per-package minimum build number from the system unit type, optionally raised to the installed
 * revisions when the Databeat downgrade blocker is on. isUpdateValid checks, in order, the minimum
 * version, the package signature (deleting a file that fails) and the per-platform exclusions in
 * isUpdateSupported. isSupported is a separate gate on whether updates are available at all.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLUpdateAppPackage;
import com.pelnoro.media_unit.objects.PLVersion;
import com.pelnoro.shared.objects.DatabeatUtils;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.VersionEx;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PLUpdates {

    private static final String TAG = PLUpdates.class.getCanonicalName();

    /**
     * Updates need the system API, and emulator or generic Android unit types are excluded even
     * when it is available.
     */
    public static boolean isSupported() {
        if (PLSystemAPI.isAvailable() == false) {
            return false;
        }
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case ANDROID_EMULATOR:
            case ANDROID_GENERIC:
                return false;
            default:
                return true;
        }
    }

    /**
     * Always returns all six package codes as keys. A null value means no minimum is known for
     * that unit type, and isUpdateValid treats that as "reject".
     */
    private static Map<String, Integer> getMinVersions () {
        Integer minVersion_MEDIA_UNIT = null;
        Integer minVersion_LAUNCHER = null;
        Integer minVersion_SYSTEM_PROVIDER = null;
        Integer minVersion_INSTALLER = null;
        Integer minVersion_BOOTSTRAP = null;
        Integer minVersion_UPDATER = null;

        // Unit types without a case, plus packages a case leaves unset, keep null minimums. For
        // example, on PHILIPS_3651T the INSTALLER and UPDATER entries stay null, so updates to
        // those two packages are refused.
        switch (UnitTypeConstants.getUnitTypeFromSystem())
        {
            case PPHD:
            case PHILIPS_4050D:
            case PHILIPS_5055P:
            case PHILIPS_3050Q:
            case PHILIPS_3051T:
            case PUSCO_FLOOR:
            case PUSCO_WALL:
            case VIEWSONIC:
            case VIEWSONIC_CDM:
            case PPHD_511:
            case RK3399_BOX:
            case PUSCO_FLOOR_RK3399_BOX:
            case PUSCO_WALL_RK3399_BOX:
            case PHILIPS_4150D:
            case PHILIPS_4151T:
            case PHILIPS_4051D:
            case VOXICON:
            case PHILIPS_3550Q:
            case PHILIPS_4551T:
            case PHILIPS_4550D:
            case RK3288_BOX_ANDROID7:
            case V5_MAX_511_RTL8821CS:
                minVersion_MEDIA_UNIT = 2014;
                minVersion_INSTALLER = 214;
                minVersion_LAUNCHER = 214;
                minVersion_SYSTEM_PROVIDER = 214;
                minVersion_BOOTSTRAP = 214;
                minVersion_UPDATER = 214;
                break;
            case VESTEL:
                minVersion_MEDIA_UNIT = 3102;
                minVersion_INSTALLER = 214;
                minVersion_LAUNCHER = 356;
                minVersion_SYSTEM_PROVIDER = 356;
                minVersion_BOOTSTRAP = 358;
                minVersion_UPDATER = 356;
                break;
            case RK3288_BOX_ANDROID7_RTL8821CS:
                minVersion_MEDIA_UNIT = 2016;
                minVersion_INSTALLER = 216;
                minVersion_LAUNCHER = 216;
                minVersion_SYSTEM_PROVIDER = 216;
                minVersion_BOOTSTRAP = 216;
                minVersion_UPDATER = 216;
                break;
            case PHILIPS_3651T:
                minVersion_MEDIA_UNIT = 3248;
                minVersion_LAUNCHER = 374;
                minVersion_SYSTEM_PROVIDER = 371;
                minVersion_BOOTSTRAP = 365;
                break;
            case IIYAMA_LH54:
            case VOXICON_GEN2:
            case PHILIPS_3650Q:
                minVersion_MEDIA_UNIT = 3102;
                minVersion_LAUNCHER = 356;
                minVersion_SYSTEM_PROVIDER = 356;
                minVersion_BOOTSTRAP = 356;
                minVersion_UPDATER = 356;
                break;
            case IADEA:
                minVersion_MEDIA_UNIT = 3365;
                minVersion_LAUNCHER = 466;
                minVersion_SYSTEM_PROVIDER = 466;
                minVersion_BOOTSTRAP = 466;
                break;
            case KEEWIN_51:
                minVersion_MEDIA_UNIT = 2008;
                minVersion_INSTALLER = 208;
                minVersion_LAUNCHER = 208;
                minVersion_SYSTEM_PROVIDER = 208;
                minVersion_BOOTSTRAP = 209;
                minVersion_UPDATER = 208;
                break;
            case PHILIPS_4650D:
                minVersion_MEDIA_UNIT = 3085;
                minVersion_LAUNCHER = 345;
                minVersion_SYSTEM_PROVIDER = 345;
                minVersion_BOOTSTRAP = 345;
                minVersion_UPDATER = 345;
                break;
            case OMNIPLAY_RK3288_22:
            case OMNIPLAY_RK3288_25:
            case OMNIPLAY_RK3568_30:
            case OMNIPLAY_RK3399_28:
                minVersion_MEDIA_UNIT = 3517;
                minVersion_LAUNCHER = 617;
                minVersion_SYSTEM_PROVIDER = 617;
                minVersion_BOOTSTRAP = 617;
                break;
            case OMNIPLAY_DS10_29:
                minVersion_MEDIA_UNIT = 3713;
                minVersion_LAUNCHER = 813;
                minVersion_SYSTEM_PROVIDER = 813;
                minVersion_BOOTSTRAP = 813;
                break;
            case PHILIPS_3351T:
            case PHILIPS_5051T:
                minVersion_MEDIA_UNIT = 3436;
                minVersion_LAUNCHER = 536;
                minVersion_SYSTEM_PROVIDER = 536;
                minVersion_BOOTSTRAP = 536;
                break;
            // SONY_FW sets only MEDIA_UNIT, so the other five listed packages are refused on it.
            case SONY_FW:
                minVersion_MEDIA_UNIT = 3742;
                break;
            default:
                break;
        }

        // With the blocker on, the installed revision of MEDIA_UNIT, LAUNCHER, SYSTEM_PROVIDER and
        // BOOTSTRAP becomes the minimum, so an update may not go below what is installed. The
        // table value is passed to ObjectEx.ifNull as the fallback. INSTALLER and UPDATER keep
        // their table values.
        if (UnitTypeConstants.isDatabeat() && DatabeatUtils.isBlockDatabeatDowngrade()) {
            Log.d(TAG, "Downgrade blocker is enabled for Databeat units");

            minVersion_MEDIA_UNIT = ObjectEx.ifNull(PLVersion.getRevisionFromString(PackageManagerEx.getVersion(PLAppConstants.MEDIA_UNIT.getCode())), minVersion_MEDIA_UNIT);
            minVersion_LAUNCHER = ObjectEx.ifNull(PLVersion.getRevisionFromString(PackageManagerEx.getVersion(PLAppConstants.LAUNCHER.getCode())), minVersion_LAUNCHER);
            minVersion_SYSTEM_PROVIDER = ObjectEx.ifNull(PLVersion.getRevisionFromString(PackageManagerEx.getVersion(PLAppConstants.SYSTEM_PROVIDER.getCode())), minVersion_SYSTEM_PROVIDER);
            minVersion_BOOTSTRAP = ObjectEx.ifNull(PLVersion.getRevisionFromString(PackageManagerEx.getVersion(PLAppConstants.BOOTSTRAP.getCode())), minVersion_BOOTSTRAP);
        }

        Log.d(TAG, "System unit type: " + UnitTypeConstants.getUnitTypeFromSystem().name);
        // The case-insensitive order lets isUpdateValid match update.packageName regardless of
        // case. TreeMap accepts the null values stored here.
        Map<String, Integer> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        result.put(PLAppConstants.MEDIA_UNIT.getCode(), minVersion_MEDIA_UNIT);
        result.put(PLAppConstants.INSTALLER.getCode(), minVersion_INSTALLER);
        result.put(PLAppConstants.BOOTSTRAP.getCode(), minVersion_BOOTSTRAP);
        result.put(PLAppConstants.LAUNCHER.getCode(), minVersion_LAUNCHER);
        result.put(PLAppConstants.UPDATER.getCode(), minVersion_UPDATER);
        result.put(PLAppConstants.SYSTEM_PROVIDER.getCode(), minVersion_SYSTEM_PROVIDER);
        return result;
    }

    /**
     * Switches on the unit type reported by the system provider, whereas getMinVersions uses the
     * system unit type. Pusco RK3399 boxes refuse the watchdog app, Iadea accepts only MEDIA_UNIT,
     * and SONY_FW accepts only MEDIA_UNIT and SONY_UPDATER. Every other unit accepts any package.
     */
    public static boolean isUpdateSupported(PLUpdateAppPackage update) {
        // Per platform exclusions
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case PUSCO_FLOOR_RK3399_BOX:
            case PUSCO_WALL_RK3399_BOX:
                if (StringUtils.equalsIgnoreCase(PLAppConstants.WATCH_DOG.getCode(), update.packageName)) {
                    Log.d(TAG, String.format("App is not supported on this platform: %s", update.packageName));
                    return false;
                }
                break;
            case IADEA:
                if (!StringUtils.equalsIgnoreCase(PLAppConstants.MEDIA_UNIT.getCode(), update.packageName)) {
                    Log.d(TAG, String.format("App is not supported on this platform: %s", update.packageName));
                    return false;
                }
                break;
            case SONY_FW:
                if (!StringUtils.equalsIgnoreCase(PLAppConstants.MEDIA_UNIT.getCode(), update.packageName)
                    && !StringUtils.equalsIgnoreCase(PLAppConstants.SONY_UPDATER.getCode(), update.packageName)) {
                    Log.d(TAG, String.format("App is not supported on this platform: %s", update.packageName));
                    return false;
                }
        }

        return true;
    }

    public void setAllowUnsafeDowngrade(boolean allowUnsafeDowngrade) {
        PLUpdates.allowUnsafeDowngrade = allowUnsafeDowngrade;
    }

    private static boolean allowUnsafeDowngrade;

    /**
     * A package passes only if it clears the version, signature and platform checks in that order.
     * Any exception along the way is logged and gives false.
     */
    public static boolean isUpdateValid(PLUpdateAppPackage update) {
        try {
            Map<String, Integer> minVersions = getMinVersions();
            Integer minVersion = minVersions.get(update.packageName);

            // If package is in minVersions, validate it against its minimum version.
            // Otherwise the minimum version checks are skipped.
            if (minVersions.containsKey(update.packageName)) {
                if (minVersion == null) {
                    Log.w(TAG, String.format("Missing package minVersion for: %s for unit type %s", update.packageName, UnitTypeConstants.getUnitTypeFromSystem().name));
                    return false;
                }
                if (VersionEx.getBuildNumber(update.version) < minVersion) {
                    Log.d(TAG, String.format("Unsupported version %s of package %s for %s, earliest supported: %d", update.version, update.packageName, UnitTypeConstants.getUnitTypeFromSystem().name, minVersion));
                    return false;
                }
            }
            else {
                Log.d(TAG, String.format("Skipping version checks for: %s", update.packageName));
            }

            // The signature check runs only when the package file exists and its path does not
            // contain "nosign". A file that fails is deleted before returning false, so it is not
            // checked again.
            if (FileEx.exists(update.getFile()) && !StringUtils.contains(update.getFile().getAbsolutePath(), "nosign")) {
                if (PackageManagerEx.isValidUpdate(update.getFile(), update.packageName) == false) {
                    FileEx.deleteFile(update.getFile());
                    return false;
                }
            }

            if (isUpdateSupported(update) == false) {
                return false;
            }

            return true;
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("Failed to validate update package: %s", update.packageName), ex);
        }
        return false;
    }

}
