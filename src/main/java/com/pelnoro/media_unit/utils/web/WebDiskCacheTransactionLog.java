/*
 * Keeps a map from key to size, backed by an append-only text file of key:size, entries. The
 * constructor replays the file so that later entries override earlier ones; for example,
 * a:10,b:5,a:-1, loads a as -1 and b as 5.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LongEx;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebDiskCacheTransactionLog {

    // File to read data from
    public File file;
    public Map<String, Long> keys = new HashMap<>();
    public WebDiskCacheTransactionLog(File file) {
        this.file = file;
        if (FileEx.exists(file)) {
            List<String> strings = ListsEx.of(StringUtils.split(FileEx.readString(file), ","));
            for (String key : strings) {
                long size = 0L;
                if (StringUtils.contains(key, ":")) {
                    String[] sp = StringUtils.split(key, ":");
                    key = sp[0];
                    size = LongEx.valueOf(sp[1]);
                }
                keys.put(key, size);
            }
        }
    }

    public long get(String key) {
        try {
            // An absent key unboxes null and throws, which is caught to return 0. As a result,
            // add(key, 0) for an unknown key writes nothing.
            return keys.get(key);
        } catch (Exception e) {
            return 0L;
        }
    }

    public void add(String key, long size) {
        if (get(key) != size) {
            keys.put(key, size);
            FileEx.appendStringAsync(file, key + ":" + size + ",");
        }
    }

    public void remove(String key) {
        // Records -1 rather than dropping the key, so the removal survives a reload of the file.
        add(key, -1L);
    }

    public void delete() {
        FileEx.deleteFileAsync(file);
        keys.clear();
    }
}
