/*
 * Turns a session counter that may restart from zero into a running total per name, keeping the
 * offset and the last session value in two files. When a session value drops below the last one,
 * the last value is folded into the offset. Writes go through a Debouncer on FileEx's write
 * executor.
 */
package com.pelnoro.shared.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileIncreasingValue {

    private static final String TAG = FileIncreasingValue.class.getSimpleName();

    private static final int revision = 5;

    private static final Map<String,FileIncreasingValue> map = new HashMap<>();

    public static FileIncreasingValue get(String name) {
        FileIncreasingValue value = map.get(name);
        if (value == null) {
            value = new FileIncreasingValue(name);
            map.put(name,value);
        }
        return value;
    }

    private final String name;
    private long valueSession;
    private long valueOffset;

    private final static int DELAY = 5 * 60 * 1000;
    /**
     * Read once when saveAsync below is built, so later changes do not alter the save interval.
     */
    public int delay = DELAY;

    private FileIncreasingValue(String name) {
        this.name = name;
        this.valueOffset = FileEx.readULong(getFile("offset"));
        this.valueSession = FileEx.readULong(getFile("session"));
    }

    private File getFile(String suffix) {
        // For name "bytes" and suffix "offset" the file is incvalue_5_bytes_offset.
        return PLStorage.getFile(PLStorageFolderConstants.DATA,String.format(Locale.ENGLISH,"incvalue_%d_%s_%s",revision,this.name,suffix));
    }

    /**
     * The files can lag the in-memory values by up to the 300000 delay.
     */
    private final Debouncer saveAsync = new Debouncer(this.delay,this::saveAsync,FileEx.getWriteExecutor());

    public static long getValue(String name,long value) {
        return FileIncreasingValue.get(name).getValue(value);
    }

    public static void clearValue(String name) {
        FileIncreasingValue.get(name).clearValue();
    }

    public void clearValue() {
        this.valueOffset = 0;
        this.valueSession = 0;
        this.saveAsync.execute();
    }

    public long getValue(long sessionValue) {
        sessionValue = Math.max(sessionValue,0);
        // Example: offset 0, last 100, new 20 gives offset 100 and returns 120; a following 50
        // returns 150.
        if (sessionValue < this.valueSession) {
            Log.d(TAG,String.format(Locale.ENGLISH,"Overflow (%d + %d)", this.valueOffset, this.valueSession));
            this.valueOffset += this.valueSession;
            this.saveAsync.execute();
        }
        this.valueSession = sessionValue;
        this.saveAsync.execute();
        return this.valueOffset + sessionValue;
    }

    private void saveAsync(){
        FileEx.writeLong(getFile("offset"),this.valueOffset);
        FileEx.writeLong(getFile("session"),this.valueSession);
    }
}
