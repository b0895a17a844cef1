/*
 * Saves the running screen state to resume.dat after each rendered layer and restores it on
 * startup. Restoring needs the feature flag on, no required health status, and an existing file.
 * onStartup chooses resumeState when a resume is available and start otherwise, and both paths end
 * in start. The lazily created singleton holds the started flag, so the render listener is
 * registered only once. An existing nosaveresume.dat in the data folder suppresses every save.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class PLResumeService
{
		private static final String TAG = "PLResumeService";
		private static PLResumeService instance;
		private boolean isStarted;

		public static boolean isSupported()
		{
				return ApplicationEx.getInstance().getResources().getBoolean(R.bool.FeaturePlaylistResume);
		}

		/**
		 * A required health status rules out resuming even when a saved file exists.
		 */
		private static boolean isResumeAvailable()
		{
				if (!isSupported())
						return false;
				if (ActivityMain.isHealthStatusRequired())
						return false;
				return getFile().exists();
		}

		public static void onStartup()
		{
				if (!isSupported())
						return;

				if (isResumeAvailable())
				{
            /* Восстанавливает запущенное и включает обычное сохранение */
						getInstance().resumeState();
				} else
				{
            /* Включает обычное сохранение */
						getInstance().start();
				}
		}

		public static PLResumeService getInstance()
		{
				if (instance == null)
				{
						instance = new PLResumeService();
				}
				return instance;
		}

		public void start()
		{
				// Without this guard a second call would add another listener and save twice per
				// rendered layer.
				if (isStarted)
						return;

				isStarted = true;
            /* Сохраняем после отрисовки каждого слоя */
				PLScreenView.getInstance().OnScreenListeners.add(new OnScreenListenerSimple()
				{
						@Override
						public void onLayerRendered(PLScreenView screenView, PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> viewItem)
						{
								saveStatePending();
						}
				});
		}

		public static File getFile()
		{
				return PLStorage.getFile(PLStorageFolderConstants.DATA, "resume.dat");
		}

		private void saveStatePending()
		{
				/* Если файл существует, то просто не сохраняем */
				File nosaveResume = PLStorage.getFile(PLStorageFolderConstants.DATA, "nosaveresume.dat");
				if (nosaveResume.exists())
						return;

            /* Состояние запущенного сохраняем */
				saveState();
		}

		public void saveState()
		{
				Log.d(TAG, "Save state");
				// The state is captured with the snapshot option and serialised as JSON. Because
				// the write is asynchronous, the second log line does not mean the file is on disk
				// yet.
				PLScreenView.State state = PLScreenView.getInstance().getRunningState(PLPlayerPlaylist.Options.ofSnapshot(true));
				FileEx.writeStringAsync(getFile(), state.toJSON().toString());
				Log.d(TAG, "Saved state (async)");
		}

		public void resumeState()
		{
				Log.d(TAG, "Loading resume state");
				// Only a non-null result from tryParse counts as loaded. On failure, saving still
				// starts below.
				boolean isLoaded = PLScreenView.State.tryParse(getFile()) != null;
				if (isLoaded)
				{
						Log.d(TAG, "Loaded resume state");
				}
            /* Начинает сохранение после попытки загрузки */
				start();
		}
}
