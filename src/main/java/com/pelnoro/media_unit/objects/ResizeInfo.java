/*
 * A target size with an enabled flag, either read from JSON or built directly. Static helpers test
 * whether it is empty, check whether a crop region fits inside it, and format it as a
 * comma-separated info string.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.Locale;

import org.json.JSONException;

public class ResizeInfo {

    /**
     * Enabled but 0 by 0, so isEmpty still reports it as empty.
     */
    public static ResizeInfo EMPTY = new ResizeInfo(true, 0, 0);

    public int width, height;
    public boolean enabled;

    public boolean contains(CropInfo region) {
        if (region == null) return false;
        // Only the right and bottom edges are checked: with a width of 1920, a region at x 100
        // with width 1820 ends at exactly 1920 and still fits.
        if (region.x + region.width > width) return false;
        if (region.y + region.height > height) return false;
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        // enabled is not compared, and hashCode also uses only width and height, which keeps the
        // two consistent.
        if (!(obj instanceof ResizeInfo)) return false;
        ResizeInfo other = (ResizeInfo)obj;
        if (width != other.width) return false;
        if (height != other.height) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return width ^ height;
    }

    /**
     * Empty when the value is null, disabled, or has a zero width or height.
     */
    public static boolean isEmpty(ResizeInfo value) {
        if (value == null) return true;
        if (!value.enabled) return true;
        if (value.width == 0 || value.height == 0) return true;
        return false;
    }

    public static ResizeInfo createFromJSON(final JSONObjectEx data) {
        if (data == null) return null;
        return new ResizeInfo(data);
    }

    public ResizeInfo(boolean enabled, int width, int height)
    {
        this.width = width;
        this.height = height;
        this.enabled = enabled;
    }

    public ResizeInfo(final JSONObjectEx data)
    {
        onDataJSON(data);
    }

    public void onDataJSON(final JSONObjectEx data)
    {
        try {
            // Keys are read in this order; a missing key throws and stops the rest, which keep
            // their previous values (0 or false on a new object).
            enabled = data.getBoolean("enabled");
            width = data.getInt("width");
            height = data.getInt("height");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public static String toInfoString(ResizeInfo resizeInfo)
    {
        if (resizeInfo == null) {
            return "0,0,0";
        }
        // Produces "enabled,width,height", for example "1,1920,1080"; Locale.ENGLISH keeps the
        // digits in ASCII.
        return String.format(Locale.ENGLISH, "%d,%d,%d", resizeInfo.enabled ? 1 : 0, resizeInfo.width, resizeInfo.height);
    }

    public static String toInfoString(ResizeInfo resizeInfo, CropInfo cropInfo)
    {
        // Adds the crop info string after the resize string, separated by a comma.
        return String.format(Locale.ENGLISH, "%s,%s", toInfoString(resizeInfo), CropInfo.toInfoString(cropInfo));
    }
}
