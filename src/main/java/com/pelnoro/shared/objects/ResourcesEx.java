/*
 * Reads application resources through one lazily fetched Resources object and caches every
 * integer, boolean and string by resource id, so each id is looked up only once.
 */
package com.pelnoro.shared.objects;

import android.content.res.Resources;
import android.util.SparseArray;

public class ResourcesEx {
    private static Resources instance;
    private static SparseIntArray2 bools = new SparseIntArray2();
    private static SparseIntArray2 integers = new SparseIntArray2();
    private static SparseArray<String> strings = new SparseArray<>();

    public static Resources getInstance() {
        if(instance == null)
            instance = ApplicationEx.getInstance().getResources();

        return instance;
    }

    public static int getInteger(int id) {
        // A SparseIntArray2 is used because a plain SparseIntArray returns 0 for absent keys,
        // which would make a cached 0 look missing.
        if(!integers.contains(id))
            integers.put(id, getInstance().getInteger(id));

        return integers.get(id);
    }

    public static String getString(int id) {
        if(strings.get(id) == null)
            strings.put(id, getInstance().getString(id));

        return strings.get(id);
    }

    public static boolean getBoolean(int id) {
        // Booleans are kept in the same integers cache, stored as 1 or 0.
        if(!integers.contains(id))
            integers.put(id, getInstance().getBoolean(id) ? 1 : 0);

        return integers.get(id) == 1 ? true : false;
    }
}
