/*
 * Prepares the device for an OTA update as a Job. On KitKat, go1 first writes the current network
 * configuration to a fixed file and copies persistent data into the OTA safe-data folder, then
 * hands off to go2 on the job's executor. go2 asks the system to prepare for OTA and signals
 * readiness through the inherited onReadyPending after 30 s. OTAUpdater waits for that readiness
 * before it downloads or installs.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

public class OTAPreparer extends Job<OTAPreparer>
{
	private static final String TAG = OTAPreparer.class.getName();
	private static final int TIMEOUT_30SEC = (30 * 1000); // (30 sec)

	@Override
	public void go1()
	{
		Log.d(TAG, "Start saving ota data.1");

		// Only on API 19. Each block catches and prints its own exception, so a failure in one
		// still lets the next block and go2 run.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
			try
			{
				File networkConfigFile = new File("/data/pelnoro/conf/network.conf");
				FileEx.writeString(networkConfigFile, NetworkManagerEx.getConfigurations().toString());
				FileEx.setGlobalPermission(networkConfigFile);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		Log.d(TAG, "Start saving ota data.2");

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
			try
			{
				File dataFolder = PLStorage.getFolder(PLStorageFolderConstants.DATA);
				File safeFolder = PLStorage.getFolder(PLStorageFolderConstants.OTA_SAFE_DATA);
				// Lists files recursively through every subfolder of the data folder.
				Collection<File> filesToCopy = FileUtils.listFiles(dataFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
				for (File fileToCopy : filesToCopy)
				{
					// Skips, ignoring case, the listed file names, any name containing resources_,
					// and any file whose absolute path contains one of the listed folder segments;
					// everything else is copied.
					if (StringUtils.equalsIgnoreCase(fileToCopy.getName(), "ping") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "diskHeap") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "tempota.zip") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "dataRevision") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "orientation.dat") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "update-daily.dat") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "dataCacheRevision") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "bootup-soundlevel") ||
						StringUtils.equalsIgnoreCase(fileToCopy.getName(), "update-oneshot.dat") ||
						StringUtils.containsIgnoreCase(fileToCopy.getName(), "resources_") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/temp/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/apps/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/fill/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/cache/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/trash/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/files/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/assets/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/resources/") ||
						StringUtils.containsIgnoreCase(fileToCopy.getAbsolutePath(), "/metadata/"))
					{
						continue;
					}

					// Keeps the path relative to the data folder, so data/a/b.dat lands at
					// safe/a/b.dat.
					File fileToWriteTo = new File(safeFolder.getAbsolutePath() + "/" + fileToCopy.getAbsolutePath().substring(dataFolder.getAbsolutePath().length()));
					// An existing copy is not overwritten, but its permissions are reset either
					// way.
					if (!fileToWriteTo.exists())
					{
						FileEx.copyFile(fileToCopy, fileToWriteTo);
					}
					FileEx.setGlobalPermission(fileToWriteTo);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		Log.d(TAG, "Start saving ota data.3");

		// go2 runs asynchronously, so go1 returns before OTA preparation finishes.
		getExecutor().execute(this::go2);

		Log.d(TAG, "Start saving ota data.4");
	}

	//---

	protected void go2()
	{
		PLSystemAPI.prepareForOta();
		// Readiness is signalled 30 s after prepareForOta returns, on the same executor.
		ThreadEx.runOnExecutor(getExecutor(), this::onReadyPending, TIMEOUT_30SEC);
	}
}
