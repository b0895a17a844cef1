/*
 * Holds a js string and a css string and turns them into a JSONObject, returning null if building
 * the object throws.
 */
package com.pelnoro.media_unit.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class QuicknoteLibraryInfo {
    public String js;
    public String css;

    public JSONObject toJSON() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // org.json removes a key whose value is null, so an unset field is simply absent from
            // the result.
            result.put("js", js);
            result.put("css", css);
        }
        catch(JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
