/*
 * Lists the storage folder kinds and groups the log-related ones. anyLog returns a new set of the
 * nine log constants, and anySystemLog returns the two system-log constants, which are also in
 * anyLog. prettyName turns a constant's name into a display string.
 */
package com.pelnoro.media_unit.enums;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public enum PLStorageFolderConstants {
    INTERNAL_DATA,
    OTA_SAFE_DATA,
    DATA,
    EXTERNAL_DATA,
    SDCARD,
    CACHE,
    FILES,
    FILL,
    LOGS,
    STATS,
    PROPERTIES,
    APPS,
    SCREENSHOTS,
    METADATA,
    SYSTEM_LOGS,
    PLAY_LOGS,
    ERROR_LOGS,
    SYSTEM_ERROR_LOGS,
    PENDING_APPS,
    NET_LOGS,
    ASSETS,
    RESOURCES,
    TRASH,
    TEMP,
    PERSISTENT_DATA,
    SCRIPTS_DATA,
    SCRIPTS_STATIC,
    SCRIPTS_ONESHOT,
    SCRIPTS,
    STATS_LOG,
    TRACKING_LOG,
    WEB_LOG;

    /**
     * Builds a fresh set on every call, so a caller may modify it without affecting other callers.
     */
    public static EnumSet<PLStorageFolderConstants> anyLog() {
        return EnumSet.of(PLStorageFolderConstants.LOGS,
                PLStorageFolderConstants.PLAY_LOGS,
                PLStorageFolderConstants.ERROR_LOGS,
                PLStorageFolderConstants.SYSTEM_LOGS,
                PLStorageFolderConstants.SYSTEM_ERROR_LOGS,
                PLStorageFolderConstants.NET_LOGS,
                PLStorageFolderConstants.STATS_LOG,
                PLStorageFolderConstants.TRACKING_LOG,
                PLStorageFolderConstants.WEB_LOG);
    }

    public static EnumSet<PLStorageFolderConstants> anySystemLog() {
        return EnumSet.of(PLStorageFolderConstants.SYSTEM_LOGS,
                PLStorageFolderConstants.SYSTEM_ERROR_LOGS);
    }

    /**
     * Lowercases the name, then joins only _l and _e into capitals. For example, SYSTEM_ERROR_LOGS
     * becomes systemErrorLogs, while SCRIPTS_DATA stays scripts_data.
     */
    public String prettyName() {
        return StringUtils.replace(StringUtils.replace(name().toLowerCase(), "_l", "L"), "_e", "E");
    }
}
