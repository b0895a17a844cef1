/*
 * Holds a crop rectangle with an enabled flag, filled from constructor values or a JSON object,
 * and renders it as a comma-separated info string, optionally after a ResizeInfo string.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.Locale;

import org.json.JSONException;

public class CropInfo {
	public boolean						enabled;
	public int 							width;
	public int 							height;
	public int							x;
	public int 							y;

	/**
	 * Shared instance with zero size, so isEmpty treats it as empty even though enabled is true.
	 */
	public static CropInfo				EMPTY = new CropInfo(true, 0,0,0,0);

	public CropInfo() {
	}

	public CropInfo(boolean enabled, int x, int y, int cropWidth, int cropHeight) {
		this.enabled = enabled;
		this.x = x;
		this.y = y;
		this.width = cropWidth;
		this.height = cropHeight;
	}

	public CropInfo(JSONObjectEx json) {
		onDataJSON(json);
	}

	public static boolean isEmpty(CropInfo crop) {
		return crop == null || !crop.enabled || crop.width == 0 || crop.height == 0;
	}

	@Override
	public int hashCode() {
		// Like equals, this ignores enabled, so crops that differ only in that flag count as
		// equal.
		return x ^ y ^ width ^ height;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CropInfo)) return false;

		CropInfo other = (CropInfo)obj;

		if (x != other.x) return false;
		if (y != other.y) return false;
		if (width != other.width) return false;
		if (height != other.height) return false;

		return true;
	}

	public void onDataJSON(JSONObjectEx data) {
		try {
			// Fields are read in this order, and the first missing key stops reading, which leaves
			// the remaining fields at their earlier values.
			enabled = data.getBoolean("enabled");
			width = data.getInt("cropWidth");
			height = data.getInt("cropHeight");
			x = data.getInt("cropX");
			y = data.getInt("cropY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static CropInfo createFromJSON(JSONObjectEx json) {
		if (json == null) return null;

		CropInfo result = new CropInfo(json);

		return result;
	}

	public static String toInfoString(CropInfo cropInfo) {
		if (cropInfo == null) return "0,0,0,0,0";

		// Negates the offsets: an enabled crop with x=10, y=20 and size 100x50 becomes
		// "1,-10,-20,100,50".
		return String.format(Locale.ENGLISH, "%d,%d,%d,%d,%d", cropInfo.enabled ? 1 : 0, -cropInfo.x, -cropInfo.y, cropInfo.width, cropInfo.height);
	}

	public static String toInfoString(ResizeInfo resizeInfo, CropInfo cropInfo) {
		return String.format(Locale.ENGLISH, "%s,%s", ResizeInfo.toInfoString(resizeInfo), CropInfo.toInfoString(cropInfo));
	}


}
