/*
 * Calls PLExternalStorage.getDirectory for its side effects, ignores its return value, logs before
 * and after the call, and then completes the job.
 */
package com.pelnoro.media_unit.healthstatus;

import android.util.Log;

import com.pelnoro.media_unit.utils.PLExternalStorage;
import com.pelnoro.shared.objects.Job;

public class PLExternalStorageValidator extends Job<PLExternalStorageValidator>
{
	private static final String TAG = PLExternalStorageValidator.class.getSimpleName();

	@Override
	protected void go1()
	{
		Log.d(TAG, "PLExternalStorageValidator.1");
		PLExternalStorage.getDirectory();
		Log.d(TAG, "PLExternalStorageValidator.2");
		onReadyPending();
	}
}
