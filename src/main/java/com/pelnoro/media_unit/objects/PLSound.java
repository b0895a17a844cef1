/*
 * Describes one sound of a given kind, sourced from a file, a link or a resource id, and maps it
 * to its place on disk. getFile prefers an explicit file, then a resource (which has no file),
 * then a name in the files folder built from the kind code and the link's MD5. exists counts a
 * resource as always present. The static helpers name and delete the cached copy for a kind in the
 * data folder.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLSoundConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.ChecksumUtils;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;

/**
 * Звук
 */
public class PLSound
{
		public PLSoundConstants kind;
		/* Размер файла */
		public long size = FIXED_FILE_SIZE;
		/* Ссылка */
		public String link;
		/* Или файл на диске */
		public File file;
		public int resId;

		/* Размер файла */
		private static final long FIXED_FILE_SIZE = 50 * 1024;

		/**
		 * Поддерживается только на Pusco RK3399
		 */
		public static boolean isSupported()
		{
				return UnitTypeConstants.isPuscoRk3399(UnitTypeConstants.getUnitType());
		}

		public PLSound(PLSoundConstants kind, File file)
		{
				this.kind = kind;
				this.file = file;
		}

		public PLSound(PLSoundConstants kind, String link)
		{
				this.kind = kind;
				this.link = link;
		}

		public PLSound(PLSoundConstants kind, int resId)
		{
				this.kind = kind;
				this.resId = resId;
		}

		/**
		 * Удаляем кеш для начального звука
		 */
		public static void clearSoundCache()
		{
				// Only the startup sound's cached copy is removed; other kinds keep theirs.
				FileEx.deleteFile(getFile(PLSoundConstants.STARTUP));
		}

		/**
		 * Файл звука в каталоге данных
		 */
		public static File getFile(PLSoundConstants kind)
		{
				return PLStorage.getFile(PLStorageFolderConstants.DATA, String.format("soundFile_%s.mp3", kind.getCode()));
		}

		public File getFile()
		{
				// The source is chosen in the order file, then resource id, then link. A resource
				// yields null, so callers must not assume a File.
				if (this.file != null)
				{
						/* Из файла */
						return this.file;
				}
				else if (this.resId != 0)
				{
            /* Ресурс */
						return null;
				}
				else
				{
						/* Из ссылки */
						return PLStorage.getFile(PLStorageFolderConstants.FILES, String.format("soundFile_%s_%s.mp3", this.kind.getCode(), StringEx.trimToString(ChecksumUtils.getMD5(this.link), "")));
				}
		}

		public boolean exists()
		{
				// The resource case must come first, because getFile returns null for it and
				// calling exists on that null would fail.
				if (this.resId != 0)
				{
						/* Из ресурса */
						return true;
				}
				return getFile().exists();
		}
}
