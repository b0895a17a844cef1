/*
 * Gives one read interface over either an Android Cursor row or a JSONObjectEx, chosen by the
 * constructor used. Each getter checks the parent's type on every call and returns 0, 0L or null
 * when a column is missing, the cursor is in an invalid state, or the JSON lookup fails. As a
 * result, callers cannot tell an absent value from a zero.
 */
package com.pelnoro.shared.objects;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class CursorEx {
    /**
     * Holds a Cursor or a JSONObjectEx; any other non-Cursor value fails with ClassCastException
     * in the getters.
     */
    public Object parent = null;

    public CursorEx(Cursor parent) {
        this.parent = parent;
    }

    public CursorEx(JSONObjectEx parent) {
        this.parent = parent;
    }

    public int getInt(String key) {
        if (parent instanceof Cursor) {
            try {
                // getColumnIndex returns -1 for an unknown column, which falls through to the
                // default return.
                int ret = ((Cursor)parent).getColumnIndex(key);
                if (ret != -1) {
                    return ((Cursor)parent).getInt(ret);
                }
            }
            catch (IllegalStateException e) {
                return 0;
            }
        }
        else {
            try {
                return ((JSONObjectEx) parent).getInt(key);
            }
            catch (JSONException e) {
                return 0;
            }
        }

        return 0;
    }

    public long getLong(String key) {
        if (parent instanceof Cursor) {
            try {
                int ret = ((Cursor)parent).getColumnIndex(key);
                if (ret != -1) {
                    return ((Cursor)parent).getLong(ret);
                }
            }
            catch (IllegalStateException e) {
                return 0L;
            }
        }
        else {
            try {
                return ((JSONObjectEx) parent).getLong(key);
            }
            catch (JSONException e) {
                return 0L;
            }
        }

        return 0L;
    }

    public String getString(String key) {
        if (parent instanceof Cursor) {
            try {
                int ret = ((Cursor)parent).getColumnIndex(key);
                if (ret != -1) {
                    return ((Cursor)parent).getString(ret);
                }
            }
            catch (IllegalStateException e) {
                return null;
            }
        }
        else {
            try {
                return ((JSONObjectEx) parent).getString(key);
            }
            catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Splits on any of separatorChars, and StringUtils.split drops empty tokens: "3,,7" with ","
     * gives [3, 7]. Each token goes through LongEx.valueOf. Returns null when the string is
     * absent.
     */
    public List<Long> getLongs(String key, String separatorChars) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        List<String> strList = new ArrayList<>(Arrays.asList(StringUtils.split(value, separatorChars)));
        return ListsEx.transform(strList, new Function<String, Long>() {
            @Override
            public Long apply(String from) {
                return LongEx.valueOf(from);
            }
        });
    }
}
