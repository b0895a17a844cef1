/*
 * Keeps a restart count in a data file. The first read loads the stored number and adds one, so
 * each process start counts itself. save writes the current value back asynchronously. The static
 * block makes that first read on a background thread.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;

public class PLRestartCounter
{
		private static long value;

		static
		{
            /* Читаем в фоне */
				ThreadEx.runOnBackgroundThread(new Runnable()
				{
						@Override
						public void run()
						{
								getValue();
						}
				});
		}

		private static File getFile()
		{
				return PLStorage.getFile(PLStorageFolderConstants.DATA, "restartcounter.dat");
		}

		public static void save()
		{
				FileEx.writeStringAsync(getFile(), String.valueOf(getValue()));
		}

		public static void reset()
		{
            /* Сбрасвываем и сохраняем */
				value = 0;
				// After a reset the field is 0 again, so the next getValue reloads this "0" and
				// reports 1.
				FileEx.writeStringAsync(getFile(), "0");
		}

		/**
		 * Счётчик перезапусков
		 */
		public static long getValue()
		{
				// Zero means "not loaded yet". The loaded value is the stored number plus one, so
				// a stored 4 gives 5.
				if (value == 0)
				{
						/* Если создаём новый, то читаем файл и увеличиваем на 1 (не 0!) */
						value = LongEx.valueOf(FileEx.readString(getFile())) + 1;
				}
				return value;
		}
}
