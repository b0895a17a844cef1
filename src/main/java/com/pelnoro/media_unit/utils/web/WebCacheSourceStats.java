/*
 * Holds hit and miss counters for one cache tier, which can be written as JSON and compared for
 * change detection.
 */
package com.pelnoro.media_unit.utils.web;

import org.json.JSONException;
import org.json.JSONObject;

public class WebCacheSourceStats {
    public long hitCount;
    public long hitRate;
    public long missCount;
    public long totalCount;

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("hitRate", this.hitRate);
            json.put("hitCount", this.hitCount);
            json.put("missCount", this.missCount);
            json.put("totalCount", this.totalCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only hitCount and missCount are compared; totalCount and hitRate do not affect equality, so
     * change detection sees only hit and miss movement.
     */
    public static boolean equals(WebCacheSourceStats a, WebCacheSourceStats b) {
        if (a == b) {
            return true;
        }
        return (a == null || b == null || a.hitCount != b.hitCount || a.missCount != b.missCount) ? false : true;
    }
}
