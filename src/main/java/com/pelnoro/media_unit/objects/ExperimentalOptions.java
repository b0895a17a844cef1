/*
 * Holds named string options with case-insensitive keys, built from a query string, a map or the
 * "experimentalOptions" object of JSON. The values are read back as booleans, numbers, durations,
 * colors, lists or maps. Each parse overload returns null when there is nothing to hold, and EMPTY
 * hands out one shared read-only instance for callers that need a non-null value.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.shared.objects.ColorUtils;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ExperimentalOptions extends TreeMap<String,String> {
	public static ExperimentalOptions 		_EMPTY;

	public static ExperimentalOptions EMPTY() {
		// Created on the first call and reused afterwards.
		if (_EMPTY == null) {
			_EMPTY = new ExperimentalOptionsReadonly();
		}

		return _EMPTY;
	}

	public static ExperimentalOptions parse(String string) {
		return parse(URI.getParams(string));
	}

	public static ExperimentalOptions parse(Map<String,String> params) {
		// Empty input yields null rather than an empty instance.
		if (MapEx.isEmpty(params)) return null;

		ExperimentalOptions result = new ExperimentalOptions();

		result.putAll(params);

		return result;
	}

	public static ExperimentalOptions parse(JSONObjectEx params) {
		try {
			return parse(params.getStringMap("experimentalOptions"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public ExperimentalOptions() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Ignores this instance and reads from options, falling back to defaultValue when options is
	 * null.
	 */
	public boolean getBool(ExperimentalOptions options, String name, boolean defaultValue) {
		if (options == null) return defaultValue;

		return options.getBool(name, defaultValue);
	}

	public boolean getBool(ExperimentalOptions options, String name) {
		if (options == null) return false;

		return options.getBool(name);
	}

	public boolean getBool(String name) {
		if (!containsKey(name)) return false;

		return NumberUtils.parseBool(get(name));
	}

	public boolean getBool(String name, boolean defaultValue) {
		// A missing key gives the default; a present key is always parsed, so its value, not the
		// default, decides the result.
		if (!containsKey(name)) return defaultValue;

		return NumberUtils.parseBool(get(name));
	}

	public int getDuration(String name) {
		return getDuration(name, 0);
	}

	public int getDuration(String name, int defaultValue) {
		if (!containsKey(name)) return defaultValue;

		String value = get(name);

		// An empty value also gives the default; otherwise the result comes from
		// DateUtils.tryParseInterval.
		if (StringUtils.isEmpty(value)) return defaultValue;

		return DateUtils.tryParseInterval(value);
	}

	public int getColor(String name, int defaultValue) {
		return ColorUtils.parseColor(get(name), defaultValue);
	}

	public boolean isNumeric(String value) {
		return StringUtils.isNumeric(value);
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int defaultValue) {
		// As with getBool, the default applies only to a missing key, not to a present value that
		// fails to parse.
		if (!containsKey(name)) return defaultValue;

		return NumberUtils.parseInt(get(name));
	}

	public float getFloat(String name) {
		return getFloat(name, 0);
	}

	public float getFloat(String name, int defaultValue) {
		if (!containsKey(name)) return defaultValue;

		return NumberUtils.parseFloat(get(name));
	}

	public List<String> getStrings(String name, String separatorChars) {
		// Splits on any of separatorChars; a missing or empty value gives null.
		if (StringEx.isEmpty(get(name))) return null;

		return ListsEx.of(StringUtils.split(get(name), separatorChars));
	}

	public Map<String,String> getMap(String name, String separatorChars) {
		List<String> values = getStrings(name, separatorChars);

		if (ListsEx.isEmpty(values)) return null;

		// Created on the first item, so a list whose items all lack a colon returns an empty map
		// rather than null.
		Map<String,String> result = null;

		for (String item: values) {
			if (result == null) result = new HashMap<>();


			// Each item splits on ":" and items with fewer than two parts are skipped, so
			// "a:1,b,c:3" with separator "," gives {a=1, c=3}; this result's keys are
			// case-sensitive.
			List<String> pair = ListsEx.of(StringUtils.split(item, ":"));
			if (ListsEx.size(pair) < 2) continue;
			result.put(pair.get(0), pair.get(1));
		}

		return result;
	}

	public boolean has(String name) {
		return containsKey(name);
	}
}
