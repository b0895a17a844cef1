/*
 * Keeps a persistent set of integer ids, stored comma-separated in a DATA file. Each change calls
 * load, edits the set and writes the whole set back asynchronously. load parses the file only
 * while the set is null, so after construction the in-memory set is authoritative and the file is
 * only written to. contains reads the set directly.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.SetEx;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PLDisabler {
    /**
     * The constructor is public, so instances built outside getInstance keep their own sets but
     * write to the same file.
     */
    private static PLDisabler instance;

    public static PLDisabler getInstance() {
        if (instance == null) {
            instance = new PLDisabler();
        }

        return instance;
    }

    private Set<Integer> ids;

    public void clear() {
        load();
        ids.clear();
        save();
    }

    public PLDisabler() {
        load();
    }

    public void add(int id) {
        add(ListsEx.of(id));
    }

    /**
     * The HashSet ignores ids already present, so adding an id twice stores it once.
     */
    public void add(List<Integer> ids) {
        load();
        this.ids.addAll(ids);
        save();
    }

    public void remove(int id) {
        remove(ListsEx.of(id));
    }

    public void remove(List<Integer> ids) {
        load();
        SetEx.remove(this.ids, ids);
        save();
    }

    private void save() {
        // For example, {3, 7} becomes "3,7", in HashSet iteration order. An empty set writes an
        // empty string.
        String s = StringUtils.join(ids, ",");
        FileEx.writeStringAsync(getFile(), s);
    }

    // Reads the comma separated ids from the file once
    private void load() {
        // A missing file or a non-number entry ends in the catch below.
        if (ids == null) {
            ids = new HashSet<>();
            try {
                ids.addAll(
                        ListsEx.transform(
                                ListsEx.of(
                                        StringUtils.split(
                                                FileEx.readString(getFile()), ",")),
                                new Function<String, Integer>() {
                                    @Override
                                    public Integer apply(String input) {
                                        return Integer.valueOf(input);
                                    }
                                }));
            } catch (Exception e) {
                // A missing or malformed file leaves the set empty
            }
        }
    }

    private File getFile() {
        return PLStorage
                .getFile(PLStorageFolderConstants.DATA, "debug_disabled_objects.dat");
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that isn't an integer, such as "12a".
     */
    public boolean contains(String id) {
        return contains(Integer.valueOf(id));
    }

    public boolean contains(int id) {
        return ids.contains(id);
    }
}
