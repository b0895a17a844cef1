/*
 * Keeps a map of string replacements persisted in webredirects.txt in the data folder. getMap
 * loads the file lazily on first use, and get looks up a replacement. add and remove change the
 * map under its lock, then queue save on the file write executor, which rewrites the whole file
 * from a copy of the map.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PLWebRedirects  {
    private static PLWebRedirects instance;
    private Map<String,String> map;

    public static PLWebRedirects getInstance() {
        if(instance == null) {
            instance = new PLWebRedirects();
        }
        return instance;
    }

    private File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "webredirects.txt");
    }

    /**
     * The file holds pairs of lines, "<- needle" followed by "-> replacement", each trimmed. A
     * "->" line pairs with the latest "<-" line and then clears it, so a "->" with no pending
     * needle is dropped, and of two consecutive "<-" lines only the second counts. Any other line
     * is ignored.
     */
    public Map<String,String> getMap() {
        if(map == null) {
            map = new HashMap<>();
            String data = FileEx.readString(getFile());
            if (!StringUtils.isEmpty(data)) {
                String[] lines = data.split("\\r?\\n");
                String needle = null;
                for (String line : lines) {
                    if (StringUtils.startsWith(line, "<-")) {
                        needle = StringUtils.trim(StringUtils.removeStart(line, "<-"));
                    }
                    if (StringUtils.startsWith(line, "->")) {
                        String replacement = StringUtils.trim(StringUtils.removeStart(line, "->"));
                        if (!StringUtils.isEmpty(needle)) {
                            map.put(needle, replacement);
                        }
                        needle = null;
                    }
                }
            }
        }
        return map;
    }

    /**
     * Empty keys come back unchanged, and so does any key whose stored replacement is missing or
     * empty. For example, get("a") with no entry returns "a".
     */
    public String get(String key) {
        if(StringUtils.isEmpty(key)) {
            return key;
        }
        String replacement = getMap().get(key);
        return !StringUtils.isEmpty(replacement) ? replacement : key;
    }

    public void remove(String key) {
        synchronized (getMap()) {
            getMap().remove(key);
        }
        FileEx.getWriteExecutor().execute(this::save);
    }

    public void add(String key, String value) {
        synchronized (getMap()) {
            getMap().remove(key);
            getMap().put(key, value);
        }
        FileEx.getWriteExecutor().execute(this::save);
    }

    /**
     * Writes each entry as a "<- key" line and a "-> value" line joined by newlines. The space
     * after each marker is removed again by trim when the file is read back.
     */
    private void save() {
        List<String> parts = new ArrayList<>();

        // here we make a copy of the set avoiding runtime exception when modifying and iterating it at the same time.
        Map<String,String> copy;
        synchronized (getMap()) {
            copy = new HashMap<>(getMap());
        }
        Set<String> keys = copy.keySet();
        for(String key : keys) {
            parts.add("<- " + key);
            parts.add("-> " + copy.get(key));
        }

        String data = StringUtils.join(parts, "\n");
        FileEx.writeString(getFile(), data);
    }
}
