/*
 * Records one showing of a view: the view, its start and end times and a counter, with id and key
 * copied from the view at construction and set to 0 and null when the view is null. toJSON
 * serialises these fields, and equals compares states by the copied key, so two null keys match.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.DateEx;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLViewState {
    public PLView view;
    public String key;
    public long id;
    public int counter;
    public int duration;
    public Date startDate;
    public Date endDate;

    public PLViewState(PLView view, Date startDate, Date endDate, int counter) {
        this.view = view;
        this.counter = counter;
        this.endDate = endDate;
        this.startDate = startDate;
        id = view != null ? view.id : 0;
        key = view != null ? view.key : null;
        // Duration is end minus start in milliseconds, so 10:00:00 to 10:00:30 gives 30000. With
        // no endDate it is 0, and a non-null endDate requires a non-null startDate.
        duration = (int)(endDate != null ? endDate.getTime() - startDate.getTime() : 0);
    }

    public static boolean equals(PLViewState a, PLViewState b) {
        return StringUtils.equals(a != null ? a.key : null, b != null ? b.key : null);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("counter", counter);
            json.put("duration", duration);
            if(endDate != null) {
                json.put("endDate", DateEx.convertToUTCString(endDate));
            }
            json.put("startDate", DateEx.convertToUTCString(startDate));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
