/*
 * A plain integer rectangle that can be read from JSON. It accepts either "left"/"top" or "x"/"y"
 * for the origin.
 */
package com.pelnoro.shared.objects;

import org.json.JSONException;

public class RectEx {
    public int x;
    public int y;
    public int width;
    public int height;

    public RectEx() {}

    public static RectEx createFromJSON(JSONObjectEx json) {
        if(json == null)
            return null;
        return new RectEx(json);
    }

    /**
     * If a key is missing, the exception is printed and every field from that one onward stays 0.
     * For example, {"left":5,"top":7,"width":10,"height":4} gives x=5 and y=7.
     */
    public RectEx(JSONObjectEx json) {
        try {
            x = json.getInt(json.has("left") ? "left" : "x");
            y = json.getInt(json.has("top") ? "top" : "y");
            width = json.getInt("width");
            height = json.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RectEx(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static boolean isEmpty(RectEx  rect) {
        return rect == null || rect.isEmpty();
    }

    /**
     * A rectangle is empty only when all four values are zero, so 0,0,0,5 is not empty.
     */
    public boolean isEmpty() {
        return x == 0 && y == 0 && width == 0 && height == 0;
    }
}
