/*
 * Keeps the names in a static list that contains loads on first use. add and remove change it
 * under the class lock and queue save on the file write executor. save copies the list to JSON
 * under the same lock, then writes the file outside it.
 */
package com.pelnoro.network_manager.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Persisted list of hidden network names, stored as a JSON array. */
public class HiddenNetworks
{
    /**
     * Stays null until load runs, which the first contains call triggers.
     */
    private static List<String> items;

    public static synchronized void add(String name)
    {
        // contains loads the list if needed, so an add before any explicit load still works, and a
        // duplicate name is ignored.
        if(contains(name))
            return;

        items.add(name);

        // Each change queues a full rewrite of the file, so the caller never waits on disk I/O.
        FileEx.getWriteExecutor().execute(HiddenNetworks::save);
    }
    public static synchronized void remove(String name)
    {
        if(!contains(name))
            return;

        items.remove(name);

        FileEx.getWriteExecutor().execute(HiddenNetworks::save);
    }

    private static File getFile(){
        return PLStorage.getFile(PLStorageFolderConstants.DATA,"hiddenNetworks");
    }

    public static void save()
    {
        String json = null;

        try {
            synchronized (HiddenNetworks.class) {
                // Serializing under the class lock keeps the snapshot consistent with add and
                // remove running at the same time.
                json = new JSONArray(items).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileEx.writeString(getFile(), json);
    }

    public static boolean contains(String name){
        if(items == null)
            load();
        return items.contains(name);
    }

    public static void load()
    {
        try {
            // The list is replaced before reading. A missing or empty file leaves it empty, and a
            // parse error keeps the entries read so far.
            items = new ArrayList<>();

            String json = FileEx.readString(getFile());

            if(!StringEx.isEmpty(json)){
                JSONArray array = new JSONArray(json);
                for(int i = 0; i < array.length(); i++)
                    items.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
