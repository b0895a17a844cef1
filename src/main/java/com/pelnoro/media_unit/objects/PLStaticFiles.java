package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ZipArchive;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Caches, once per process, the files that the bundled zip assets unpack to under the files
 * folder. Used to recognise those files by path.
 */
public class PLStaticFiles {
    private static Set<File> _staticFiles;

    public static Set<String> listAssets() {
        try {
            Set<String> result = new HashSet<>();

            String[] static_assets = ApplicationEx.getInstance().getAssets().list("static_files");
            if (!ListsEx.isEmpty(static_assets)) {
                for (String asset : static_assets) {
                    result.add("static_files/" + asset);
                }
            }

            return result;
        } catch (Exception ex) {
            // Any failure while listing returns null rather than an empty set, so callers must
            // check for null.
            return null;
        }
    }

    public static Set<File> listStaticFiles() {
        // Built only on the first call and then kept. Assets or archives that change later are not
        // picked up.
        if (_staticFiles == null) {
            _staticFiles = new HashSet<>();

            Set<String> assets = listAssets();
            if (assets != null) {
                for (String asset : assets) {
                    try (InputStream inputStream = AssetsEx.getInputStream(asset)) {
                        List<String> static_files = ZipArchive.listFiles(inputStream);
                        if (!ListsEx.isEmpty(static_files)) {
                            for (String static_file : static_files) {
                                // Each zip entry name maps to the same relative path under the
                                // files folder.
                                File staticFile = new File(PLStorage.getFolderForFiles().getAbsolutePath() + "/" + static_file);
                                _staticFiles.add(staticFile);
                            }
                        }
                    } catch (Exception e) {
                        // An unreadable archive is skipped, and entries from the other archives
                        // are still collected.
                        e.printStackTrace();
                    }
                }
            }
        }

        return _staticFiles;
    }


    public static boolean contains(File file) {
        // File equality compares path strings, so the caller must pass the same absolute form that
        // was built above.
        return listStaticFiles().contains(file);
    }
}
