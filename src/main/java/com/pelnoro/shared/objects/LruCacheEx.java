/*
 * Empties an Android LruCache one key at a time and prints, rather than throws, any exception.
 */
package com.pelnoro.shared.objects;

import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

public class LruCacheEx
{
	public static <String,T> void removeAll(LruCache<String, T> item)
	{
		try
		{
			if (item != null)
			{
				// The keys are copied out of a snapshot first, so removing entries does not
				// disturb the loop over them.
				List<String> list = new ArrayList<>(item.snapshot().keySet());

				for (String url : list)
				{
					item.remove(url);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
