/*
 * Holds the key=value pairs of a text file in memory, read once when the object is built;
 * getInstance shares one object per File. set, remove, reset and sets change only memory and
 * notify both listener sets. Nothing reaches disk until save or saveAsync, which write the entries
 * sorted without regard to case, or delete the file when there are none. beginUpdates and
 * endUpdates are passed on to both listener sets.
 */
package com.pelnoro.shared.objects;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PLIniFile {
    public OnChangedListeners<PLIniFile> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<PLIniFile> OnChangedListenersOnUI = new OnChangedListeners<>(true);

    protected File file;
    /**
     * null when the file was missing, unreadable or empty, or after reset or sets with empty text;
     * callers of getEntries must allow for null.
     */
    protected Map<String, String> entries;

    public PLIniFile(File file) {
        this.file = file;
        load();
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    /**
     * A file counts as valid when its content is not blank after trimming.
     */
    public static boolean isValid(File file) {
        if (file == null) return false;
        String content = FileEx.readString(file);

        return isValid(content);
    }

    public static boolean isValid(String value) {
        value = StringUtils.trim(value);
        return !StringEx.isEmpty(value);
    }

    /**
     * Notifies only when there were entries to drop.
     */
    public void reset() {
        if (CollectionsEx.isEmpty(entries)) return;
        entries = null;
        onChanged();
    }

    public String get(String key, String defaultValue) {
        if (entries != null && entries.containsKey(key)) {
            return entries.get(key);
        } else {
            return defaultValue;
        }
    }

    public boolean contains(String key) {
        return entries != null && entries.containsKey(key);
    }

    /**
     * Only values that differ from the default are stored. Example with default "0": set "0" on a
     * missing key returns early; set "5" stores it and notifies; a later set "0" removes the key.
     */
    public void set(String key, String value, String defaultValue) {
        if (ObjectEx.equals(get(key, defaultValue), value)) {
            return;
        } else if (ObjectEx.equals(value, defaultValue)) {
            remove(key);
            return;
        }

        if (entries == null) {
            entries = new HashMap<>();
        }
        entries.put(key, value);
        onChanged();
    }

    public void remove(String key) {
        if (!contains(key)) return;
        entries.remove(key);
        onChanged();
    }

    /**
     * One shared object per File, created on first use and never removed.
     */
    private static Map<File, PLIniFile> instances;

    public static PLIniFile getInstance(File file) {
        if (instances == null) {
            instances = new HashMap<>();
        }

        PLIniFile result = instances.get(file);
        if (result == null) {
            result = new PLIniFile(file);
            instances.put(file, result);
        }

        return result;
    }

    /**
     * Splits each line at the first '=', so "a = b=c" gives key "a" and value "b=c". Lines without
     * '=' or with an empty side are skipped, and for a repeated key the later line wins. Returns
     * null for empty content or on any exception.
     */
    private static Map<String, String> parse(String content) {
        if (StringEx.isEmpty(content)) return null;

        try {
            Map<String, String> map = new HashMap<>();
            List<String> lines = StringEx.splitLines(content);
            if (!ListsEx.isEmpty(lines)) {
                for (String line : lines) {
                    if (!StringUtils.contains(line, "=")) continue;

                    String[] pair = StringUtils.splitPreserveAllTokens(line, "=", 2);
                    if (ListsEx.size(pair) != 2 || pair[0].isEmpty() || pair[1].isEmpty()) continue;

                    map.put(StringUtils.trim(pair[0]), StringUtils.trim(pair[1]));
                }
            }

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void load() {
        // Leaves entries null when the file cannot be read or is empty.
        if (!file.exists()) return;
        if (!file.canRead()) return;
        String content = FileEx.readString(file);

        if (StringEx.isEmpty(content)) return;
        entries = parse(content);
    }

    /**
     * Replaces every entry and always notifies, even if the content is unchanged; empty text
     * leaves entries null.
     */
    public void sets(String content) {
        entries = parse(content);
        onChanged();
    }

    protected void onChanged() {
        OnChangedListeners.onChanged(this);
        OnChangedListenersOnUI.onChanged(this);
    }

    public void beginUpdates() {
        OnChangedListeners.beginUpdates();
        OnChangedListenersOnUI.beginUpdates();
    }

    public void endUpdates() {
        OnChangedListeners.endUpdates();
        OnChangedListenersOnUI.endUpdates();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (entries != null) {
            // Works on a copy; keys are sorted without regard to case and each line ends with
            // '\n'. No entries gives an empty string.
            Map<String, String> map = new HashMap<>(entries);
            Collection<String> keys = ListsEx.sorted(map.keySet(), String.CASE_INSENSITIVE_ORDER);
            for (String key : keys) {
                result.append(key);
                result.append("=");
                result.append(map.get(key));
                result.append('\n');
            }
        }

        return result.toString();
    }

    public void save() {
        String content = toString();
        // An empty configuration removes the file rather than leaving it empty.
        if (StringUtils.isEmpty(content)) {
            FileEx.deleteFile(file);
        } else {
            FileEx.writeString(file, content);
        }
    }

    public void saveAsync() {
        String content = toString();
        if (StringUtils.isEmpty(content)) {
            FileEx.deleteFileAsync(file);
        } else {
            FileEx.writeStringAsync(file, content);
        }
    }

    public static String get(File file, String key, String defaultValue) {
        return getInstance(file).get(key, defaultValue);
    }
}
