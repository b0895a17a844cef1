/*
 * Parses a point from the "x" and "y" integers of a JSON object; if a key is missing the error is
 * printed and the remaining fields keep their previous values.
 */
package com.pelnoro.shared.objects;

import org.json.JSONException;

public class PointEx {

    public int x;
    public int y;

    public PointEx() {
    }

    public PointEx(JSONObjectEx data) {
        onDataJSON(data);
    }

    public void onDataJSON(JSONObjectEx data) {
        try {
            x = data.getInt("x");
            y = data.getInt("y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
