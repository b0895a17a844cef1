/*
 * Keeps a restart counter in netrestartcounter.dat. It is loaded lazily and written back
 * asynchronously after each reset or increment.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.LongEx;

import java.io.File;

public class NetworkListenerCounter {

    private static long value;

    private static boolean loaded;

    private static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "netrestartcounter.dat");
    }

    public static void save() {
        FileEx.writeStringAsync(getFile(), String.valueOf(value));
    }

    public static void reset() {
        value = 0;
        // Marking it as loaded stops a later getValue from replacing the zero with the file's old
        // contents.
        loaded = true;

        save();
    }

    public static long getValue() {
        // The stored value is read from the file once, on first use.
        if (!loaded) {
            value = LongEx.valueOf(FileEx.readString(getFile()));
            loaded = true;
        }

        return value;
    }

    public static void increment() {
        // Goes through getValue so the stored count is loaded before adding one; for example, 4 on
        // file becomes 5.
        value = getValue() + 1;

        save();
    }

}
