/*
 * Batches runnables posted close together into one UI-thread pass, using a shared static list as
 * the open batch; runOnUIThread waits its own delay, then joins whichever batch is open.
 */
package com.pelnoro.media_unit.views;

import android.util.Log;

import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.ArrayList;
import java.util.List;

public class SyncThreadEx
{
	private static final String TAG   = "SyncThreadEx";
	private static final int    DELAY = 20;

	private static List<Runnable> runs = new ArrayList<>();

	// Collects runnables queued within DELAY ms and runs them together in one UI-thread pass
	public static void runNow(Runnable run)
	{
		runs.add(run);

		// Only the first runnable added to an empty list schedules the flush; later ones within
		// DELAY just join it.
		if (ListsEx.size(runs) == 1)
		{
			ThreadEx.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (ListsEx.isEmpty(runs)) return;

					Log.d(TAG, String.format("Run %d runnables", ListsEx.size(runs)));

					List<Runnable> tempRuns = runs;
					// Swapping in a fresh list first means runnables queued during the loop form a
					// new batch with their own flush.
					runs = new ArrayList<>();

					for (Runnable runnable : tempRuns)
						runnable.run();
				}
			}, DELAY);
		}
	}

	public static void runOnUIThread(Runnable run, long delay)
	{
		ThreadEx.runOnUIThread(() -> SyncThreadEx.runNow(run), delay);
	}
}
