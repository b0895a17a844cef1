/*
 * Holds update parameters read from a JSON object, together with the server they came from.
 * createFromJSON returns null for null data; otherwise it fills the fields through onDataJSON. A
 * missing or mistyped key stops the filling at that key and leaves the later fields at their
 * defaults, with the error only printed.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

public class UpdateParams {
    public String server;

    public int modifiedDate;
    public int origChannel;
    public int origRegion;
    public String origRealm;

    /**
     * onDataJSON does not set this field, so it stays 0 unless a caller assigns it.
     */
    public int origRevision;

    public static UpdateParams createFromJSON(JSONObjectEx data, String server) {
        if(data == null) {
            return null;
        }

        UpdateParams o = new UpdateParams();
        o.onDataJSON(data);
        o.server = server;
        return o;
    }

    public void onDataJSON(JSONObjectEx data) {
        try {
            this.modifiedDate = data.getInt("modifiedDate");
            this.origChannel = data.getInt("origChannel");
            this.origRegion = data.getInt("origRegion");
            this.origRealm = data.getString("origRealm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
