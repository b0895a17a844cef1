/*
 * Static helpers for Android file work: small text, number and boolean values kept in files,
 * copying, moving, deleting, walking folder trees, formatting sizes and speeds, and permissions.
 * Writes that replace a file usually go through a part file. getPartFile picks a temporary path in
 * a cache folder, the data is written and synced there, and movePartFile then deletes the target
 * and moves the part file into its place. Writes, new files and new folders are reported to the
 * shared static listener objects. The async variants queue their work on one of three shared
 * executors: read, write or trash.
 */
package com.pelnoro.shared.objects;

import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FileEx {
    private static final String TAG = "FileEx";
    /**
     * Binary units: 1 KB is 1,024 bytes, 1 MB is 1,048,576 and 1 GB is 1,073,741,824. They are
     * longs so that multiples such as 100 * BYTES_PER_GB in formatSpeed stay exact.
     */
    public static final long BYTES_PER_KB = 1024;
    public static final long BYTES_PER_MB = BYTES_PER_KB * 1024;
    public static final long BYTES_PER_GB = BYTES_PER_MB * 1024;

    /**
     * Limit for the predicate-based walkers. Once their running count of matching files goes past
     * it, they return -1 instead of a count.
     */
    private static final int MAX_WALK_FILES = 1000000;

    /**
     * Async helpers below put writes, appends and file creation on writeExecutor and trash
     * deletion on trashExecutor, so tasks of one kind share a queue.
     */
    private static final Executor readExecutor = ExecutorsEx.newSingleThreadExecutor();
    private static final Executor writeExecutor = ExecutorsEx.newSingleThreadExecutor();
    private static final Executor trashExecutor = ExecutorsEx.newSingleThreadExecutor();
    /**
     * Filled on the first getExternalCacheDir call and reused afterwards. If the context returns
     * null, the lookup is repeated on the next call.
     */
    private static File _externalCacheDir;

    /**
     * mkdir reports new folders through OnFolderListeners' sibling OnFileListeners.onNewFolder.
     * createTempFile reports onNewFile, and most writes report onWriteFile.
     */
    public static OnFolderListeners OnFolderListeners = new OnFolderListeners();
    public static OnFileListeners OnFileListeners = new OnFileListeners();

    //------------------------------------------------------------------------------
    public interface FolderWalkCallback {
        /**
         * Receives each subfolder after its own subfolders have been visited.
         */
        void onFolder(File folder);
    }
    public interface FileWalkCallback {
        /**
         * Receives each entry found by a walk. walkFiles passes directories too, and the recursive
         * walkers pass only plain files.
         */
        void onFile(File file);
    }
    public interface DirWalkCallback {
        /**
         * Returns true to descend into the given directory and false to skip it and everything
         * below it.
         */
        boolean onFile(File path);
    }

    //------------------------------------------------------------------------------
    public static Executor getWriteExecutor() { return writeExecutor; }
    /**
     * Exposes the shared executors so callers can queue their own work behind the file operations
     * of the same kind.
     */
    public static Executor getReadExecutor() { return readExecutor; }
    public static Executor getTrashExecutor() { return trashExecutor; }

    //------------------------------------------------------------------------------
    public static long length(File file) { return file != null ? file.length() : 0; }
    public static boolean exists(File file) { return file != null ? file.exists() : false; }
    public static boolean canRead(File file) { return file != null ? file.canRead() : false; }

    //------------------------------------------------------------------------------
    public static boolean equals(File f1, File f2) {
        // Compares absolute path strings case-sensitively, and two nulls count as equal. Paths are
        // not resolved, so "/a/../b" and "/b" differ. isEqual further down ignores case instead.
        String s1 = f1 != null ? f1.getAbsolutePath() : null;
        String s2 = f2 != null ? f2.getAbsolutePath() : null;

        return StringUtils.equals(s1, s2);
    }

    public static void clearTrash(final File path) {
        // Runs later on the trash executor, so the caller returns at once. Only subdirectories of
        // path are deleted, each with everything inside it. Plain files directly in path, and path
        // itself, stay.
        getTrashExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final File[] files = path.listFiles();
                if (!ListsEx.isEmpty(files)) {
                    for (final File file : files) {
                        if (".".equals(file.getName()) || "..".equals(file.getName())) { continue; }
                        if (file.isDirectory()) {
                            try {
                                FileUtils.deleteDirectory(file);
                            } catch (IOException e) {
                                // A folder that fails to delete is logged and the loop goes on
                                // with the next one.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Set the last modified time to now
     * @param file
     */
    public static void touch(File file) {
        // A null file is ignored. The boolean from setLastModified is dropped, so a missing file
        // stays missing and nothing reports the failure.
        if (file == null) { return; }

        // update last modified time
        file.setLastModified(System.currentTimeMillis());
    }

    public static void clearFolder(String path) {
        clearFolder(new File(path));
    }

    /**
     * Deletes every plain file found by walkRecursiveFiles, which skips the root-level system
     * folders, and then lets FileUtils.deleteDirectory remove what remains, including folder
     * itself. Any exception is swallowed, so a partly deleted tree gives no signal to the caller.
     */
    public static void clearFolder(File folder) {
        try {
            walkRecursiveFiles(folder, new FileWalkCallback() {
                @Override
                public void onFile(File file) {
                    deleteFile(file);
                }
            });
            FileUtils.deleteDirectory(folder);
        } catch (Exception ignore) {}
    }

    /**
     * Deletes only files that pass filter. deleteEmptyFolders then removes subfolders left empty,
     * bottom-up, and deleteFile removes folder last. File.delete refuses a non-empty directory, so
     * folder survives whenever a file it holds was kept by the filter.
     */
    public static void clearFolder(File folder, final Predicate<File> filter) {
        try {
            walkRecursiveFiles(folder, new FileWalkCallback() {
                @Override
                public void onFile(File file) {
                    if (filter.apply(file)) {
                        deleteFile(file);
                    }
                }
            });
            deleteEmptyFolders(folder);
            deleteFile(folder);
        } catch (Exception ignore) {}
    }

    public static List<File> listRecursiveFiles(File folder, Predicate<File> filter) {
        // Builds the full recursive list first and filters it afterwards, so memory grows with the
        // whole tree, not with the number of matches.
        return ListsEx.filter(_listRecursiveFiles(folder, null), filter);
    }

    public static List<File> listRecursiveFiles(File folder) {
        return _listRecursiveFiles(folder, null);
    }

    public static List<File> listFiles(File folder) {
        return _listFiles(folder, null);
    }

    /**
     * Collects only the direct plain files of folder. Subfolders are neither listed nor entered.
     * When ret is given, entries are appended to it and the same list is returned.
     */
    private static List<File> _listFiles(File folder, List<File> ret) {
        if (ret == null) {
            ret = new ArrayList<>();
        }

        final File[] files = folder.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File entry : files) {
                if (".".equals(entry.getName()) || "..".equals(entry.getName())) { continue; }
                if (!entry.isDirectory()) {
                    ret.add(entry);
                }
            }
        }
        return ret;
    }

    /**
     * Depth-first collection of plain files, appended to one shared list that is passed down the
     * recursion. Directories themselves never appear in the result, and recursion depth equals
     * tree depth.
     */
    private static List<File> _listRecursiveFiles(File folder, List<File> ret) {
        if (ret == null) {
            ret = new ArrayList<>();
        }

        final File[] files = folder.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File file : files) {
                if (".".equals(file.getName()) || "..".equals(file.getName())) { continue; }
                if (file.isDirectory()) {
                    _listRecursiveFiles(file, ret);
                }
                else {
                    ret.add(file);
                }
            }
        }
        return ret;
    }

    public static int walkFiles(File path, FileWalkCallback callback) {
        // Unlike the recursive walkers, the count and the callback include both plain files and
        // subdirectories, but only at the first level.
        int ret = 0;
        final File[] files = path.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File file : files) {
                final String name = file.getName();
                if (".".equals(name) || "..".equals(name)) { continue; }

                ++ret;

                if (callback != null) {
                    callback.onFile(file);
                }
            }
        }
        return ret;
    }

    public static int walkRecursiveFiles(File path, FileWalkCallback callback) {
        return walkRecursiveFiles(path, callback, null);
    }

    public static int walkRecursiveFiles(File path, FileWalkCallback callback, final DirWalkCallback dirCallback)
    {
        // Root-level system folders that the walk never enters. The same set also records each
        // directory as it is entered, so a directory reached again by an equal path is not walked
        // twice.
        final Set<File> ignoreDirs = new HashSet<>();
        ignoreDirs.add(new File("/acct"));
        ignoreDirs.add(new File("/applications"));
        ignoreDirs.add(new File("/config"));
        ignoreDirs.add(new File("/d"));
        ignoreDirs.add(new File("/dev"));
        ignoreDirs.add(new File("/etc"));
        ignoreDirs.add(new File("/lib"));
        ignoreDirs.add(new File("/proc"));
        ignoreDirs.add(new File("/res"));
        ignoreDirs.add(new File("/sys"));
        ignoreDirs.add(new File("/system"));
        ignoreDirs.add(new File("/tvservice"));
        ignoreDirs.add(new File("/vendor"));
        return _walkRecursiveFiles(path, callback, new DirWalkCallback() {
            @Override
            public boolean onFile(File dir) {
                // File.equals compares path strings, so "/proc" is blocked only when the walk
                // reaches it under that exact path, as when walking from "/". The starting path
                // itself is never checked here.
                if (ignoreDirs.contains(dir)) {
                    return false;
                }
                else {
                    // Recorded before the caller's dirCallback is asked, so a directory the caller
                    // rejects is also remembered as seen.
                    ignoreDirs.add(dir);
                }
                return dirCallback == null || dirCallback.onFile(dir);
            }
        });
    }

    public static int _walkRecursiveFiles(File path, FileWalkCallback callback, final DirWalkCallback dirCallback)
    {
        // Counts plain files only. A subdirectory adds its own count only when dirCallback is null
        // or returns true for it.
        int ret = 0;
        final File[] files = path.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File file : files) {
                if (".".equals(file.getName()) || "..".equals(file.getName())) { continue; }

                if (file.isDirectory()) {
                    if (dirCallback == null || dirCallback.onFile(file)) {
                        final int filesInSubDir = _walkRecursiveFiles(file, callback, dirCallback);
                        if (filesInSubDir == -1) { return -1; }
                        ret += filesInSubDir;
                    }
                }
                else {
                    ++ret;
                    if (callback != null) {
                        callback.onFile(file);
                    }
                }
            }
        }
        return ret;
    }

    public static int walkRecursiveFiles(List<File> roots, Predicate<File> filter, FileWalkCallback callback) {
        // Sums the counts of several roots. Example: two roots with 600,000 matches each give
        // 1,200,000 after the second root, which is over MAX_WALK_FILES, so -1 is returned. The
        // callback has already run for the files visited before the stop.
        int ret = 0;
        for (File path : roots) {
            final int filesInRoot = walkRecursiveFiles(path, filter, callback);
            if (filesInRoot == -1) {
                return -1;
            }
            ret += filesInRoot;
            if (ret > MAX_WALK_FILES) {
                return -1;
            }
        }
        return ret;
    }

    public static int walkRecursiveFiles(File path, Predicate<File> filter, FileWalkCallback callback)
    {
        // Each recursive call starts its count at zero, so files in a subtree count toward the
        // limit only when that subtree returns its total. filter and callback must not be null,
        // because both are called with no check. The system-folder skip set is not used here.
        int ret = 0;
        final File[] files = path.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File file : files) {
                final String name = file.getName();
                if (".".equals(name) || "..".equals(name)) { continue; }

                if (file.isDirectory()) {
                    final int filesInSubDir = walkRecursiveFiles(file, filter, callback);
                    if (filesInSubDir == -1) {
                        return -1;
                    }
                    ret += filesInSubDir;
                    if (ret > MAX_WALK_FILES) {
                        return -1;
                    }
                }
                else {
                    // Only files that pass filter are counted. The limit is checked before the
                    // callback, so the file that pushes a call over the limit is not reported.
                    if (filter.apply(file)) {
                        ret +=1;
                        if (ret > MAX_WALK_FILES) {
                            return -1;
                        }
                        callback.onFile(file);
                    }
                }
            }
        }
        return ret;
    }

    public static boolean containsAnyFiles(File path) {
        // Looks only at direct children and returns true at the first non-directory. A folder that
        // holds only subfolders, even subfolders with files in them, gives false.
        final File[] files = path.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File file : files) {
                if (".".equals(file.getName()) || "..".equals(file.getName())) { continue; }
                if (!file.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void walkRecursiveFolders(File roots, FolderWalkCallback callback) {
        // Post-order: a folder is passed to the callback only after its whole subtree has been
        // walked. The starting folder itself is never passed.
        final File[] folders = roots.listFiles();
        if (!ListsEx.isEmpty(folders)) {
            for (File folder : folders) {
                if (".".equals(folder.getName()) || "..".equals(folder.getName())) { continue; }
                if (folder.isDirectory()) {
                    walkRecursiveFolders(folder, callback);
                    callback.onFolder(folder);
                }
            }
        }
    }

    public static void walkRecursiveFolders(File roots, Predicate<File> filter, FolderWalkCallback callback) {
        final File[] folders = roots.listFiles();
        if (!ListsEx.isEmpty(folders)) {
            for (File folder : folders) {
                if (".".equals(folder.getName()) || "..".equals(folder.getName())) { continue; }
                if (folder.isDirectory()) {
                    walkRecursiveFolders(folder, filter, callback);
                    // filter runs after the subtree has been handled, so it sees the folder as the
                    // callback left it. deleteEmptyFolders relies on this: a parent becomes empty
                    // once its empty children are deleted, and is then deleted too.
                    if (filter.apply(folder)) {
                        callback.onFolder(folder);
                    }
                }
            }
        }
    }

    /**
     * Picks the unit by thresholds. GB is used above 1 GB or for an exact GB multiple, MB above 2
     * MB or for an exact MB multiple, kB above 2 KB or for an exact KB multiple, and bytes
     * otherwise. GB shows one decimal, and MB and kB are truncated to whole numbers. Examples:
     * 3,000 gives "2kB", 1,536 gives "1536b", exactly 2,097,152 gives "2MB", 1,572,864 (1.5 MB)
     * gives "1536kB", and 0 gives "0b". prefix goes between the number and the unit, so " " gives
     * "2 kB".
     */
    public static String formatFileSize(long len, String prefix) {
        if (len > BYTES_PER_GB) {
            return String.format(Locale.US, "%.1f%sGB", (float)((double)len / BYTES_PER_KB / BYTES_PER_KB / BYTES_PER_KB), prefix);
        }
        else if (len > (BYTES_PER_GB - 1) && len % BYTES_PER_GB == 0) {
            return String.format(Locale.US, "%.1f%sGB", (float)((double)len / BYTES_PER_KB / BYTES_PER_KB / BYTES_PER_KB), prefix);
        }
        else if (len > 2*BYTES_PER_MB) {
            return String.format(Locale.US, "%d%sMB", (int)((double)len / BYTES_PER_KB / BYTES_PER_KB), prefix);
        }
        else if (len > 0 && len % BYTES_PER_MB == 0) {
            return String.format(Locale.US, "%d%sMB", (int)((double)len / BYTES_PER_KB / BYTES_PER_KB), prefix);
        }
        else if (len > 2 * BYTES_PER_KB) {
            return String.format(Locale.US, "%d%skB", (int)((double)len / BYTES_PER_KB), prefix);
        }
        else if (len > 0 && len % BYTES_PER_KB == 0) {
            return String.format(Locale.US, "%d%skB", (int)((double)len / BYTES_PER_KB), prefix);
        }
        return String.format(Locale.US, "%d%sb", len, prefix);
    }

    public static String formatFileSize(long len) {
        return formatFileSize(len, "");
    }

    public static boolean isSizeAvailable(long size) {
        // True only when free space at the files folder, minus the reserved amount, is strictly
        // greater than size. If the two are equal, the answer is false.
        return PLStorage.getAvailableSize(new File(PLStorage.getFolderForFiles().getAbsolutePath())) - PLStorage.getReservedFreeSpace() > size;
    }

    public static long getAvailableSize() {
        return getAvailableSize(new File(PLStorage.getFolderForFiles().getAbsolutePath()));
    }

    public static long getAvailableSize(File path) {
        long blockSize = 0;
        long availableBlocks = 0;
        try {
            // Climbs to the nearest existing ancestor so that a path not yet created can still be
            // measured. Example: for "/a/b/c" with only "/a" present, StatFs is asked about "/a".
            while (!path.exists()) {
                path = path.getParentFile();
            }
            final StatFs stat = new StatFs(path.getPath());
            // Free bytes are available blocks times block size, for example 1,000 blocks of 4,096
            // bytes give 4,096,000. Only IllegalArgumentException from StatFs is caught, and it
            // gives 0.
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
        return availableBlocks * blockSize;
    }

    public static boolean copyFile(InputStream is, File target) {
        // Passes size 0 and no listener, so no progress is reported.
        return copyFile(is, target, null, 0);
    }

    public static void copyFileAsync(final File source, final File target) {
        // The boolean result of the copy is dropped, so callers learn of failure only from the
        // log.
        getWriteExecutor().execute(new Runnable() {
            @Override
            public void run() {
                copyFile(source, target);
            }
        });
    }

    public static void deleteFiles(List<File> files) {
        if (ListsEx.isEmpty(files)) {
            return;
        }

        // Iterates over a copy, so changes to the caller's list during the loop do not affect it.
        // Single failures are ignored and the loop goes on.
        final List<File> safeFiles = new ArrayList<>(files);
        for (File file : safeFiles) {
            deleteFile(file);
        }
    }

    public static void deleteFileAsync(final File file) {
        getWriteExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Plain File.delete: unlike deleteFile, there is no logging, no null check and no
                // result.
                file.delete();
            }
        });
    }

    public static void writeStringAsync(final File file, final String value) {
        getWriteExecutor().execute(new Runnable() {
            @Override
            public void run() {
                writeString(file, value);
            }
        });
    }

    public static void writeBoolean(File file, boolean value) {
        // Booleans are stored as "1" or "0". readBoolean accepts "1" and also "true" in any case.
        writeString(file, String.valueOf(value ? 1 : 0));
    }

    public static void writeBooleanAsync(File file, boolean value) {
        writeStringAsync(file, String.valueOf(value ? 1 : 0));
    }

    public static boolean writeInt(File file, int value) {
        return writeString(file, Integer.toString(value));
    }

    public static boolean writeIntVerify(File file, int value) {
        // Reads the file back after writing. writeString may skip a write whose content already
        // matches, and then returns true, so the read-back compares what is on disk.
        return writeInt(file, value) && readInt(file) == value;
    }

    public static void writeLong(File file, long value) {
        writeString(file, Long.toString(value));
    }

    public static void writeLongAsync(File file, long value) {
        writeStringAsync(file, Long.toString(value));
    }

    public static int readInt(File file) {
        // Trims the content before parsing, so a trailing newline in the file does not matter.
        return IntegerEx.valueOf(StringUtils.trim(readString(file)));
    }

    public static int readInt(File file, int def) {
        // A missing or unreadable file makes readString return String.valueOf(def), which is
        // parsed back: def 7 gives "7" and then 7. Content that is present is not trimmed here,
        // unlike readInt(File).
        return IntegerEx.valueOf(readString(file, String.valueOf(def)));
    }

    public static long readLong(File file) {
        return LongEx.valueOf(readString(file));
    }

    public static long readULong(File file) {
        // Same as readLong, but the text is parsed as an unsigned value through
        // LongEx.valueOfUnsigned.
        return LongEx.valueOfUnsigned(readString(file));
    }

    public static long readLong(File file, long def) {
        return LongEx.valueOf(readString(file, String.valueOf(def)));
    }

    public static boolean readBoolean(File file) {
        return readBoolean(file, false);
    }

    public static boolean readBoolean(File file, boolean def) {
        // A missing file makes readString return null. StringUtils.trim keeps it null and isEmpty
        // treats it as empty, so def is returned. The same holds for a file with only whitespace.
        final String value = StringUtils.trim(readString(file));
        if (StringUtils.isEmpty(value)) {
            return def;
        }

        // Only "1" and "true" in any case mean true. Any other text, such as "0", "yes" or "2",
        // gives false and not def.
        if ("1".equals(value)) { return true; }
        if ("true".equalsIgnoreCase(value)) { return true; }

        return false;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readString(File file) { return readString(file, null); }

    public static boolean appendString(File file, String data) {
        try {
            // The log line sits in its own try so that a failure while building the message cannot
            // stop the write.
            Log.d(TAG, String.format("Writing %d bytes to file %s (thread %s)", StringUtils.length(data), file.getAbsolutePath(), Thread.currentThread().getName()));
        }
        catch (Exception ignore) {}

        try {
            // Taken before the parent folder is made and the file is opened, so it tells whether
            // this call created the file.
            final boolean alreadyExists = exists(file);
            mkdirs(file.getParentFile());
            // Append mode is used only when the file already exists. Otherwise a new file is
            // created. getBytes uses the platform default charset. A null data throws inside this
            // try and gives false.
            try (FileOutputStream fos = new FileOutputStream(file, file.exists());) {
                fos.write(data.getBytes());
            } catch (Exception e) {
                return false;
            }
            if (alreadyExists) {
                // Appending to an existing file is not reported to the listeners. Only a newly
                // created file is.
                return true;
            }

            OnFileListeners.onWriteFile(file);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static String getMD5(File file) { return MD5.get(file); }

    public static void deleteDirectory(File directory) {
        // Null and missing directories are ignored. A plain file is also removed:
        // deleteDirectoryContents returns at its isDirectory check, and deleteFile then deletes
        // it.
        if (directory == null) {
            return;
        }
        if (!exists(directory)) {
            return;
        }

        Log.d(TAG, "Deleting directory " + directory.getAbsolutePath());

        deleteDirectoryContents(directory);
        deleteFile(directory);
    }

    public static void deleteDirectoryContents(File directory) {
        if (directory == null) {
            return;
        }
        if (!exists(directory)) {
            return;
        }
        if (!directory.isDirectory()) {
            return;
        }

        Log.d(TAG, "Deleting directory " + directory.getAbsolutePath());

        // Each child goes through deleteDirectory, which empties and deletes it. The following
        // deleteFile then finds it gone and returns true. The directory itself is kept.
        final File[] files = directory.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File entry : files) {
                if (".".equals(entry.getName()) || "..".equals(entry.getName())) {
                    continue;
                }
                deleteDirectory(entry);
                deleteFile(entry);
            }
        }
    }

    /**
     *
     * @param file
     * @return true if delete succeeded, otherwise false
     */
    public static boolean deleteFile(File file) {
        // A null or missing file counts as success, so true means the file is absent afterwards.
        // False comes only from a failed File.delete, for example on a non-empty directory.
        if (file == null) {
            return true;
        }

        if (!file.exists()) {
            return true;
        }

        Log.d(TAG, "Deleting file " + file.getAbsolutePath());

        if (!file.delete()) {
            return false;
        }

        return true;
    }

    public static boolean copyFile(File source, File target) {
        try {
            // Creates the target's parent first. Any exception from the copy is logged and turned
            // into false.
            mkdirs(target.getParentFile());
            return copyFile(source, target, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(InputStream is, File dstFile, OnDataProgressListener listener, long size) {
        // Data goes into a part file first and replaces dstFile only after the whole stream has
        // been copied and synced. A reader of dstFile therefore sees either the old content or the
        // complete new content.
        final File partFile = getPartFile(dstFile);
        try {
            mkdirs(partFile.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(partFile);) {
                long totalLength = 0;
                long currentLength = 0;
                final byte[] buff = new byte[8*1024];
                // Reads 8 KB at a time until the stream ends. After each chunk the listener gets
                // the running byte total and the expected size. That size is 0 when the caller did
                // not know it, as with copyFile(InputStream, File).
                while ((currentLength = is.read(buff)) > 0) {
                    totalLength += currentLength;
                    fos.write(buff, 0, (int)currentLength);
                    if (listener != null) {
                        listener.onProgress(totalLength, size);
                    }
                }
                // Syncs the part file to storage before the move. For /sys/ targets and files that
                // cannot be written, flush does nothing.
                FileEx.flush(partFile, fos);
            }
            OnFileListeners.onWriteFile(partFile);
            // If getPartFile returned dstFile itself, movePartFile sees equal paths and returns
            // true without moving anything. The input stream is never closed here; the caller owns
            // it.
            if (!FileEx.movePartFile(partFile, dstFile)) {
                deleteFile(partFile);
                return false;
            }
            return true;
        }
        catch (IOException e) {
            deleteFile(partFile);
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(File source, File target, OnDataProgressListener listener) {
        // The stream is closed by try-with-resources. The source length is passed as the total for
        // progress reports. Any failure, including a missing source, gives false with nothing
        // logged.
        try (InputStream is = new FileInputStream(source)) {
            return copyFile(is, target, listener, source.length());
        } catch (Exception e) {
            return false;
        }
    }

    public static void appendStringAsync(final File file, final String data) {
        // Queued on the write executor, and the result of the append is dropped.
        getWriteExecutor().execute(new Runnable() {
            @Override
            public void run() {
                appendString(file, data);
            }
        });
    }

    public static void createNewFileAsync(final File file) {
        getWriteExecutor().execute(new Runnable() {
            @Override
            public void run() {
                createNewFile(file);
            }
        });
    }

    public static boolean createNewFile(File file) {
        try {
            mkdirs(file.getParentFile());
            // The boolean from createNewFile is ignored. The return value is whether the file
            // exists afterwards, so a file that already existed also gives true and is still
            // reported as written.
            file.createNewFile();

            OnFileListeners.onWriteFile(file);

            return file.exists();
        }
        catch (Exception e) {
            return false;
        }
    }

    public static String getFileNameWithSuffix(String path, String suffix) {
        // Puts suffix in front of the extension. With extension "mp4" and "/a/movie" as the path
        // without extension, suffix "_1" gives "/a/movie_1.mp4". Without an extension the suffix
        // is simply appended.
        final String ext = StringEx.getExtension(path);
        if (!StringUtils.isEmpty(ext)) {
            return String.format(Locale.ENGLISH, "%s%s.%s", StringEx.getAbsolutePathWithoutExtension(path), suffix, ext);
        }
        return String.format(Locale.ENGLISH, "%s%s", StringEx.getAbsolutePathWithoutExtension(path), suffix);
    }

    public static File getFileWithSuffix(String path, String suffix) {
        return new File(getFileNameWithSuffix(path, suffix));
    }

    public static File getFileWithSuffix(File f, String suffix) {
        return getFileWithSuffix(f.getAbsolutePath(), suffix);
    }

    public static String detox(String path) {
        return detox(path, false);
    }

    /**
     * In folder mode each segment between slashes is cleaned separately, so the separators
     * survive. StringUtils.split drops empty segments, so "a//b" becomes "a/b", and a leading or
     * trailing slash is put back afterwards. Example: "/Music/AC:DC/" becomes "/music/ac_dc/".
     */
    public static String detox(String path, boolean isFolder) {
        if (StringUtils.isEmpty(path)) { return path; }

        if (isFolder) {
            String ret;
            final String[] elements = StringUtils.split(path, "/");
            for (int i = 0; i < elements.length; ++i) {
                elements[i] = detox(elements[i]);
            }
            ret = StringUtils.join(elements, "/");

            // restore trailing or leading '/'
            if (path.startsWith("/") && !ret.startsWith("/")) {
                ret = "/" + ret;
            }
            if (path.endsWith("/") && !ret.endsWith("/")) {
                ret += "/";
            }

            return ret;
        }
        else {
            // replace any character that is not alphanumeric with underscore
            return path.replaceAll("[^A-Za-z0-9 _.-]", "_").toLowerCase();
        }
    }

    public static String readString(File file, String def) { return readString(file, def, null); }

    /**
     * A missing file, or any exception, including one for a null file, gives def. With an encoding
     * the whole file is decoded by FileUtils. Without one, raw bytes are collected and decoded
     * with the platform default charset by ByteArrayOutputStream.toString().
     */
    public static String readString(File file, String def, String encoding) {
        try {
            if (!file.exists()) {
                return def;
            }

            if (encoding != null) {
                return FileUtils.readFileToString(file, encoding);
            }
        } catch (Exception ignored) {
            return def;
        }

        try (FileInputStream fileReader = new FileInputStream(file)) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] data = new byte[8*1024];
            int nRead;
            while ((nRead = fileReader.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return def;
    }

    public static boolean writeString(File file, String data) {
        // Skips the write when the current content equals data ignoring case. Example: the file
        // holds "ON", data is "on", so nothing is written and true is returned. Paths under /sys/
        // are always written whatever they hold. A null data with a missing file also counts as
        // equal and is skipped.
        if (StringEx.hasPrefix(file.getAbsolutePath(), "/sys/") || !StringUtils.equalsIgnoreCase(data, readString(file))) {
            Log.d(TAG, String.format("Writing %d bytes to file %s (thread %s)", StringUtils.length(data), file.getAbsolutePath(), Thread.currentThread().getName()));
            final boolean ret = writeString(file, data, null);
            // The listener is told about the file whatever the result of the write.
            OnFileListeners.onWriteFile(file);
            return ret;
        }

        Log.d(TAG, String.format(Locale.ENGLISH, "Skipped writing %d to %s (thread %s)", StringUtils.length(data), file.getAbsolutePath(), Thread.currentThread().getName()));
        return true;
    }

    public static boolean canWritePartFile(File file) {
        if (file == null) { return false; }
        if (!canWriteFile(file)) { return false; }
        // Paths under /sys/ are written in place, never through a part file.
        if (StringUtils.startsWith(file.getAbsolutePath(), "/sys/")) { return false; }
        return true;
    }

    public static boolean canFlushFile(File file) {
        if (file == null) { return false; }
        // Requires the file to be writable now and not under /sys/. Otherwise flush does nothing,
        // with no error.
        if (!file.canWrite()) { return false; }
        if (StringUtils.startsWith(file.getAbsolutePath(), "/sys/")) { return false; }
        return true;
    }

    public static boolean writeString(File file, String data, String encoding) {
        try {
            mkdirs(file.getParentFile());

            // Falls back to writing the target directly when the part file's location cannot be
            // written.
            File writeFile = getPartFile(file);
            if (!canWritePartFile(writeFile)) { writeFile = file; }

            // delete
            if (writeFile.exists()) { deleteFile(writeFile); }

            // write
            if (encoding != null) {
                FileUtils.writeStringToFile(writeFile, data, encoding);
            }
            else {
                // Only this default-charset branch flushes and syncs. The FileUtils branch with an
                // encoding writes without calling flush.
                try (FileOutputStream fos = new FileOutputStream(writeFile)) {
                    fos.write(data.getBytes());
                    flush(writeFile, fos);
                } catch (Exception e) {
                    return false;
                }
            }

            OnFileListeners.onWriteFile(writeFile);

            // The listener hears about the part file and, after a successful move, about the
            // target as well.
            if (writeFile != file) {
                if (!movePartFile(writeFile, file)) { return false; }
                OnFileListeners.onWriteFile(file);
            }
        }
        catch (Exception e) { return false; }

        return true;
    }

    public static boolean movePartFile(File src, File dst) {
        // Paths are compared ignoring case. Equal paths mean the data is already in place, so true
        // is returned without a move.
        if (!isEqual(src, dst)) {
            try {
                Log.d(TAG, String.format(Locale.ENGLISH, "Moving part file %s to %s", src.getAbsolutePath(), dst.getAbsolutePath()));
            }
            catch (Exception ignore) {}

            // delete target
            deleteFile(dst);

            // create folder structure
            mkdirs(dst.getParentFile());

            // move file
            return moveFile(src, dst);
        }

        return true;
    }

    public static boolean appendBytes(File file, byte[] buff) {
        try {
            Log.d(TAG, String.format("Writing %d bytes to file %s (thread %s)", buff.length, file.getAbsolutePath(), Thread.currentThread().getName()));
        }
        catch (Exception ignore) {}

        try {
            // As in appendString: append mode only for an existing file, and a listener call only
            // when this call created the file.
            final boolean alreadyExists = exists(file);
            mkdirs(file.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(file, file.exists());) {
                fos.write(buff);
            } catch (Exception e) {
                return false;
            }
            if (alreadyExists) {
                return true;
            }

            OnFileListeners.onWriteFile(file);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean writeBytes(File file, byte[] data) {
        try {
            Log.d(TAG, String.format(Locale.ENGLISH, "Writing %d to %s (thread %s)", data.length, file.getAbsolutePath(), Thread.currentThread().getName()));
        }
        catch (Exception ignore) {}

        try {
            mkdirs(file.getParentFile());
            // Unlike writeString, there is no direct-write fallback: getPartFile alone decides
            // where the bytes land before they are moved into place.
            final File writeFile = getPartFile(file);
            deleteFile(writeFile);
            FileUtils.writeByteArrayToFile(writeFile, data);
            OnFileListeners.onWriteFile(writeFile);

            // move to target file if write has completed
            if (!movePartFile(writeFile, file)) { return false; }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean writeBytesDirect(File file, byte[] data) {
        try {
            Log.d(TAG, String.format(Locale.ENGLISH, "Writing %d to %s (thread %s)", data.length, file.getAbsolutePath(), Thread.currentThread().getName()));
        }
        catch (Exception ignore) {}

        // Writes in place, without a part file, parent folders or listener calls. flush and
        // getFD().sync() push the bytes to storage before true is returned.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean readBytes(File file, byte[] data) {
        try {
            Log.d(TAG, String.format(Locale.ENGLISH, "Reading %d from %s (thread %s)", data.length, file.getAbsolutePath(), Thread.currentThread().getName()));
        }
        catch (Exception ignore) {}

        try {
            // Copies the whole file into data from index 0. data must be at least as long as the
            // file, or arraycopy throws and false is returned. A shorter file leaves the tail of
            // data unchanged.
            final byte[] fileContent = FileUtils.readFileToByteArray(file);

            System.arraycopy(fileContent, 0, data, 0, fileContent.length);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static byte [] readFileToByteArray(File file){
        // The array is sized from file.length() at call time. A missing file throws
        // FileNotFoundException, which is an IOException, so null is returned.
        byte[] data = new byte[(int) file.length()];
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            buf.read(data, 0, data.length);
            buf.close();
        } catch (IOException e) {
            return null;
        }
        return data;
    }

    public static boolean writeEmpty(File file, int size) {
        try {
            Log.d(TAG, String.format(Locale.ENGLISH, "Writing %d to %s (thread %s)", size, file.getAbsolutePath(), Thread.currentThread().getName()));
        }
        catch (Exception ignore) {}

        // Writes size zero bytes through a buffer of at most 32 KB. Example: 100,000 gives three
        // writes of 32,768 and one of 1,696. Size 0 makes an empty buffer, skips the loop and
        // leaves an empty file. Any existing content is replaced.
        final byte[] nullData = new byte[Math.min(32*1024, size)];
        try {
            mkdirs(file.getParentFile());

            try (FileOutputStream fos = new FileOutputStream(file)) {
                int remainingSize = size;
                while (remainingSize > 0) {
                    fos.write(nullData, 0, Math.min(remainingSize, nullData.length));
                    remainingSize -= Math.min(remainingSize, nullData.length);
                }
            }

            OnFileListeners.onWriteFile(file);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static File getExternalCacheDir() {
        if (_externalCacheDir == null) {
            // Asks the app context only while the cached value is still null.
            _externalCacheDir = ContextEx.getInstance().getExternalCacheDir();
        }
        return _externalCacheDir;
    }

    public static File getPartFile(File targetFile) {
        // Side effect: the target's parent folders are created even when the part file ends up
        // somewhere else.
        mkdirs(targetFile.getParentFile());

        if (StringUtils.startsWith(targetFile.getAbsolutePath(), "/sys/")) {
            return targetFile;
        }

        // Files in the scripts folder are written in place, like /sys/ paths.
        if (StringUtils.startsWith(targetFile.getAbsolutePath(), PLStorage.getFolder(PLStorageFolderConstants.SCRIPTS).toString())) {
            return targetFile;
        }

        // resolve checksum
        final String checksum = Objects.requireNonNull(ChecksumUtils.getMD5(targetFile.getAbsolutePath()));

        // resolve cache path
        if (EnvironmentEx.isExternalStorageAvailable()) {
            // The external cache is preferred when external storage is available and writable.
            // Otherwise the internal cache is used, and if that cannot be written either, the
            // target itself is returned.
            if (getExternalCacheDir().canWrite()) {
                try {
                    final File cachePartFile = new File(String.format(Locale.ENGLISH, "%s/%s.part-%d", getExternalCacheDir().getAbsolutePath(), checksum, System.currentTimeMillis()));
                    mkdirs(cachePartFile.getParentFile());
                    if (cachePartFile.getParentFile().canWrite()) {
                        return cachePartFile;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        final File cachePartFile = new File(String.format(Locale.ENGLISH, "%s/%s.part-%d", ContextEx.getInstance().getCacheDir().getAbsolutePath(), checksum, System.currentTimeMillis()));
        mkdirs(cachePartFile.getParentFile());
        if (cachePartFile.getParentFile().canWrite()) {
            return cachePartFile;
        }

        return targetFile;
    }

    public static boolean isPartFile(File file) {
        // Matches both a bare ".part" extension and the ".part-<millis>" names made by
        // getPartFile, for example "x.part-123".
        String ext = StringEx.getLastExtension(file);
        return StringUtils.equals(ext, "part") || StringUtils.startsWith(ext, "part-");
    }

    public static long getAge(File file) {
        try {
            // Milliseconds since the last modification. File.lastModified gives 0 for a missing
            // file, so the age then equals the current epoch time.
            return new Date().getTime() - file.lastModified();
        }
        catch (Exception ignore) {}

        return 0;
    }

    public static boolean isApkFile(File file) {
        // Compares the extension ignoring case, so "A.APK" matches.
        return StringUtils.equalsIgnoreCase(StringEx.getExtension(file), "apk");
    }

    public static void setGlobalPermissions(File file) {
        setGlobalPermissions(file, true);
    }

    public static void setGlobalPermissions(File file, boolean ignoreSensitiveDirs) {
        try
        {
            // The starting folder always gets its permissions. The sensitive-name filter below
            // applies only to its entries.
            setGlobalPermission(file);

            final File[] files = file.listFiles();
            if (!ListsEx.isEmpty(files)) {
                for (File tmp : files) {
                    if (".".equals(tmp.getName()) || "..".equals(tmp.getName())) { continue; }

                    // skip trash, cache, temp, files and metadata directories
                    if (ignoreSensitiveDirs) {
                        // These names are skipped in any case and at every level, together with
                        // everything beneath them. A plain file with one of these names is skipped
                        // too.
                        if (StringUtils.equalsIgnoreCase(tmp.getName(), "trash") ||
                                StringUtils.equalsIgnoreCase(tmp.getName(), "cache") ||
                                StringUtils.equalsIgnoreCase(tmp.getName(), "temp") ||
                                StringUtils.equalsIgnoreCase(tmp.getName(), "files") ||
                                StringUtils.equalsIgnoreCase(tmp.getName(), "metadata")) {
                            continue;
                        }
                    }

                    setGlobalPermission(tmp);

                    // A failure inside one subfolder is swallowed so that its siblings are still
                    // handled.
                    try {
                        if (tmp.isDirectory()) {
                            setGlobalPermissions(tmp, ignoreSensitiveDirs);
                        }
                    } catch (Exception ignore) {}
                }
            }
        }
        catch (Exception e) {
        }
    }

    public static boolean setGlobalPermission(File file) {
        if (exists(file)) {
            // On API 26 and above all nine read, write and execute bits are granted through NIO,
            // and the method returns at once, so the setgid step below is not run on that path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Files.setPosixFilePermissions(file.toPath(), EnumSet.allOf(PosixFilePermission.class));
                    return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // set global access to file
            try {
                // Fallback through the chmod command: mode 777 for every file, and g+s for
                // directories so that new entries take the directory's group. The exit codes of
                // chmod are not checked.
                Process process = Runtime.getRuntime().exec(new String[] {"chmod", "777", file.getAbsolutePath()});
                process.waitFor();
                process.destroy();
            }
            catch (Exception ignore) {}
            try {
                if (file.isDirectory()) {
                    Process process = Runtime.getRuntime().exec(new String[] {"chmod", "g+s", file.getAbsolutePath()});
                    process.waitFor();
                    process.destroy();
                }
            }
            catch (Exception e) {
                return false;
            }

            return true;
        }

        // Only a missing or null file gives false before anything is tried.
        return false;
    }

    public static String getBaseName(File f) {
        return getBaseName(f.getAbsolutePath());
    }

    public static String getBaseName(String path) {
        // Keeps the last path segment and cuts it at the first dot. "/a/b/archive.tar.gz" gives
        // "archive", and ".hidden" gives an empty string.
        int lastSlash = path.lastIndexOf("/");
        if (lastSlash != -1) {
            path = path.substring(lastSlash + 1);
        }

        int firstDot = path.indexOf(".");
        if (firstDot != -1) {
            path = path.substring(0, firstDot);
        }

        return path;
    }

    public static void truncate(File file, long size) {
        try {
            final boolean alreadyExists = exists(file);

            // Mode "rwd" creates the file if it is missing. setLength shrinks the file or extends
            // it to size.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.setLength(size);
                raf.close();
            }

            // Only a file created by this call is reported to the listeners.
            if (!alreadyExists) {
                OnFileListeners.onWriteFile(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static long getSize(List<File> files) {
        // Sums file.length() over the list. Missing files add 0, and a directory adds only its own
        // length, not that of its contents.
        long ret = 0;
        for (File f : files) {
            ret += getSize(f);
        }
        return ret;
    }

    public static long getSize(File f) {
        try {
            return f.length();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean moveFile(File src, File dst) {
        // android >= oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return AtomicFileEx.moveFile(src, dst);
        }

        // standard rename
        if (src.renameTo(dst)) {
            OnFileListeners.onWriteFile(dst);
            return true;
        }

        // cross device move
        try {
            if (!copyFile(src, dst)) { return false; }
            deleteFile(src);
            OnFileListeners.onWriteFile(dst);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void mkdirs(File folder) {
        // Creates missing ancestors first, one level at a time, so each new level is reported.
        // Example: with "/a" present and "/a/b/c" asked for, mkdir runs for "/a/b" and then for
        // "/a/b/c", giving two notifications.
        if (folder != null && !folder.exists()) {
            if (folder.getParentFile() != null && !folder.getParentFile().exists()) {
                mkdirs(folder.getParentFile());
            }
            mkdir(folder);
        }
    }

    public static void mkdir(File folder) {
        if (folder != null && !folder.exists()) {
            try {
                // The boolean from mkdirs is ignored, so the listener is told about the folder
                // even if it was not created.
                folder.mkdirs();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            OnFileListeners.onNewFolder(folder);
        }
    }

    public static void rename(File oldFile, File newFile) {
        // The result of renameTo is dropped, and no listener is told.
        oldFile.renameTo(newFile);
    }

    public static void deleteEmptyFolders(File file) {
        try {
            // Because the walk is post-order, whole chains of empty folders go in one call.
            // Example: with "r/x/y" both empty, y is deleted first, which leaves x empty, so x is
            // deleted too. The starting folder is kept.
            walkRecursiveFolders(file, new Predicate<File>() {
                            @Override
                            public boolean apply(File f) { return isEmpty(f); }
                        },
                        new FolderWalkCallback() {
                            @Override
                            public void onFolder(File folder) {
                                deleteFile(folder);
                            }
                        });
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * An IOException from File.createTempFile reaches the caller, and the listener is called only
     * after the file exists.
     */
    public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
        // create file
        final File ret = File.createTempFile(prefix, suffix, directory);

        // notify listeners
        OnFileListeners.onNewFile(ret);

        return ret;
    }

    public static boolean isEmpty(File file) {
        // Returns false at the first entry found, whether it is a file or a folder.
        final File[] files = file.listFiles();
        if (!ListsEx.isEmpty(files)) {
            for (File f : files) {
                if (".".equals(f.getName()) || "..".equals(f.getName())) { continue; }
                return false;
            }
        }
        return true;
    }

    public static boolean isNullData(File file) {
        // Reads 8 KB chunks and returns false at the first chunk that StreamEx.isNullData rejects.
        // An empty file gives true, and so does any exception, such as a missing file.
        try {
            // read buffer content
            try (FileInputStream fis = new FileInputStream(file)) {
                final byte[] buff = new byte[8 * 1024];
                
                int nRead;
                while ((nRead = fis.read(buff)) != -1) {
                    if (nRead > 0 && !StreamEx.isNullData(buff, 0, nRead)) {
                        return false;
                    }
                }
            }

            return true;
        }
        catch (Exception e) {
        }
        return true;
    }

    public static void flush(File file, FileOutputStream fos)
    {
        try {
            // Returns early for a null file, for a file that cannot be written and for /sys/
            // paths, without touching the stream.
            if (file == null || !canFlushFile(file)) {
                return;
            }

            try {
                Log.d(TAG, String.format(Locale.ENGLISH, "Flushing file %s (thread %s)", file.getAbsolutePath(), Thread.currentThread().getName()));
            }
            catch (Exception ignore) {}

            fos.flush();
            // flush empties Java-side buffers, and sync asks the OS to commit the descriptor's
            // data to storage before a part file is moved into place.
            fos.getFD().sync();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void flush(FileOutputStream fos) {
        flush(null, fos);
    }

    public static void flush(BufferedOutputStream bos) {
        // A null stream is ignored, and flush errors are swallowed.
        try { if (bos != null) { bos.flush(); }} catch (Exception ignore) {}
    }

    public static boolean canWriteFile(File file) {
        // True when there is nothing to check (null), when the file is writable, or when its
        // parent is writable, so a missing file counts as writable if it could be created there.
        if (file == null || file.canWrite()) { return true; }
        if (file.getParentFile() == null || file.getParentFile().canWrite()) { return true; }
        return false;
    }

    public static boolean isEqual(File left, File right) {
        // Case-insensitive compare of absolute paths, so "/a/B" and "/a/b" count as the same file.
        return StringEx.equalsIgnoreCase(left.getAbsolutePath(), right.getAbsolutePath());
    }

    public static File getFileWithExtension(File file, String extension) {
        String ext = StringEx.getExtension(file.getAbsolutePath());
        // Replaces the extension: the path without extension gets "." and the new extension
        // appended.
        String fileName = StringEx.getAbsolutePathWithoutExtension(file) + "." + extension;
        return new File(fileName);
    }

    public static List<DirInfoEntry> getDirInfo(String path) {
        final Map<String, DirInfoEntry> ret = new HashMap<>();
        // Readable files are grouped under a folder key taken from their parent path by
        // StringEx.extractColumns, with the number of slashes in path plus 4 as the column count.
        // Each group counts its files and adds up their lengths. walkRecursiveFiles is used, so
        // the system-folder skip list applies.
        final int entryCount = StringEx.count(path, "/") + 4;
        FileEx.walkRecursiveFiles(new File(path), new FileEx.FileWalkCallback() {
            @Override
            public void onFile(File file) {
                if (file.canRead()) {
                    String folder = file.getParentFile().getAbsolutePath();
                    folder = StringEx.trimSuffix(StringEx.extractColumns(folder, "/", entryCount), "/");
                    // A key that trims to nothing is stored as "/".
                    if (StringUtils.isEmpty(folder)) { folder = "/"; }

                    DirInfoEntry entry = ret.get(folder);
                    if (entry == null) { entry = new DirInfoEntry(); entry.path = folder; ret.put(folder, entry); };
                    entry.count++;
                    entry.size += file.length();
                }
            }
        });
        // Groups are returned sorted by path, ignoring case.
        return ListsEx.sorted(ListsEx.of(ret.values()), new Comparator<DirInfoEntry>() {
            @Override
            public int compare(DirInfoEntry left, DirInfoEntry right) {
                return StringUtils.compareIgnoreCase(left.path, right.path);
            }
        });
    }

    //------------------------------------------------------------------------------
    // <editor-fold desc="comparators">
    //------------------------------------------------------------------------------
    public static final Comparator<File> comparatorForName = new Comparator<File>() {
        @Override
        public int compare(File left, File right) {
            // Orders files by name only, ignoring case and the parent folder.
            return StringEx.compareIgnoreCase(left.getName(), right.getName());
        }
    };
    // </editor-fold>

    public static String getUrl(File file) {
        return "file://" + file.getAbsolutePath();
    }

    public static String formatSpeed(double speed) {
        // A larger unit is used only above 100 of it, and the value is truncated to a whole
        // number. Example: 150,000 is over 102,400, so it gives "146 kB/s", while 50,000 stays
        // "50000 B/s".
        if (speed > 100 * BYTES_PER_GB) {
            return String.format(Locale.ENGLISH, "%d GB/s", (int)(speed / BYTES_PER_GB));
        }
        if (speed > 100 * BYTES_PER_MB) {
            return String.format(Locale.ENGLISH, "%d MB/s", (int)(speed / BYTES_PER_MB));
        }
        if (speed > 100 * BYTES_PER_KB) {
            return String.format(Locale.ENGLISH, "%d kB/s", (int)(speed / BYTES_PER_KB));
        }

        return String.format(Locale.ENGLISH, "%d B/s", (int)speed);
    }

    public static InputStream newInputStream(File file) throws IOException {
        // API 26 and above get an NIO stream. Older versions get a FileInputStream. Both throw
        // IOException for a missing file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Files.newInputStream(Paths.get(file.getPath()));
        }
        return new FileInputStream(file);
    }

    public static void close(Closeable closeable) {
        // Any exception is ignored, including the NullPointerException from a null argument.
        try { closeable.close(); } catch (Exception ignore) {}
    }

    public static boolean isValidJson(File file)
    {
        // validate parameters
        if (file == null) { return false; }
        // Null and missing files give false before the content is read and checked.
        if (!file.exists()) { return false; }

        return StringEx.isValidJson(readString(file));
    }
}
