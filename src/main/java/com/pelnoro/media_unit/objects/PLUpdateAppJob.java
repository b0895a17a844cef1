/*
 * Downloads an app package and installs it. go1() downloads the URL into a temporary file in the
 * cache directory. On a non-empty result, go2() moves to the job executor. There it copies the
 * file to a fixed data-folder path, widens its permissions, and either opens the system installer
 * (manual) or calls PLSystemAPI.updateApps on the UI thread. Each path ends with onReadyPending(),
 * including failures to create the file or download it.
 */
package com.pelnoro.media_unit.objects;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelnoro.media_unit.enums.InstallMethodConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class PLUpdateAppJob extends Job<PLUpdateAppJob> {

    /**
     * Chooses the interactive installer intent instead of the PLSystemAPI install.
     */
    public boolean manual;
    private static final String TAG = "com.pelnoro.media_unit.objects.PLUpdateAppJob";
    private String url;
    private File file;

    public PLUpdateAppJob(String url) {
        this.url = url;
    }

    @Override
    protected void go1() {
        try {
            file = FileEx.createTempFile("pck", "apk", ContextEx.getInstance().getCacheDir());
            // The placeholder is deleted so that the later exists/length check only passes if the
            // download actually wrote content.
            FileEx.deleteFile(file);

            Log.d(TAG, "Downloading package...");
            HttpRequest download = new HttpRequest();
            // Fires once when the request finishes, whether or not it succeeded, so the file is
            // checked rather than trusted.
            download.OnBusyListeners.addOnce(new OnReadyListener<HttpRequest>() {
                @Override
                public void onReady(HttpRequest sender) {
                    if (file == null || !file.exists() || file.length() <= 0) {
                        onReadyPending();
                    } else {
                        // Copying and installing run on the job executor rather than in the
                        // request callback.
                        getExecutor().execute(PLUpdateAppJob.this::go2);
                    }
                }
            });
            download.target = file;
            download.url = url;
            download.go();
        } catch (IOException e) {
            e.printStackTrace();
            // Failing to create the temp file ends the job without downloading.
            onReadyPending();
        }
    }

    public static File getPublicFile() {
        // A fixed path, so each update overwrites the previous package.
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "manualapp.apk");
    }

    protected void go2() {
        final File installFile = getPublicFile();
        // The copy is skipped when the downloaded file already is the install file.
        if (!FileEx.equals(installFile, file)) {
            FileEx.mkdir(installFile.getParentFile());
            FileEx.deleteFile(installFile);
            FileEx.copyFile(file, installFile);
        }
        // The install step works from this path, so the file is made readable outside the app.
        FileEx.setGlobalPermission(installFile);

        Log.d(TAG, "Installing package...");
        if (manual) {
            // Android N and later use ACTION_INSTALL_PACKAGE; older versions use ACTION_VIEW with
            // the package MIME type. NEW_TASK is needed because the activity is started from the
            // application context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(Uri.fromFile(installFile));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationEx.getInstance().startActivity(intent);
            } else {
                Uri fileUri = Uri.fromFile(installFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationEx.getInstance().startActivity(intent);
            }

            // Success here only means the installer was launched; the result of the install is not
            // waited for.
            Log.d(TAG, "Installing package, success = true");
            onReadyPending();
        } else {
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The install call runs on the UI thread, and completion is passed back to the
                    // job executor afterwards.
                    boolean success = PLSystemAPI.updateApps(
                            ListsEx.of(installFile), EnumSet.noneOf(InstallMethodConstants.class));
                    Log.d(TAG, "Installing package, success = " + success);
                    getExecutor().execute(() -> onReadyPending());
                }
            });
        }
    }
}
