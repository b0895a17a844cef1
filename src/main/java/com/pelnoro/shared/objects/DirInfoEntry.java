/*
 * Holds a package-visible size, count and path and writes them to a JSONObject under those key
 * names. A JSONException is printed and the partial object returned.
 */
package com.pelnoro.shared.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DirInfoEntry {
    long size;
    long count;
    String path;

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("size",this.size);
            json.put("count",this.count);
            json.put("path",this.path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
