/*
 * Reads zip archives from files or streams: listing entry names, loading every entry as text, or
 * extracting into a folder. The File and path overloads open a FileInputStream and delegate to the
 * InputStream versions, which wrap it in a ZipInputStream. Errors are printed and reported as
 * false or null, never thrown. Extraction writes each file to a part file, moves it into place
 * afterwards and skips entries that would land outside the destination.
 */
package com.pelnoro.shared.objects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchive {
    public static boolean unpack(File zipFile, File destFolder, boolean overwrite) {
        try {
            return unpack(zipFile, destFolder.getAbsolutePath(), overwrite);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean unpack(File zipFile, String destFolder, boolean overwrite) {
        try {
            try (InputStream inputStream = new FileInputStream(zipFile)) {
                return unpack(inputStream, destFolder, overwrite);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static List<String> listFiles(InputStream inputStream) {
        try {
            // Closing the ZipInputStream also closes the caller's stream. An error partway through
            // returns null, not a partial list.
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
                List<String> entries = new ArrayList<>();

                // get all zip entries
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    entries.add(entry.getName());
                    zipInputStream.closeEntry();
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<String> listFiles(File zipFile) {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(zipFile)) {
                return listFiles(fileInputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every entry is held fully in memory; directory entries get empty content, and any error
     * returns null.
     */
    public static List<ZipArchiveContentFile> getContent(InputStream inputStream) {
        try {
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
                List<ZipArchiveContentFile> entries = new ArrayList<>();

                byte[] buffer = new byte[8192];

                // get all zip entries
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    ByteArrayOutputStreamEx outputStream = new ByteArrayOutputStreamEx();
                    int count;
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }

                    // Decoded with the platform default charset, so binary entries do not survive
                    // as text.
                    String string_content = new String(outputStream.toByteArray());
                    zipInputStream.closeEntry();

                    entries.add(new ZipArchiveContentFile(entry.getName(), string_content));
                    outputStream.close();
                }
                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean unpack(InputStream inputStream, File destFolder, boolean overwrite) {
        return unpack(inputStream, destFolder.getAbsolutePath(), overwrite);
    }

    public static boolean unpack(InputStream inputStream, String destFolder, boolean overwrite) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
            File destPath = new File(destFolder);
            FileEx.mkdirs(destPath);
            // The trailing separator stops a sibling such as "/data/x2" from passing the prefix
            // check for "/data/x". Example: with destination "/data/x", entry "../y/a.txt"
            // resolves to "/data/y/a.txt" and is skipped.
            String destCanonicalPath = destPath.getCanonicalPath() + File.separator;

            byte[] buffer = new byte[8192];

            // now get all zip entries
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) break;

                String entryName = zipEntry.getName();
                boolean isDirectory = zipEntry.isDirectory();

                // skip entries that would end up outside the destination folder
                if (!new File(destFolder + "/" + entryName).getCanonicalPath().startsWith(destCanonicalPath)) continue;

                if (isDirectory) {
                    File entryDir = new File(destFolder + "/" + entryName);
                    FileEx.mkdirs(entryDir);
                } else {
                    File entry = new File(destFolder + "/" + entryName);
                    // An existing file is kept when overwrite is false; the next getNextEntry call
                    // skips the unread bytes of this entry.
                    if (entry.exists() && !overwrite) continue;
                    File tempFile = FileEx.getPartFile(entry);

                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                    try {
                        int count;
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        // Closed in finally so the file handle is released even when reading
                        // fails; the exception then reaches the outer catch and the method returns
                        // false.
                        fileOutputStream.close();
                    }
                    zipInputStream.closeEntry();

                    // A failed move returns false at once, and entries extracted before it stay on
                    // disk.
                    if (!FileEx.movePartFile(tempFile, entry)) { return false; }
                }
            }
            // Skipped entries do not count as failures; true means every remaining entry was
            // written and moved.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
