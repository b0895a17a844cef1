/*
 * Holds a set of debug display values as static fields: an on/off state, two messages, a color, an
 * alpha and a position. Each setter updates the field, writes or deletes its own file in the DATA
 * folder asynchronously, and then notifies two listener lists. onStartup reads all those files
 * back on the file write executor and notifies once at the end. Temporary color and message
 * overrides sit on top of the stored values: getters prefer a non-empty temporary value, and a
 * delayed background runnable clears it after its timeout.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class PLDebugService {
    private static PLDebugService instance;

    public static String message;
    public static String message2;
    public static boolean state;
    public static String color;
    public static int alpha;
    public static PositionConstants position = PositionConstants.AUTO;
    /**
     * onChanged notifies both lists with a null argument, so listeners must read the new values
     * through the static getters. The second list is constructed with true.
     */
    public static OnChangedListeners<PLDebugService> OnChangedListeners
            = new OnChangedListeners<>();
    public static OnChangedListeners<PLDebugService> OnChangedListenersOnUI
            = new OnChangedListeners<>(true);

    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "demo.dat");
    }

    /**
     * Returns the in-memory flag, which reflects demo.dat only after onStartup has run.
     */
    public static boolean get() {
        return state;
    }

    /**
     * true writes demo.dat and false deletes it instead of writing false, so the file is present
     * only while the state is on.
     */
    public static void set(boolean value) {
        state = value;

        if (value)
            FileEx.writeBooleanAsync(getFile(), true);
        else
            FileEx.deleteFileAsync(getFile());

        onChanged();
    }

    private static void onChanged() {
        OnChangedListeners.onChanged(null);
        OnChangedListenersOnUI.onChanged(null);
    }

    /**
     * Codes are lowercase, and lookup goes through a case-insensitive map, so "Left" also resolves
     * to LEFT.
     */
    public enum PositionConstants {
        AUTO("auto"),
        LEFT("left"),
        TOP("top"),
        BOTTOM("bottom"),
        RIGHT("right");

        /**
         * Enum constants exist before the static block runs, so allOf sees all five when filling
         * the map.
         */
        private static final CaseInsenstiveHashMap<String, PositionConstants> lookup
                = new CaseInsenstiveHashMap<>();

        static {
            for (PositionConstants s : EnumSet.allOf(PositionConstants.class))
                lookup.put(s.getCode(), s);
        }

        private final String code;

        private PositionConstants(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Unknown codes fall back to AUTO, for example "centre" gives AUTO.
         */
        public static PositionConstants get(String code) {
            PositionConstants result = lookup.get(code);
            return result == null ? AUTO : result;
        }
    }

    /**
     * A null position is reported as AUTO.
     */
    public static PositionConstants getPosition() {
        return position == null ? PositionConstants.AUTO : position;
    }

    /**
     * AUTO deletes the file rather than storing "auto". On startup a code that isn't found maps
     * back to AUTO through PositionConstants.get.
     */
    public static void setPosition(PositionConstants value) {
        position = value;
        File file
                = PLStorage.getFile(PLStorageFolderConstants.DATA, "demop.txt");
        if (PositionConstants.AUTO.equals(position)) {
            FileEx.deleteFileAsync(file);
        } else {
            FileEx.writeStringAsync(file, position.code);
        }
        onChanged();
    }

    /**
     * Always written, with no delete case and no range check on the value.
     */
    public static void setAlpha(int value) {
        alpha = value;
        File file
                = PLStorage.getFile(PLStorageFolderConstants.DATA, "demoa.txt");
        FileEx.writeStringAsync(file, String.valueOf(value));
        onChanged();
    }

    /**
     * A null or empty color deletes democ.txt, so onStartup finds no stored color.
     */
    public static void setColor(String value) {
        color = value;
        File file
                = PLStorage.getFile(PLStorageFolderConstants.DATA, "democ.txt");
        if (StringUtils.isEmpty(value)) {
            FileEx.deleteFileAsync(file);
        } else {
            FileEx.writeStringAsync(file, value);
        }
        onChanged();
    }

    /**
     * Holds the pending clear task so the next setTemporaryColor call can cancel it.
     */
    private static Runnable tempColorRunnable;
    private static String tempColor;

    /**
     * Not persisted. For example, setting "red" for 5000 and then "blue" for 1000 cancels the
     * first clear, and after the 1000 delay getColor falls back to the stored color.
     */
    public static void setTemporaryColor(final String value, int timeout) {
        ThreadEx.removeCallbacks(tempColorRunnable);
        tempColorRunnable = ThreadEx.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Only clear if no newer temporary color was set meanwhile
                if (tempColor != value) return;

                tempColor = null;

                onChanged();
            }
        }, timeout);

        // The clear task compares by identity with its captured value, so it only clears the value
        // it was created for.
        tempColor = value;

        onChanged();
    }

    public static void setMessage(String value) {
        message = value;
        File file
                = PLStorage.getFile(PLStorageFolderConstants.DATA, "demo.txt");
        if (StringUtils.isEmpty(value)) {
            FileEx.deleteFileAsync(file);
        } else {
            FileEx.writeStringAsync(file, value);
        }
        onChanged();
    }

    private static String tempMessage;
    private static Runnable tempMessageRunnable;

    /**
     * Same scheme as setTemporaryColor: cancel the previous clear, schedule a new one, set the
     * value, notify.
     */
    public static void setTemporaryMessage(final String value, int timeout) {
        ThreadEx.removeCallbacks(tempMessageRunnable);
        tempMessageRunnable = ThreadEx.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // A newer temporary message has replaced this one, so it is left for its own
                // runnable to clear.
                if (tempMessage != value) return;

                tempMessage = null;

                onChanged();
            }
        }, timeout);

        tempMessage = value;

        onChanged();
    }

    /**
     * An empty temporary message doesn't hide the stored one, since only non-empty values take
     * precedence.
     */
    public static String getMessage() {
        if (!StringUtils.isEmpty(tempMessage)) return tempMessage;

        return message;
    }

    public static void setMessage2(String value) {
        message2 = value;
        File file
                = PLStorage.getFile(PLStorageFolderConstants.DATA, "demo2.txt");
        if (StringUtils.isEmpty(value)) {
            FileEx.deleteFileAsync(file);
        } else {
            FileEx.writeStringAsync(file, value);
        }
        onChanged();
    }

    private static String tempMessage2;
    private static Runnable tempMessage2Runnable;

    /**
     * Same scheme as setTemporaryMessage, applied to the second message.
     */
    public static void setTemporaryMessage2(final String value, int timeout) {
        ThreadEx.removeCallbacks(tempMessage2Runnable);
        tempMessage2Runnable = ThreadEx.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (tempMessage2 != value) return;

                tempMessage2 = null;

                onChanged();
            }
        }, timeout);

        tempMessage2 = value;

        onChanged();
    }

    public static String getMessage2() {
        if (!StringUtils.isEmpty(tempMessage2)) return tempMessage2;

        return message2;
    }

    public static String getColor() {
        if (!StringUtils.isEmpty(tempColor)) return tempColor;

        return color;
    }

    /**
     * Alpha has no temporary override.
     */
    public static int getAlpha() {
        return alpha;
    }

    /**
     * Runs on the executor from FileEx.getWriteExecutor, off the caller's thread. Until the task
     * finishes, the fields keep their defaults: null, false, zero, and AUTO for position.
     */
    public static void onStartup() {
        FileEx.getWriteExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PLDebugService.message =
                        FileEx.readString(
                                PLStorage.getFile(PLStorageFolderConstants.DATA, "demo.txt"));
                PLDebugService.message2 =
                        FileEx.readString(
                                PLStorage.getFile(PLStorageFolderConstants.DATA, "demo2.txt"));
                PLDebugService.state =
                        FileEx.readBoolean(
                                PLStorage.getFile(PLStorageFolderConstants.DATA, "demo.dat"));
                PLDebugService.color =
                        FileEx.readString(
                                PLStorage.getFile(PLStorageFolderConstants.DATA, "democ.txt"));
                PLDebugService.alpha =
                        FileEx.readInt(
                                PLStorage.getFile(PLStorageFolderConstants.DATA, "demoa.txt"));
                PositionConstants position =
                        PositionConstants.get(
                                FileEx.readString(
                                        PLStorage.getFile(PLStorageFolderConstants.DATA, "demop.txt")));
                PLDebugService.position = position;

                // Only message treats the literal text "null" as unset. message2 and color keep it
                // as read.
                if ("null".equals(PLDebugService.message))
                    PLDebugService.message = null;

                onChanged();
            }
        });
    }
}
