/*
 * Detects GIF files by their six-byte header and decides whether a GIF is animated by decoding it
 * with android.graphics.Movie. Each answer is cached per path in a 30-entry LruCache and saved in
 * PLFileMetaData under isAnimatedGif_v3, so later calls can skip the decode.
 */
package com.pelnoro.shared.objects;

import android.graphics.Movie;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;

public class MultiMediaEx
{
	private static LruCache<String,Boolean> _isAnimatedGifCache = new LruCache<>(30);


	private static boolean isAnimatedGifMagic(String path){
		try
		{
			if (StringEx.isEmpty(path)) return false;
			File file = new File(path);
			if (file.length() <= 35 - 2) return false;

			byte[] buf = new byte[6];
			try (FileInputStream fis = new FileInputStream(file))
			{
				if (fis.read(buf, 0, 6) != 6) return false; // not gif
				String headerStr = new String(buf);
				if ("GIF87a".equalsIgnoreCase(headerStr) || "GIF89a".equalsIgnoreCase(headerStr))
				{
					// test for the animation marker block after the header
					byte[] marker = new byte[2];
					final long offGCE = 775;
					// skip may return fewer bytes than requested, and any shortfall makes the file
					// count as not animated.
					if (fis.skip(offGCE) != offGCE || fis.read(marker, 0, 2) != 2) return false; // not gif
					Log.d(MultiMediaEx.class.getName(),"Magic markers : "+marker[0]+":"+marker[1]);
					if (marker[0] == '!' && marker[1] == (byte) 0xF9) {
						return true;
					}else if(marker[0] == '\\' && marker[1] == (byte) 0xB6)
					{
						return true;
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;

	}

	public static boolean isGifMagic(String path)
	{
		try
		{
			if (StringEx.isEmpty(path))
				return false;
			File file = new File(path);
			if (file.length() <= 35 - 2)
				return false;

			byte[] buf = new byte[6];
			try (FileInputStream fis = new FileInputStream(file))
			{
				// A read shorter than six bytes means the header cannot be checked, so the file
				// counts as not a GIF.
				if (fis.read(buf, 0, 6) != 6)
					return false; // not gif
				String headerStr = new String(buf);
				// The match ignores case and accepts both GIF87a and GIF89a headers.
				if ("GIF87a".equalsIgnoreCase(headerStr) ||
						"GIF89a".equalsIgnoreCase(headerStr))
				{
					return true;
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	public static boolean isAnimatedGif(String path)
	{
		if (StringEx.isEmpty(path))
			return false;

		// The in-memory cache answers first, so only a miss touches the file system.
		Boolean ret = _isAnimatedGifCache.get(path);

		if (ret == null)
		{
			ret = false;
			File f = new File(path);
			boolean exists = f.exists();

			if (exists)
			{
				boolean isGif = false;
				try
				{
					if (PLFileMetaData.has(new File(path),"isAnimatedGif_v3"))
					{
						// A stored metadata flag is used directly; isGif then stays false, so no
						// decode follows.
						ret = PLFileMetaData.get(new File(path)).getBoolean("isAnimatedGif_v3");
					}else
					{
						isGif = isGifMagic(path);
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (isGif)
				{
					try
					{
						// The whole file is read into one array sized from its length, and readLen
						// bounds the decode in case fewer bytes arrive.
						byte[] b = new byte[(int) new File(path).length()];
						int readLen;
						try (FileInputStream sr = new FileInputStream(path))
						{
							readLen = sr.read(b);
						}
						Movie movie = Movie.decodeByteArray(b, 0, readLen);
						// The file counts as animated only when Movie reports a positive width,
						// height and duration.
						boolean isAnimated = movie.width()>0&&movie.height()>0&&movie.duration()>0;
						PLFileMetaData.get(new File(path)).put("isAnimatedGif_v3",isAnimated);
						// If the decode throws, ret stays false and no metadata is written, but
						// that false is still cached below.
						ret = isAnimated;
					} catch (Exception ignored)
					{
					}
				}
				// Only existing files are cached, so a missing path returns false and is checked
				// again on the next call.
				_isAnimatedGifCache.put(path,ret);
			}
		}

		return ret;
	}

	public static boolean isAnimatedGif(File file)
	{
		if(file==null) return false;
		return isAnimatedGif(file.getAbsolutePath());
	}
}
