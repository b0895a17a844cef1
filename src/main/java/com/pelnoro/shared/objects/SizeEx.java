/*
 * A mutable integer width and height pair. It can be parsed from "WxH" text or JSON, compared,
 * rotated and reoriented. Several static overloads accept null where the instance methods would
 * not.
 */
package com.pelnoro.shared.objects;

import android.graphics.Point;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SizeEx {
    public static SizeEx EMPTY = new SizeEx(0, 0);
    public int w;
    public int h;
    public static boolean isEmpty(SizeEx size){
        return size == null ? true : size.isEmpty();
    }
    public boolean isEmpty() {
        // Empty when either side is 0, unlike RectEx, which needs all four values to be 0.
        return w == 0 || h == 0;
    }
     public SizeEx integral() {
        return new SizeEx(w, h);
    }
    public static SizeEx integral(SizeEx size) {
        return size != null ? size.integral() : null;
    }
    public SizeEx scaledBy(float scale) {
        // Each side is scaled and truncated toward zero. For example, 1920x1080 scaled by 0.333
        // gives 639x359.
        return valueOf((int) (w * scale), (int) (h * scale));
    }
    public static SizeEx valueOf(String str) {
        if(StringUtils.isEmpty(str))
            return null;

        return new SizeEx(str);
    }
    @Override
    public String toString() {
        // Produces text such as "1280x720", which SizeEx(String) parses back to the same size.
        return String.format(Locale.ENGLISH, "%dx%d", w, h);
    }
    @Override
    public int hashCode() {
        return ObjectEx.hashCode(w) ^ 29 ^ ObjectEx.hashCode(h);
    }
    @Override
    public boolean equals(Object other) {
        // Two sizes are equal when both w and h match.
        if(!(other instanceof SizeEx))
            return false;

        SizeEx otherSize = (SizeEx) other;
        if(otherSize.w != w) return false;
        if(otherSize.h != h) return false;

        return true;
    }
     public SizeEx(String str) {
        // "*" is treated like "x", so "1280*720" gives 1280 and 720. Text with fewer than two
        // parts leaves the size at 0x0.
        String[] parts = StringUtils.replace(str, "*", "x").split("x");
        if(parts.length > 1) {
            w = IntegerEx.valueOf(parts[0]);
            h = IntegerEx.valueOf(parts[1]);
        }
    }
     /**
      * A missing key prints the exception. If "width" is missing, h stays 0 as well.
      */
     public SizeEx(JSONObjectEx json) {
        try {
            w = json.getInt("width");
            h = json.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SizeEx() {
        super();
    }

    public boolean isLargerThan(SizeEx size) {
        // True when either side is larger. So 100x50 is larger than 80x60, and 80x60 is also
        // larger than 100x50. The argument must not be null.
        return w > size.w || h > size.h;
    }

    public SizeEx(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public SizeEx(Point size) {
        this.w = size.x;
        this.h = size.y;
    }
    public SizeEx(SizeEx size) {
        this.w = size.w;
        this.h = size.h;
    }

    public static SizeEx valueOf(int w, int h) {
        return new SizeEx(w, h);
    }

    public SizeEx getRotated(int degress) {
        // 90 and 270 swap the sides, and 0 and 180 keep them. Any other value, such as -90 or 360,
        // returns null.
        switch (degress) {
            case 90:
            case 270:
                return new SizeEx(h, w);
            case 180:
            case 0:
                return new SizeEx(w, h);
        }

        return null;
    }
    public boolean isPortrait() {
        // Strict comparison, so a square is neither portrait nor landscape.
        return h > w;
    }

    public boolean isLandscape() {
        return w > h;
    }

    public boolean isBox() {
        return w == h;
    }

    public SizeEx getPortrait() {
        return valueOf(Math.min(w, h), Math.max(w, h));
    }

    public SizeEx getLandscape() {
       return valueOf(Math.max(w, h), Math.min(w, h));
    }

    public static SizeEx getLandscape(SizeEx size) {
        return valueOf(Math.max(size.w, size.h), Math.min(size.w, size.h));
     }

    public static boolean isEqual(SizeEx size1, SizeEx size2) {
        // Null-safe: two nulls count as equal, and one null counts as unequal.
        if (size1 == null && size2 == null)
            return true;

        if (size1 == null || size2 == null)
            return false;

        if (size1.w != size2.w || size1.h != size2.h)
            return false;

        return true;
    }

    public static boolean isEqual(SizeEx size, int width, int height) {
        // A null size counts as 0x0, so isEqual(null, 0, 0) is true.
        int w1 = size != null ? size.w : 0;
        int h1 = size != null ? size.h : 0;

        return w1 == width && h1 == height;
    }
    public int getOrientation() {
        // Returns 1 only when h > w, so squares and wide sizes both give 2.
        return isPortrait() ? 1 : 2;
    }
    public SizeEx toOrientation(int orientation) {
        // 2 puts the longer side in w. Any other value puts the longer side in h.
        return orientation == 2 ? new SizeEx(Math.max(w, h), Math.min(w, h)) : new SizeEx(Math.min(w, h), Math.max(w, h));
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            // Uses the same "width" and "height" keys that the JSON constructor reads.
            json.put("width", w);
            json.put("height", h);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static SizeEx trimToSize(SizeEx size, SizeEx defValue) {
        return size == null ? defValue : size;
    }
}
