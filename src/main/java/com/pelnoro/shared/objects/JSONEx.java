/*
 * Provides static helpers that turn org.json objects into Java maps and lists, compute a shallow
 * key-by-key difference between two JSON objects, and merge such a difference back onto a JSON
 * string. getDiffStr parses both strings and hands them to getDiff, which compares each key of the
 * newer object by its string form and keeps only changed keys, with their values retyped.
 * addDiffStr overlays those keys onto the old object. Only keys of the newer object are visited,
 * so a diff never records a removed key, and merging never deletes one.
 */
package com.pelnoro.shared.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEx
{
    private final JSONObject parent;

    public JSONEx(JSONObject parent)
    {
        this.parent = parent;
    }

    public static HashMap<String, String> getMap(JSONObject parent)
    {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = parent.keys();

        while (keys.hasNext())
        {
            String key = keys.next();

            if (!parent.has(key))
                continue;

            // JSON null entries are skipped, so the map holds only present, non-null values.
            if (parent.isNull(key))
                continue;

            try
            {
                // A value that getString rejects is logged and left out of the map instead of
                // aborting the whole conversion.
                String value = parent.getString(key);
                map.put(key, value);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static HashMap<String, JSONObject> getHashMap(JSONObject parent) throws JSONException
    {
        HashMap<String, JSONObject> map = new HashMap<>();
        Iterator<String> keys = parent.keys();

        while (keys.hasNext())
        {
            String key = keys.next();

            if (!parent.has(key))
                continue;

            if (parent.isNull(key))
                continue;

            // Any non-null value that is not an object makes getJSONObject throw, and the whole
            // call fails with JSONException.
            map.put(key, parent.getJSONObject(key));
        }
        return map;
    }

    /**
     * Collects every value as a long in keys() iteration order and discards the keys; a JSON null
     * or non-numeric value throws.
     */
    public static List<Long> getLongArray(JSONObject source) throws JSONException {
        List<Long> list = new ArrayList<>();
        Iterator<?> keys = source.keys();
        while( keys.hasNext() )
        {
            String key = (String)keys.next();
            long value = source.getLong(key);
            list.add(value);
        }
        return list;
    }

    /**
     * Returns null when latest is null. When old is null, every oldValue stays null, so each key
     * of latest with a non-null string form is reported.
     */
    public static JSONObjectEx getDiff(JSONObjectEx old, JSONObjectEx latest )
    {
        if (latest != null) {
            JSONObject diff = new JSONObject();
            for (String key : latest.getAllKeys()) {
                String oldValue = null;
                String newValue = null;

                // Set when either side is an object. If only old was an object, parsing newValue
                // as JSON fails below and the plain string is kept.
                boolean json = false;
                try {
                    if (old != null) {
                        // Any exception while reading old leaves oldValue null, which counts as
                        // different from any non-null newValue.
                        if (old.isObject(key)) {
                            oldValue = old.getJSONObject(key).toString();
                            json = true;
                        }
                        else {
                            oldValue = old.getString(key, null);
                        }
                    }
                }
                catch (Exception e) {
                }

                try {
                    if (latest.isObject(key)) {
                        newValue = latest.getJSONObject(key).toString();
                        json = true;
                    }
                    else {
                        newValue = latest.getString(key, null);
                    }
                } catch (Exception e) {
                }
                // Values are compared as strings, so two sides are equal whenever their string
                // forms match, whatever their JSON types.
                if (!isEqualValue(key,oldValue,newValue)) {
                    try {
                        Object object = newValue;
                        try {
                            if (json)
                                object = new JSONObject(newValue);
                            else {
                                // StringUtils.isNumeric accepts only digits, so "42" becomes a
                                // Long, while "-3" or "1.5" fail it and fall through to the
                                // FloatEx check.
                                if (StringUtils.isNumeric(newValue))
                                    object = LongEx.valueOf(newValue);
                                else if (FloatEx.isFloat(newValue))
                                    object = FloatEx.valueOf(newValue);
                                else if (StringUtils.equals(newValue, "true"))
                                    object = true;
                                else if (StringUtils.equals(newValue, "false"))
                                    object = false;
                            }
                        }
                        catch (Exception e) {
                        }
                        // org.json's put with a null value removes the key instead of storing it,
                        // so a value cleared to JSON null, "" or "null" does not appear in the
                        // diff.
                        diff.put(key, object);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new JSONObjectEx(diff);
        }
        return null;
    }

    /**
     * For the listed keys, everything from the last dot is dropped before comparing, so "12.345"
     * and "12.9" both compare as "12". Values without a dot, and all other keys, are compared
     * unchanged.
     */
    private static String getCompareValue(String key, String value) {
        if (value == null)
            return null;
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (key) {
            case "maintenance":
            case "booted":
            case "started":
            case "date":
            case "reportCheck":
            case "syncCheck":
            case "updateCheck":
            case "updateRebootCheck":
                int dotPos = StringUtils.lastIndexOf(value, ".");
                if (dotPos != -1)
                    value = value.substring(0, dotPos);
                break;
        }
        return value;
    }

    private static boolean isEqualValue(String key, String oldValue, String newValue)
    {
        if (StringUtils.equals(getCompareValue(key, oldValue), getCompareValue(key, newValue)))
            return true;
        return false;
    }

    /**
     * Unparseable old text is treated as absent, so every non-null new key is reported.
     * Unparseable new text makes getDiff return null. Returns null when nothing changed.
     */
    public static String getDiffStr(String oldStr, String newStr) {
        JSONObjectEx old = null;
        try {
            old = new JSONObjectEx(new JSONObject(oldStr));
        }
        catch (Exception e) {
        }
        JSONObjectEx latest = null;
        try {
            latest = new JSONObjectEx(new JSONObject(newStr));
        }
        catch (Exception e) {
        }
        JSONObjectEx diff = getDiff(old, latest);
        if (!isEmpty(diff))
            return diff.toString();
        return null;
    }

    /**
     * Unparseable old text starts from an empty object. Unparseable diff text returns the old
     * object re-serialized. Diff values overwrite existing keys, and no key is ever removed.
     */
    public static String addDiffStr(String oldStr, String diffStr) {
        JSONObject old = null;
        try {
            old = new JSONObject(oldStr);
        }
        catch (Exception e) {
        }
        if (old == null)
            old = new JSONObject();
        JSONObject diff = null;
        try {
            diff = new JSONObject(diffStr);
        }
        catch (Exception e) {
        }
        if (diff != null)
            for (String key : ListsEx.of(diff.keys()))
                try {
                    old.put(key, diff.get(key));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
        return old.toString();
    }

    /**
     * A null object counts as empty.
     */
    public static boolean isEmpty(JSONObjectEx object) {
        return object == null || ListsEx.isEmpty(object.getAllKeys());
    }

}
