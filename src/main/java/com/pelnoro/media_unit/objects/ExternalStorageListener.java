/*
 * Points StorageListener at the directory returned by PLExternalStorage.getDirectory.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.PLExternalStorage;

import java.io.File;

public class ExternalStorageListener extends StorageListener {
	@Override
	protected File getPath() {
		return PLExternalStorage.getDirectory();
	}
}
