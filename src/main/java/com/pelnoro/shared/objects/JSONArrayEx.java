package com.pelnoro.shared.objects;

import java.util.List;

import org.json.JSONArray;

public class JSONArrayEx
{
    /**
     * A null or empty list gives an empty array.
     */
    public static JSONArray of(List<String> items)
    {
        return JSONObjectEx.create(items);
    }
}
