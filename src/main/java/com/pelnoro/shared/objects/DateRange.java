/*
 * Holds an optional start and end Date and writes them into a JSONObject as UTC strings from
 * DateEx. transformToJSON offers toJSON as a Function value for code that takes one.
 */
package com.pelnoro.shared.objects;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateRange {

    public static Function<DateRange,JSONObject> transformToJSON = new Function<DateRange,JSONObject>() {
        @Override
        public JSONObject apply(DateRange value) {
            return value.toJSON();
        }
    };

    public Date startDate;
    public Date endDate;

    public DateRange(Date startDate,Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Null DateComponents give a null bound, which toJSON later leaves out.
     */
    public DateRange(DateComponents startDate,DateComponents endDate) {
        this(startDate != null ? startDate.toDate() : null,endDate != null ? endDate.toDate() : null);
    }

    /**
     * A key is written only for a non-null bound, so a range with only a start yields just
     * "startDate". On JSONException the partly filled object is still returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (this.startDate != null) {
                json.put("startDate", DateEx.convertToUTCString(this.startDate));
            }
            if (this.endDate != null) {
                json.put("endDate", DateEx.convertToUTCString(this.endDate));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
