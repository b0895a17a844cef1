/*
 * Runs a series of storage housekeeping steps when the job starts. Most steps sit in their own
 * try, so one failure does not stop the rest. Several steps compare a marker file in DATA with an
 * integer resource and act once when the resource changes. The job ends in one of three ways. It
 * may start PLClearCache and finish 10 s after that. It may reboot and finish 10 s later.
 * Otherwise it clears the TEMP, CACHE and FILL folders and calls onReadyPending.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLStorageFailSafe;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PLClearStaleCacheJob extends Job<PLClearStaleCacheJob> {
	private static final String TAG = PLClearStaleCacheJob.class.getSimpleName();

	@Override
	public void go1() {
		PLSystemAPI.clearLegacyApps();
		// A config file naming either of two server hosts is deleted, and the in-memory config is
		// dropped so it is not reused.
		if (FileEx.exists(PLConfig.getFile())) {
			final String contents = FileEx.readString(PLConfig.getFile());
			if (
					StringUtils.containsIgnoreCase(contents, "https://unit.signage.example") ||
							StringUtils.containsIgnoreCase(contents, "https://sync.signage.example")
			) {
				PLStorage.deleteFile(PLConfig.getFile());
				PLConfig.clearCache();
			}
		}

		// In DATA this deletes every file named webcache-*.json and any file named
		// metaErrorRevision, case ignored.
		FileEx.walkFiles(PLStorage.getFolder(PLStorageFolderConstants.DATA), new FileEx.FileWalkCallback() {
			@Override
			public void onFile(File file) {
				if (
						StringEx.hasPrefix(file.getName(), "webcache-") &&
								StringUtils.equals(StringEx.getExtension(file), "json")
				) {
					FileEx.deleteFile(file);
				}
				if (StringEx.equalsIgnoreCase(file.getName(), "metaErrorRevision")) {
					FileEx.deleteFile(file);
				}
			}
		});

		// Sync JSON files that fail validation are deleted; missing files are left alone.
		try {
			File jsonFile = PLSyncJob.getLocalFile();
			if (jsonFile.exists()) {
				if (!FileEx.isValidJson(jsonFile)) {
					FileEx.deleteFile(jsonFile);
				}
			}
			jsonFile = PLSyncJob.getFile();
			if (jsonFile.exists()) {
				if (!FileEx.isValidJson(jsonFile)) {
					FileEx.deleteFile(jsonFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Taken before any step below; true when the FILES folder exists, and it gates the
		// accessory purge, the CACHE delete and the PLClearCache run further down.
		final boolean hasPendingScriptSync = PLStorage.getFolder(PLStorageFolderConstants.FILES).exists();
		try {
			if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitTypeFromSystemProvider())) {
				// Marker pattern: if the marker is missing or differs from the resource, the new
				// value is written and the action runs only if that write succeeds. E.g. marker 3
				// and resource 4 writes 4 and clears the sync; on the next start both are 4 and
				// nothing happens.
				final File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "upgradedPuscoRevision");
				final int expectedRevision = ResourcesEx.getInteger(R.integer.UpgradedPuscoRevision);
				if (!file.exists() || expectedRevision != FileEx.readLong(file)) {
					if (FileEx.writeInt(file, expectedRevision)) {
						PLSyncJob.clear();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean rebootRequired = false;

		try {
			// A successful clean asks for a reboot, which is handled near the end.
			if (AdupsCleaner.isRequired()) {
				AdupsCleaner.clean();
				rebootRequired = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A .nomedia file tells Android's media scanner to skip the DATA folder.
			final File noMediaFile = PLStorage.getFile(PLStorageFolderConstants.DATA, ".nomedia");
			PLStorage.createNewFile(noMediaFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (hasPendingScriptSync) {
			try {
				PLStoragePurger.purgeAccessoryFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		try {
			// On OTA-updated units the three script folders get global permissions and accessory
			// files are purged.
			if (UnitTypeConstants.isOtaUpdated()) {
				FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.SCRIPTS));
				FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.SCRIPTS_DATA));
				FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.SCRIPTS_STATIC));
				PLStoragePurger.purgeAccessoryFiles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (PLStorageFailSafe.isSupported()) {
				PLStorageFailSafe.getInstance().create();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "dataCacheRevision");
			final int expectedDataCacheRevision = ResourcesEx.getInteger(R.integer.DataCacheRevision);
			// Same marker pattern; the CACHE folder is deleted only if FILES existed, yet the
			// marker is still written, so a skipped delete is not retried later.
			if (!file.exists() || expectedDataCacheRevision != FileEx.readLong(file)) {
				if (FileEx.writeInt(file, expectedDataCacheRevision)) {
					if (hasPendingScriptSync) {
						FileEx.deleteDirectory(PLStorage.getFolder(PLStorageFolderConstants.CACHE));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "dataRevision");
			final int expectedDataRevision = ResourcesEx.getInteger(R.integer.DataRevision);
			if (!file.exists() || expectedDataRevision != FileEx.readLong(file)) {
				if (FileEx.writeInt(file, expectedDataRevision)) {
					if (hasPendingScriptSync) {
						// The full clear is handed to PLClearCache. This job reports ready 10 s
						// after that job fires its listener, and the return skips the reboot and
						// folder clearing.
						final PLClearCache job = new PLClearCache();
						job
								.OnBusyListeners.add(new OnReadyListener<PLClearCache>() {
									@Override
									public void onReady(PLClearCache job) {
										ThreadEx.runOnUIThread(() -> {
											PLClearStaleCacheJob.this.onReady();
										}, 10000);
									}
								});
						job.go();
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rebootRequired) {
			try {
				File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "cachereboot.dat");
				// The cachereboot.dat marker limits this reboot to one time: once the file exists,
				// later starts fall through to the normal cleanup instead.
				if (!file.exists() && FileEx.createNewFile(file)) {
					PLSystemAPI.reboot("Clear cache restart");
					// If the process is still alive 10 s after the reboot request, the job
					// completes anyway.
					ThreadEx.runOnUIThread(() -> {
						this
								.onReady();
					}, 10000);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Each folder is cleared in its own try so a failure in one does not block the others.
		try {
			PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.TEMP));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.CACHE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.FILL));
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "reboot-offline.dat"));

		onReadyPending();

	}
}
