/*
 * Stores string key/value metadata for a file in a JSON side file under a cache folder. The side
 * file's name holds the file's absolute path and its last-modified time, so a file that has
 * changed gets new, empty metadata. Instances come from the static get, which keeps up to 100 of
 * them in an LruCache keyed by FileInfo; building one reads its side file. Each change rewrites
 * the whole side file asynchronously, unless a beginUpdates/endUpdates batch is open, which holds
 * the write back until the outer endUpdates. getAll rebuilds instances by parsing side-file names.
 */
package com.pelnoro.shared.objects;

import android.util.LruCache;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLFileMetaData {
    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the cache at 100 instances,
     * not bytes.
     */
    private static final int CACHE_SIZE = 100;
    /**
     * Built lazily; the static clear() sets it to null so the next access starts with an empty
     * cache.
     */
    private static LruCache<FileInfo, PLFileMetaData> metadatas;

    /**
     * How deep beginUpdates calls are nested; save only writes when this is 0.
     */
    private int batchUpdate = 0;
    /**
     * Set when a save is held back because a batch is open.
     */
    private boolean isDirty = false;

    private static LruCache<FileInfo, PLFileMetaData> getMetaDatas() {
        if (metadatas == null) {
            metadatas = new LruCache<>(CACHE_SIZE);
        }
        return metadatas;
    }

    public static PLFileMetaData get(File file) {
        if (file == null) return null;
        return get(new FileInfo(file));
    }

    /**
     * Lookup uses FileInfo equality (path plus lastModified). A miss builds and loads a new
     * instance, so the first access for a file reads from disk and may evict the least recently
     * used entry.
     */
    public static PLFileMetaData get(FileInfo fileInfo) {
        if (fileInfo == null) return null;

        LruCache<FileInfo, PLFileMetaData> caches = getMetaDatas();
        PLFileMetaData metaData = caches.get(fileInfo);
        if (metaData == null) {
            metaData = new PLFileMetaData(fileInfo.file, fileInfo.lastModified);
            caches.put(fileInfo, metaData);
        }

        return metaData;
    }

    /**
     * get(file) cannot return null here, since only a null file or FileInfo gives null.
     */
    public static boolean has(File file, String name) {
        if (file == null) return false;
        return get(file).has(name);
    }

    private PLFileMetaData(File file, long lastModified) {
        this(new FileInfo(file, lastModified));
    }

    private PLFileMetaData(File file) {
        this(file, file.lastModified());
    }

    private PLFileMetaData(FileInfo fileInfo) {
        this.file = fileInfo;
        this.load();
    }

    /**
     * Calls must pair with endUpdates. Example: begin, begin, put (held back, dirty), end (count
     * 1, no write), end (count 0, dirty, write).
     */
    public void beginUpdates() {
        batchUpdate++;
    }

    public void endUpdates() {
        if (--batchUpdate == 0 && isDirty) {
            save();
        }
    }

    private FileInfo file;
    private Map<String, String> values;

    /**
     * Returns early for a missing key, so no pointless write happens.
     */
    public void clear(String name) {
        if (!has(name)) return;
        values.remove(name);
        save();
    }

    public void put(String name, String value) {
        // Skips the write when the value is unchanged. StringUtils.equals treats two nulls as
        // equal, so putting null for a missing key does nothing.
        if (StringUtils.equals(value, get(name))) return;

        values.put(name, value);
        save();
    }

    public static void put(File file, String name, JSONObjectEx value) {
        put(file, name, value.toString());
    }

    public static void put(File file, String name, String value) {
        get(file).put(name, value);
    }

    /**
     * Booleans are stored as the text "true" or "false".
     */
    public void put(String name, boolean value) {
        put(name, value ? "true" : "false");
    }

    public static void clear(File file, String name) {
        if (file == null) return;
        get(file).clear(name);
    }

    public static void put(File file, String name, boolean value) {
        if (file == null) return;
        get(file).put(name, value);
    }

    public void put(String name, SizeEx size) {
        // A null size is stored as an empty string, not removed, so has(name) stays true.
        put(name, size != null ? size.toString() : "");
    }

    public String get(String name) {
        return values.get(name);
    }

    public SizeEx getSize(String name) {
        return SizeEx.valueOf(values.get(name));
    }

    public boolean getBoolean(String name) {
        return BooleanEx.valueOf(get(name));
    }

    public String getString(String name) {
        return get(name);
    }

    /**
     * Returns null when the key is missing or the stored text is not a valid JSON object; a parse
     * error is logged.
     */
    public JSONObjectEx getJson(String name) {
        if (get(name) == null) return null;
        try {
            return new JSONObjectEx(new JSONObject(get(name)));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObjectEx getJson(File file, String name) {
        return get(file).getJson(name);
    }

    public static String getString(File file, String name) {
        return get(file).getString(name);
    }

    public static boolean getBoolean(File file, String name) {
        return get(file).getBoolean(name);
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }

    /**
     * values is never null after this, even when the side file is missing or its JSON is broken.
     * If a JSONException is thrown partway, the keys read before it are kept.
     */
    private void load() {
        String json = FileEx.readString(getMetaFile());
        values = new HashMap<>();

        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jsonObject.getString(key);

                    values.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * During a batch the write is only marked as pending. Otherwise the whole map is written out,
     * not just the changed key.
     */
    private void save() {
        if (batchUpdate > 0) {
            isDirty = true;
            return;
        }

        JSONObject jsonObject = new JSONObject(values);
        FileEx.writeStringAsync(getMetaFile(), jsonObject.toString());
    }

    // Meta file path: <meta folder>/<absolute file path>-<last modified>
    private File getMetaFile() {
        // Example: /sdcard/a.jpg with lastModified 12345 gives <meta folder>/sdcard/a.jpg-12345.
        // The path's leading slash adds to the folder path, so side files lie in subfolders that
        // mirror the real path.
        return new File(getMetaFolder(), file.file.getAbsolutePath() + "-" + file.lastModified);
    }

    private static File getMetaFolder() {
        return PLStorage.getFile(PLStorageFolderConstants.CACHE, "metadatas");
    }

    /**
     * The instance stays cached with empty values, so a later put writes a side file again.
     */
    public void delete() {
        values.clear();
        FileEx.deleteFile(getMetaFile());
    }

    /**
     * Drops the whole cache and deletes every side file. Instances already held by callers keep
     * their in-memory values.
     */
    public static void clear() {
        metadatas = null;
        FileEx.deleteDirectory(getMetaFolder());
    }

    public static void clear(File file) {
        get(file).delete();
    }

    /**
     * Reverses getMetaFile: removes the folder prefix, then splits at the last '-' because the
     * path itself may contain dashes. Example: <folder>/sdcard/a-b.jpg-12345 gives path
     * /sdcard/a-b.jpg and lastModified 12345. A name with no dash keeps lastModified 0.
     */
    private static List<PLFileMetaData> getAll() {
        File folder = getMetaFolder();
        List<File> files = FileEx.listRecursiveFiles(folder);
        return ListsEx.transform(files, file -> {
            String path = file.getAbsolutePath();
            String parent = folder.getAbsolutePath();
            String name = StringEx.trimPrefix(path, parent);
            long lastModified = 0;

            int pos = name.lastIndexOf("-");
            if (pos != -1) {
                lastModified = LongEx.valueOf(name.substring(pos + 1));
                name = name.substring(0, pos);
            }

            return get(new FileInfo(new File(name), lastModified));
        });
    }

    /**
     * Each instance that holds the key rewrites its own side file.
     */
    public static void clearAll(String name) {
        List<PLFileMetaData> metaDatas = getAll();
        if (ListsEx.isEmpty(metaDatas)) return;

        for (PLFileMetaData metaData : metaDatas) {
            metaData.clear(name);
        }
    }

    public static List<PLFileMetaData> getAll(String name) {
        List<PLFileMetaData> metaDatas = getAll();
        return ListsEx.filter(metaDatas, metaData -> metaData.has(name));
    }

    /**
     * Cache key that joins a path and a timestamp; java.io.File equality compares pathnames, so a
     * relative and an absolute path to the same file are different keys.
     */
    public static class FileInfo {
        File file;
        long lastModified;

        public FileInfo(File file) {
            this.file = file;
            // Reads the current timestamp from disk; java.io.File.lastModified gives 0 for a
            // missing file.
            this.lastModified = file.lastModified();
        }

        public FileInfo(File file, long lastModified) {
            this.file = file;
            this.lastModified = lastModified;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FileInfo)) return false;
            return equals((FileInfo) obj);
        }

        private boolean equals(FileInfo obj) {
            // equals and hashCode use the same two fields, so instances work as HashMap and
            // LruCache keys.
            return ObjectEx.equals(file, obj.file) && ObjectEx.equals(lastModified, obj.lastModified);
        }

        @Override
        public int hashCode() {
            return ObjectEx.hashCode(file) ^ ObjectEx.hashCode(lastModified);
        }
    }
}
