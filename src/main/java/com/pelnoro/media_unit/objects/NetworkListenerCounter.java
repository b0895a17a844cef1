package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.LongEx;

import java.io.File;

/**
 * Persistent counter kept in netrestartcounter.dat; every change is written asynchronously.
 */
public class NetworkListenerCounter {

    private static long value;

    private static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "netrestartcounter.dat");
    }

    public static void save() {
        FileEx.writeStringAsync(getFile(), String.valueOf(value));
    }

    public static void reset() {
        value = 0;

        save();
    }

    public static long getValue() {
        // Zero means not loaded yet, so a stored 0 is read again from the file on each call.
        if (value == 0) {
            value = LongEx.valueOf(FileEx.readString(getFile()));
        }

        return value;
    }

    public static void increment() {
        value = getValue() + 1;

        save();
    }

}
