/*
 * Wraps an org.json JSONObject held in the public field parent with null-tolerant accessors:
 * instance getters check has and isNull, fall back to defaults, and map the strings "" and "null"
 * to null. Static factories and parsers build wrappers from maps, strings and files. Static
 * helpers such as parseString, tryParse, the static getBoolean and isValid swallow every error and
 * return a default, false or null, while most instance getters still throw JSONException on a type
 * mismatch. filters prunes objects in place, recursing into nested objects and arrays.
 */
package com.pelnoro.shared.objects;

import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectEx
{
    private static final String TAG = "JSONObjectEx";

    public static final JSONObject EMPTY = new JSONObject();

    /**
     * Left null when the File constructor cannot parse its input. getJSONObject, getStringArray
     * and isNull tolerate that; the other instance getters dereference it directly.
     */
    public JSONObject parent;

    public static JSONObjectEx of(Map<String, Object> map)
    {
        return new JSONObjectEx(new JSONObject(map));
    }

    /**
     * JSONException from put is rethrown unchecked, so callers of both of factories need no try
     * block.
     */
    public static JSONObjectEx of(String key, int value)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(key, value);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        return new JSONObjectEx(json);
    }

    public static JSONObjectEx of(String key, Object value)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(key, value);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        return new JSONObjectEx(json);
    }

    /** Return value from field, or default value on error */
    public static String parseString(JSONObjectEx object, String field, String defaultValue)
    {
        // A null object ends up in the catch and yields defaultValue. A present value of "" or
        // "null" yields null rather than defaultValue, because getString maps both to null.
        try
        {
            String value = object.getString(field, defaultValue);
            return  value;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /** Parse json string and return value from field, or default value on error */
    public static String parseString(String json, String field, String defaultValue)
    {
        try
        {
            JSONObjectEx object = new JSONObjectEx(new JSONObject(json));
            return parseString(object, field, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Parse json file and return value from field, or default value on error */
    public static String parseString(File jsonFile, String field, String defaultValue)
    {
        // parse returns null for empty or invalid content, and the resulting NullPointerException
        // is caught and turned into defaultValue.
        try
        {
            JSONObjectEx object = parse(jsonFile);
            return object.getString(field, defaultValue);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public static boolean isEmpty(JSONObject data)
    {
        // A null object counts as empty, as does any failure while reading its keys.
        boolean empty = true;
        try
        {
            if (data != null)
                empty = !data.keys().hasNext();
        }
        catch (Exception ignored)
        {
        }
        return empty;
    }

    /** Keep only non-null fields present in keys */
    public static void filters(JSONObject data, Set<String> keys)
    {
        // One key set applies at every nesting level. With keys {a, b}, data
        // {"a":{"b":1,"c":2},"d":3} becomes {"a":{"b":1}}, because the nested field must also be
        // listed.
        if (!isEmpty(data))
            for (String key : ListsEx.of(data.keys()))
            {
                if (data.isNull(key))
                    data.remove(key);
                else if (!keys.contains(key))
                    data.remove(key);
                else
                    try
                    {
                        Object value = data.get(key);
                        if (value instanceof JSONArray)
                            filters((JSONArray)value, keys);
                        else if (value instanceof JSONObject)
                            filters((JSONObject)value, keys);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
            }
    }

    /** Keep only non-null fields present in keys */
    public static JSONArray filters(JSONArray data, Set<String> keys)
    {
        // Elements that are not objects make getJSONObject throw; they are logged and left in
        // place. The same array is modified and returned.
        for (int i = 0; i < data.length(); i++)
            try
            {
                filters(data.getJSONObject(i), keys);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        return data;
    }

    public static boolean getBoolean(JSONObject data, String name, boolean defaultValue)
    {
        try
        {
            // Any failure, including null data, a missing key or a non-boolean value, returns
            // defaultValue.
            return data.getBoolean(name);
        }
        catch (Exception ignored)
        {
        }
        return defaultValue;
    }

    /** Return field from json, or FALSE if field not parsed */
    public static boolean getBoolean(JSONObject data, String name)
    {
        return getBoolean(data, name, false);
    }

    public static boolean getBoolean(JSONObjectEx data, String name, boolean defaultValue)
    {
        try
        {
            // A missing key yields false here, not defaultValue, because the instance getBoolean
            // falls back to getInt with 0. defaultValue is returned only when that chain throws,
            // as for null data or a non-numeric value.
            return data.getBoolean(name);
        }
        catch (Exception ignored)
        {
        }
        return defaultValue;
    }

    public static boolean getBoolean(JSONObjectEx data, String name)
    {
        return getBoolean(data, name, false);
    }

    /** Return field from json, or default value if field not parsed */
    public static int getInt(JSONObject data, String name, int defaultValue)
    {
        try
        {
            return data.getInt(name);
        }
        catch (Exception ignored)
        {
        }
        return defaultValue;
    }

    /**
     * Returns null, after logging, when the text does not parse or the field is missing.
     */
    public static String getDataString(String data, String name)
    {
        try
        {
            JSONObject value = new JSONObject(data);
            return value.getString(name);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject create(Map<String, String> params)
    {
        JSONObject json = new JSONObject();
        try
        {
            // An empty or null map gives an empty object.
            if (!MapEx.isEmpty(params))
                for (String key : params.keySet())
                    json.put(key, params.get(key));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONArray create(List<String> s)
    {
        JSONArray json = new JSONArray();
        if (!ListsEx.isEmpty(s))
            for (String value : s)
                json.put(value);
        return json;
    }

    public static JSONArray create2(List<JSONObject> s)
    {
        JSONArray json = new JSONArray();
        if (!ListsEx.isEmpty(s))
            for (JSONObject value : s)
                json.put(value);
        return json;
    }

    /**
     * Adds the character counts of every key and value, counting null as 0, so {"ab":"cde"} gives
     * 5.
     */
    public static long length(Map<String, String> params)
    {
        long length = 0;
        try
        {
            if (!MapEx.isEmpty(params))
                for (String key : params.keySet())
                {
                    String value = params.get(key);
                    length += StringUtils.length(key);
                    length += StringUtils.length(value);
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return length;
    }

    public static long length2(Map<String, Object> params)
    {
        long length = 0;
        try
        {
            if (!MapEx.isEmpty(params))
                for (String key : params.keySet())
                {
                    length += StringUtils.length(key);
                    Object object = params.get(key);
                    // A File contributes its size in bytes rather than its text, so key "f" with a
                    // 1024-byte file adds 1025. A null value adds only its key.
                    if (object instanceof File)
                        length += ((File)object).length();
                    else if (object == null)
                        continue;
                    else
                        length += StringUtils.length(String.valueOf(object));
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Only String, JSONObjectEx (unwrapped to its parent), JSONObject, JSONArray, Integer and List
     * values are written. Values of any other type, such as Long or Boolean, are not written. A
     * null map throws NullPointerException, which is not caught.
     */
    public static JSONObject create2(Map<String, Object> params)
    {
        try
        {
            JSONObject json = new JSONObject();
            for (String key : params.keySet())
                if (params.get(key) instanceof String)
                    json.put(key, (String)params.get(key));
                else if (params.get(key) instanceof JSONObjectEx)
                    json.put(key, ((JSONObjectEx)params.get(key)).parent);
                else if (params.get(key) instanceof JSONObject)
                    json.put(key, (JSONObject)params.get(key));
                else if (params.get(key) instanceof JSONArray)
                    json.put(key, (JSONArray)params.get(key));
                else if (params.get(key) instanceof Integer)
                    json.put(key, (int)(Integer)params.get(key));
                else if (params.get(key) instanceof List)
                {
                    JSONArray array = new JSONArray();
                    List list = (List)params.get(key);
                    for (Object value : list)
                        array.put(value);
                    json.put(key, array);
                }
            return json;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only text that parses as an object is valid, so a top-level JSON array returns false.
     */
    public static boolean isValid(String body)
    {
        try
        {
            new JSONObject(body);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public static boolean isValid(File downloadedFile)
    {
        return isValid(FileEx.readString(downloadedFile));
    }

    public static Function<JSONObjectEx, Long> transformToId = new Function<JSONObjectEx, Long>()
    {
        @Override
        public Long apply(JSONObjectEx input)
        {
            try
            {
                // A missing or JSON-null id gives 0 through getLong's default. A non-numeric id is
                // logged, and null is returned.
                return input.getLong("id");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Returns null on any failure, including null input.
     */
    public static JSONObjectEx tryParse(String body)
    {
        try
        {
            return new JSONObjectEx(new JSONObject(body));
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static JSONObjectEx tryParse(File jsonFile)
    {
        try
        {
            String json = FileEx.readString(jsonFile);
            return tryParse(json);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * A missing, empty or "null" value reaches StringUtils.isNumeric as null and gives false. A
     * sign or decimal point also gives false.
     */
    public boolean isNumeric(String key)
    {
        try
        {
            String value = getString(key);
            return StringUtils.isNumeric(value);
        }
        catch (JSONException e)
        {
        }
        return false;
    }

    /**
     * A null parent throws inside the try, and the call reports false.
     */
    public boolean isNull(String key)
    {
        try
        {
            return parent.isNull(key);
        }
        catch (Exception e)
        {
        }
        return false;
    }

    public static JSONObjectEx parse(String json)
    {
        try
        {
            // Null or empty text returns null without logging; only text that fails to parse is
            // logged.
            if (!StringUtils.isEmpty(json))
                return new JSONObjectEx(new JSONObject(json));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObjectEx parse(JSONObject parent)
    {
        if (parent != null)
            return new JSONObjectEx(parent);
        return null;
    }

    public static JSONObjectEx parse(File jsonFile)
    {
        return parse(FileEx.readString(jsonFile));
    }

    public JSONObjectEx(JSONObject parent)
    {
        this.parent = parent;
    }

    /**
     * On a parse failure the exception is only logged, and parent stays null.
     */
    public JSONObjectEx(File jsonFile)
    {
        try
        {
            parent = new JSONObject(FileEx.readString(jsonFile));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public List<Long> getLongs(String key, String delim) throws JSONException
    {
        // With value "1,,2" and delim ",", StringUtils.split drops the empty token, giving [1, 2].
        // A missing value gives an empty list.
        String value = getString(key);
        if (value == null)
            return new ArrayList<>();
        return ListsEx.transform(Arrays.asList(StringUtils.split(value, delim)), new Function<String, Long>()
        {
            @Override
            public Long apply(String input)
            {
                return LongEx.valueOf(input);
            }
        });
    }

    public List<JSONObjectEx> getJSONObjects2(String key) throws JSONException
    {
        // Returns null when the key is missing or JSON null. It throws when the value is not an
        // array or an element is not an object.
        if (has(key))
        {
            List<JSONObjectEx> result = new ArrayList<>();
            JSONArray jsonArray = parent.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++)
                result.add(new JSONObjectEx(jsonArray.getJSONObject(i)));
            return result;
        }
        return null;
    }

    /**
     * Flattens one level: an element that itself holds the same key contributes the objects of
     * that inner array, and any other element is added as is. So {"k":[{"k":[A,B]},C]} gives [A,
     * B, C]. A missing key throws.
     */
    public List<JSONObjectEx> getJSONObjectsRecursive2(String key) throws JSONException
    {
        List<JSONObjectEx> result = new ArrayList<>();
        JSONArray jsonArray = parent.getJSONArray(key);
        for (int i = 0; i < jsonArray.length(); i++)
            if (jsonArray.getJSONObject(i).has(key))
            {
                JSONArray jsonArray2 = jsonArray.getJSONObject(i).getJSONArray(key);
                for (int j = 0; j < jsonArray2.length(); j++)
                    result.add(new JSONObjectEx(jsonArray2.getJSONObject(j)));
            }
            else
                result.add(new JSONObjectEx(jsonArray.getJSONObject(i)));
        return result;
    }

    /**
     * Accepts three shapes, tried in order: an object whose values are all objects, an array of
     * objects, or an array of arrays of objects. Any other or missing value gives an empty list.
     */
    public List<JSONObjectEx> getJSONObjects(String key) throws JSONException
    {
        try
        {
            final JSONObjectEx jsonObject = getJSONObject(key);
            // The values come from a HashMap, so their order does not follow the order of the keys
            // in the JSON text.
            if (jsonObject != null)
                return ListsEx.transform(JSONEx.getHashMap(jsonObject.parent).values(), new Function<JSONObject, JSONObjectEx>()
                {
                    @Override
                    public JSONObjectEx apply(JSONObject input)
                    {
                        JSONObjectEx object = new JSONObjectEx(input);
                        return object;
                    }
                });
        }
        catch (Exception e)
        {
        }
        try
        {
            JSONArray jsonArray = getJSONArray(key);
            if (jsonArray != null)
            {
                List<JSONObjectEx> result = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    result.add(new JSONObjectEx(jsonObject));
                }
                return result;
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            JSONArray jsonArray = getJSONArray(key);
            if (jsonArray != null)
            {
                List<JSONObjectEx> result = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONArray jsonArray2 = (JSONArray)jsonArray.get(i);
                    for (int j = 0; j < jsonArray2.length(); j++)
                        result.add(new JSONObjectEx((JSONObject)jsonArray2.get(j)));
                }
                return result;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public Map<String, Long> getMap(String key) throws JSONException
    {
        // Returns null when the key is missing. Each value goes through getLong, so a string
        // "null" becomes 0 and a non-numeric value throws.
        JSONObjectEx jsonObject = getJSONObject(key);
        if (jsonObject == null)
            return null;
        Map<String, Long> map = new HashMap<>();
        for (Iterator<String> i = jsonObject.parent.keys(); i.hasNext(); )
        {
            String characterKey = i.next();
            Long characterValue = jsonObject.getLong(characterKey);
            map.put(characterKey, characterValue);
        }
        return map;
    }

    public Map<String, String> getStringMap(String key) throws JSONException
    {
        JSONObjectEx jsonObject = getJSONObject(key);
        if (jsonObject == null)
            return null;
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> i = jsonObject.parent.keys(); i.hasNext(); )
        {
            String characterKey = i.next();
            // Values go through getString, so "" and "null" become null entries.
            String characterValue = jsonObject.getString(characterKey);
            map.put(characterKey, characterValue);
        }
        return map;
    }

    public JSONObjectEx getJSONObject(String key) throws JSONException
    {
        // Returns null for a missing or JSON-null key and for a null parent. A value that is not
        // an object throws JSONException.
        if (parent != null && parent.has(key) && !parent.isNull(key))
        {
            JSONObject value = parent.getJSONObject(key);
            return new JSONObjectEx(value);
        }
        return null;
    }

    public List<String> getStringArray(String key) throws JSONException
    {
        if (parent != null && parent.has(key) && !parent.isNull(key))
        {
            JSONArray jsonArray = parent.getJSONArray(key);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                Object object = jsonArray.get(i);
                // Each element is stored as its String.valueOf form, so numbers and nested values
                // become text.
                list.add(String.valueOf(object));
            }
            return list;
        }
        return null;
    }

    public JSONArray getJSONArray(String key) throws JSONException
    {
        if (parent.has(key) && !parent.isNull(key))
            return parent.getJSONArray(key);
        return null;
    }

    public String getString(String key, String defaultValue) throws JSONException
    {
        // A missing or JSON-null key returns defaultValue. A present value of "" or the text
        // "null" returns null instead.
        if (parent.has(key) && !parent.isNull(key))
        {
            String value = parent.getString(key);
            if ("null".equals(value))
                value = null;
            if (!"".equals(value))
                return value;
            return null;
        }
        return defaultValue;
    }

    public String getString(String key) throws JSONException
    {
        return getString(key, null);
    }

    public float getFloat(String key, float defaultValue) throws JSONException
    {
        // Reads the value as a double and narrows it to float, so large or very precise values
        // lose precision.
        return (float)getDouble(key, defaultValue);
    }

    public float getFloat(String key) throws JSONException
    {
        return getFloat(key, 0f);
    }

    public double getDouble(String key, double defaultValue) throws JSONException
    {
        if (parent.has(key) && !parent.isNull(key))
            return parent.getDouble(key);
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) throws JSONException
    {
        if (parent.has(key) && !parent.isNull(key))
            return parent.getInt(key);
        return defaultValue;
    }

    public int getInt(String key) throws JSONException
    {
        return getInt(key, 0);
    }

    public long getLong(String key) throws JSONException
    {
        return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) throws JSONException
    {
        if (parent.has(key) && !parent.isNull(key))
        {
            // Reads the value as a string first so that the literal text "null" gives 0, whatever
            // the default is.
            String value = parent.getString(key);
            if ("null".equals(value))
                return 0;
            return parent.getLong(key);
        }
        return defaultValue;
    }


    public boolean getBoolean(String key) throws JSONException
    {
        try
        {
            return parent.getBoolean(key);
        }
        catch (JSONException e)
        {
            // Non-boolean values are read as numbers: 1 gives true, 0 gives false, and a missing
            // key gives false through getInt's default of 0. A non-numeric value throws.
            return getInt(key) != 0;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) throws JSONException
    {
        try
        {
            if (parent.has(key))
                return parent.getBoolean(key);
        }
        catch (JSONException e)
        {
            // The boolean default is mapped to 1 or 0 for getInt. A JSON null therefore returns
            // defaultValue, while a non-numeric string such as "yes" throws.
            return getInt(key, defaultValue ? 1 : 0) != 0;
        }
        return defaultValue;
    }

    public String getHtml(String key) throws JSONException
    {
        // Html.fromHtml converts the markup to styled text, and toString keeps only its plain
        // text. A missing key gives null.
        if (parent.has(key))
            return Html.fromHtml(parent.getString(key)).toString();
        return null;
    }

    public boolean isString(String key)
    {
        try
        {
            if (parent.has(key) && parent.get(key) instanceof String)
                return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isObject(String key)
    {
        try
        {
            if (parent.has(key) && parent.get(key) instanceof JSONObject)
                return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isBoolean(String key)
    {
        try
        {
            if (parent.has(key) && parent.get(key) instanceof Boolean)
                return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean has(String key)
    {
        // Unlike hasAny, treats a key holding JSON null as absent.
        return parent.has(key) && !parent.isNull(key);
    }

    public boolean hasAny(String key)
    {
        return parent.has(key);
    }

    /**
     * Includes keys whose value is JSON null, unlike has.
     */
    public ArrayList<String> getAllKeys()
    {
        ArrayList<String> keys = new ArrayList();
        for (Iterator i = parent.keys(); i.hasNext(); )
        {
            String key = (String)i.next();
            keys.add(key);
        }
        return keys;
    }

    public String toString()
    {
        return parent.toString();
    }

    /**
     * Returns the first non-null argument, or null when all are null or none are given.
     */
    public static Object coalesce(Object... objects)
    {
        for (Object object : objects)
            if (object != null)
                return object;
        return null;
    }

}
