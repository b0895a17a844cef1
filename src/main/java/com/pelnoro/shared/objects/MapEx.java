/*
 * Null-tolerant helpers for java.util.Map: copying with an optional key filter, merging, lookups
 * with fallback keys, case-insensitive TreeMap conversions, and conversions between maps and
 * org.json JSONObject. isEmpty treats null as empty and guards most methods, but toJSON, toJSON2,
 * toJSON3, getAnyValue, of(JSONObject) and createFromJson need a non-null argument.
 */
package com.pelnoro.shared.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MapEx
{
	public static <K,V> void putAll(Map<K,V> dest,Map<K,V> src,Predicate<K> check)
	{
		if (!MapEx.isEmpty(src))
		{
			for (K key : src.keySet())
			{
				// A null predicate copies every key; otherwise keys the predicate rejects are
				// skipped, and any entries dest already holds under those keys are kept.
				if(check!=null&&!check.apply(key)) continue;
				V v = src.get(key);
				dest.put(key, v);
			}
		}
	}
	
	public static <K,V> void putAll(Map<K,V> dest,Map<K,V> src)
	{
		putAll(dest,src,null);
	}
	
	/**
	 * Calls remove again for as long as containsKey still reports the key.
	 */
	public static <K,V> void removeAll(Map<K,V> collectionMap,K key)
	{
		while(collectionMap.containsKey(key)) collectionMap.remove(key);
	}
	
	public static int size(Map<?, ?> v)
	{
		return v!=null?v.size():0;
	}
	
	/**
	 * The later map wins, so a={k=1} and b={k=2} give k=2; the result is a new HashMap, never
	 * null, and neither input is changed.
	 */
	public static Map<String, String> merged(Map<String, String> a, Map<String, String> b)
	{
		Map<String, String> newMap = new HashMap<String, String>();

		if (!MapEx.isEmpty(a))
			newMap.putAll(a);

		if (!MapEx.isEmpty(b))
			newMap.putAll(b);

		return newMap;
	}

	public static Object getAny(Map<String, Object> mp, String... keys)
	{
		if (!isEmpty(mp))
		{
			// Keys are tried in argument order, and a key that is present with a null value still
			// wins, returning null.
			for (String k : keys)
			{
				if (mp.containsKey(k))
					return mp.get(k);
			}
		}

		return null;
	}

	/**
	 * Puts into the caller's map and returns that same map, so calls can be chained on an existing
	 * instance.
	 */
	public static <T,V> Map<T,V> of(Map<T,V> hack,T key, V value)
	{
		hack.put(key, value);
		return hack;
	}

	public static <T,V> Map<T,V> of(Map<T,V> hack,T key, V value, T key1, V value1)
	{
		hack.put(key, value);
		hack.put(key1, value1);
		return hack;
	}

	public static <T, V> Map<T, V> of(T key, V value)
	{
		return of(new HashMap<>(), key, value);
	}

	public static String getAnyValue(Map<String, String> map)
	{
		// The map's iteration order decides which non-empty value is returned, and null comes back
		// when every value is null or empty.
		for (String key : map.keySet())
		{
			String value = map.get(key);
			if (!StringUtils.isEmpty(value))
				return value;
		}

		return null;
	}
	
	public static Map<String, Object> of(JSONObject el)
	{
		Map<String, Object> map = new HashMap<>();
		for (String k : ListsEx.of(el.keys()))
		{
			try
			{
				map.put(k, el.get(k));
			} catch (JSONException e)
			{
				// The JSONException is rethrown unchecked, so one failing key aborts the whole
				// conversion.
				throw new RuntimeException(e);
			}
		}
		
		return map;
	}

	public static TreeMap<String, String> trimToEmpty(TreeMap<String, String> target)
	{
		// A non-null map comes back unchanged even if it is not case-insensitive; only null is
		// replaced, by an empty case-insensitive map.
		if (target != null)
			return target;

		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	public static TreeMap<String, String> toCaseInsensitiveHashMap(Map<String, String> map)
	{
		// With CASE_INSENSITIVE_ORDER, keys that differ only in case collapse, so {"A"=1, "a"=2}
		// ends up as a single entry.
		TreeMap<String, String> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (map != null && !isEmpty(map))
		{
			treeMap.putAll(map);
		}

		return treeMap;
	}

	public static Map<String, String> toStringHashMap(Map<String, Object> src)
	{
		// convert values to strings
		Map<String, String> newMap = new HashMap<>();

		if (!isEmpty(src))
		{
			for (String key : src.keySet())
			{
				// String.valueOf turns a null value into the text "null" instead of dropping the
				// key.
				newMap.put(key, String.valueOf(src.get(key)));
			}
		}

		return newMap;
	}

	public static Map<String, Object> toObjectHashMap(Map<String, String> src)
	{
		Map<String, Object> newMap = new HashMap<>();

		if (!isEmpty(src))
		{
			for (String key : src.keySet())
			{
				newMap.put(key, src.get(key));
			}
		}

		return newMap;
	}

	public static <K,V> boolean isEmpty(Map<K,V> map)
	{
		return map == null || map.isEmpty();
	}

	public static JSONObject toJSON(Map<String, String> map)
	{
		JSONObject json = new JSONObject();

		for (String key : map.keySet())
		{
			String value = map.get(key);
			try
			{
				// In org.json, putting a null value removes the key, so null map values leave no
				// entry.
				json.put(key, value);
			} catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}

		return json;
	}

	public static JSONObject toJSON2(Map<String,Object> map)
	{
		JSONObject json = new JSONObject();

		for (String key : map.keySet())
		{
			// Every value is turned into a string first, so 5 becomes "5" and null becomes "null".
			String value = String.valueOf(map.get(key));
			try
			{
				json.put(key, value);
			} catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}

		return json;
	}

	public static JSONObject toJSON3(Map<String,Object> map)
	{
		JSONObject json = new JSONObject();

		for (String key : map.keySet())
		{
			Object value = (map.get(key));
			try
			{
				// Nested maps are converted recursively; any other value, including a list, is put
				// as it is.
				if(value instanceof Map)
				{
					json.put(key, toJSON3((Map<String,Object>)value));
				} else
				{
					json.put(key, value);
				}
			} catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}

		return json;
	}

	public static Map<String,String> createFromJson(JSONObject json)
	{
		HashMap<String,String> map = new HashMap<>();

		for (String key : ListsEx.of(json.keys()))
		{
			try
			{
				// A key whose getString call throws is printed and left out, while the remaining
				// keys are still copied.
				String value = json.getString(key);
				map.put(key, value);
			}catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return map;
	}
}
