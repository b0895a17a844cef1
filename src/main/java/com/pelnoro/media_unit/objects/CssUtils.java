/*
 * Parses small CSS-style fragments: a name:value declaration, a size split into number and unit,
 * and a color given as rgb(r, g, b), a basic color name or any form ColorUtils accepts. The two
 * Pair parsers return null rather than throw on bad input.
 */
package com.pelnoro.media_unit.objects;

import android.graphics.Color;
import android.util.Pair;

import com.pelnoro.shared.objects.ColorUtils;
import com.pelnoro.shared.objects.IntegerEx;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CssUtils {
	/**
	 *
	 * @return Pair.create("width", "100px")
	 */
	public static Pair<String,String> parseConfig(String config) {
		try {
			// StringUtils.split drops empty tokens, so input with fewer than two non-empty parts
			// fails on data[1] and yields null; parts past the second are ignored.
			String[] data = StringUtils.split(config, ":");

			return Pair.create(data[0], data[1]);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 *
	 * @return Pair.create("100", "px")
	 */
	public static Pair<String,String> parseSize(String source)  {
		try {
			int index = source.length();

			// Stops at the first non-digit, so "1.5em" splits into "1" and ".5em", and all-digit
			// input leaves an empty unit.
			for (int i = 0; i < source.length(); i++) {
				String c = source.substring(i, i + 1);

				if (!StringUtils.isNumeric(c)) {
					index = i;
					break;
				}
			}

			return Pair.create(source.substring(0, index), source.substring(index));
		} catch (Exception ex) {
		}

		return null;
	}

	public static int parseColor(String source, int defaultValue) {
		// The whole string must match; spaces are allowed around the parentheses and after the
		// commas, so "rgb(255, 0, 0)" gives pure red.
		Pattern p = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");

		Matcher m = p.matcher(source);

		if (m.matches()) {
			return Color.rgb(IntegerEx.valueOf(m.group(1)), IntegerEx.valueOf(m.group(2)), IntegerEx.valueOf(m.group(3)));
		}

		if (parseColorName(source) != null) {
			return ColorUtils.parseColor(parseColorName(source), defaultValue);
		}

		return ColorUtils.parseColor(source, defaultValue);
	}

	private static Map<String,String> getBuiltinColors() {
		// Case-insensitive keys, so "Red" and "RED" map to the same hex value.
		Map<String,String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		result.put("black", "#000000");
		result.put("silver", "#C0C0C0");
		result.put("gray", "#808080");
		result.put("white", "#FFFFFF");
		result.put("maroon", "#800000");
		result.put("red", "#FF0000");
		result.put("purple", "#800080");
		result.put("fuchsia", "#FF00FF");
		result.put("green", "#008000");
		result.put("lime", "#00FF00");
		result.put("olive", "#808000");
		result.put("yellow", "#FFFF00");
		result.put("navy", "#000080");
		result.put("blue", "#0000FF");
		result.put("teal", "#008080");
		result.put("aqua", "#00FFFF");

		return result;
	}

	private static String parseColorName(String source) {
		Map<String,String> builtinColors = getBuiltinColors();

		if (builtinColors.containsKey(source))  {
			return builtinColors.get(source);
		}

		return null;
	}
}
