/*
 * Sync job stages: metadata, common, downloading and validating each have enter and exit markers,
 * and all but validating also have a waiting stage.
 */
package com.pelnoro.media_unit.enums;

public enum PLSyncJobStatusConstants {
    INITIALIZING,
    METADATA_ENTER,
    METADATA,
    METADATA_WAITING,
    METADATA_EXIT,
    COMMON_ENTER,
    COMMON,
    COMMON_WAITING,
    COMMON_EXIT,
    DOWNLOADING_ENTER,
    DOWNLOADING,
    DOWNLOADING_WAITING,
    DOWNLOADING_EXIT,
    VALIDATING_ENTER,
    VALIDATING,
    VALIDATING_EXIT,
    WAITING
}
