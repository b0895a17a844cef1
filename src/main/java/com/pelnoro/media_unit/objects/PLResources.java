/*
 * Copies bundled resources out of the main resource package into the RESOURCES storage folder. It
 * does the same for any installed variant package named after it with a dot suffix, then unpacks
 * fonts and CA certificates. Each package's APK modification time is recorded in a marker file, so
 * unchanged packages are skipped. As a Job, go1 handles the main package (skipped on generic
 * Android units), then go2 handles each variant package, after which onReadyPending ends the job.
 * Both retry on NameNotFoundException after one second on the job executor.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PLResources extends Job<PLResources>
{
    private final static String TAG = PLResources.class.getSimpleName();
    private final static String PACKAGENAME = "com.pelnoro.resources";

    private Context getContext()
    {
        return ContextEx.getInstance();
    }

    /**
     * Any orientation other than portrait, reverse landscape or reverse portrait, landscape
     * included, gives "landscape". Portrait gives bootanimation_default_portrait.zip in RESOURCES.
     */
    public static File getBootAnimation(int orientation)
    {
        String filename;

        switch (orientation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: filename = "portrait"; break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: filename = "reverse_landscape"; break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: filename = "reverse_portrait"; break;
            default: filename = "landscape"; break;
        }

        String pattern = "bootanimation_%s_%s.zip";
        String group = "default";
        filename = String.format(pattern, group, filename);
        return PLStorage.getFile(PLStorageFolderConstants.RESOURCES, filename);
    }

    /**
     * Marker file holding the APK timestamp last extracted from the main package.
     */
    public static File getFile()
    {
        return PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, "resources_read");
    }

    /**
     * Marker files for each installed variant package, named as go2 writes them; a package that
     * throws is logged and skipped.
     */
    public static List<File> getFiles()
    {
        List<File> result = new ArrayList<>();

        for (PackageManagerEx.AppInfo info: PackageManagerEx.getApps(app -> StringUtils.startsWith(app.packageName, PACKAGENAME+".")).items)
        {
            try
            {
                // 22 is the length of PACKAGENAME plus the dot, so "com.pelnoro.resources.x" gives
                // variant "x".
                String variant = StringUtils.substring(info.packageName, 22);

                result.add(PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, String.format("resources_%s_read", variant)));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Retry budgets: with 3 and a post-decrement check, each step retries three times, four
     * attempts in all, and nothing here resets them.
     */
    private int retries1 = 3;
    private int retries2 = 3;

    @Override
    protected void go1()
    {
        try
        {
            if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType()))
            {
                getExecutor().execute(this::go2);
                return;
            }
            extractResources(PACKAGENAME, getFile());
        } catch (PackageManager.NameNotFoundException e)
        {
            // Once retries run out, control falls through to go2, so variant packages are still
            // processed.
            if (retries1-- > 0)
            {
                ThreadEx.runOnExecutor(getExecutor(), this::go1, 1000);
                return;
            }
        }
        catch (Exception|Error e)
        {
            e.printStackTrace();
        }

        getExecutor().execute(this::go2);
    }

    protected void go2()
    {
        try
        {
            for (PackageManagerEx.AppInfo info: PackageManagerEx.getApps(app -> StringUtils.startsWith(app.packageName, PACKAGENAME+".")).items)
            {
                try
                {
                    // Same offset as in getFiles: the text after the package prefix and dot names
                    // the variant.
                    String variant = StringUtils.substring(info.packageName, 22);

                    File file = PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, String.format("resources_%s_read", variant));
                    extractResources(info.packageName, file);
                } catch (PackageManager.NameNotFoundException e)
                {
                    // One budget covers all variants, and a retry restarts go2 from the first
                    // package. Packages already extracted then return early on their matching
                    // marker. Once the budget is spent, a missing package is skipped and the loop
                    // continues.
                    if (retries2-- > 0)
                    {
                        ThreadEx.runOnExecutor(getExecutor(), this::go2, 1000);
                        return;
                    }
                }
            }
        }
        catch (Exception|Error e) {}

        // Reached on success and after any other failure, which ends the loop silently; a retry
        // returns before here.
        onReadyPending();
    }

    /**
     * Throws NameNotFoundException when packageName is not installed. The marker is written only
     * at the end, so any exception before it leaves the package to be extracted again on the next
     * run.
     */
    private void extractResources(String packageName, File versionFile) throws PackageManager.NameNotFoundException
    {
        ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(packageName, 0);
        String filename = applicationInfo.sourceDir;
        long lastModified = new File(filename).lastModified();

        long read = FileEx.readLong(versionFile, -1);

        // -1 is passed as the fallback, which no normal timestamp equals, so a package without a
        // marker is extracted.
        if (read == lastModified) return;

        // unpack here
        Resources allRes = getContext().getPackageManager().getResourcesForApplication(packageName);
        int resId = allRes.getIdentifier("list", "raw", packageName);

        List<String> list = null;

        InputStream input = allRes.openRawResource(resId);

        try
        {
            // The raw resource "list" names one file per line.
            list = ListsEx.filter(StringUtils.split(IOUtils.toString(input), "\n"));
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        FileEx.close(input);

        if (list != null && !ListsEx.isEmpty(list))
        {
            for (String item : list)
            {
                File file = PLStorage.getFile(PLStorageFolderConstants.RESOURCES, item);
                // Files already present are kept, even if the package holds a newer copy. Example:
                // item "logo.png" is copied from raw resource "logo" to RESOURCES/logo.png.
                if (!file.exists())
                {
                    Log.d(TAG, String.format("Unpacked %s to %s", item, file));
                    resId = allRes.getIdentifier(FilenameUtils.removeExtension(item), "raw", packageName);
                    InputStream in = allRes.openRawResource(resId);
                    FileEx.deleteFile(file);
                    FileEx.copyFile(in, file);
                    FileEx.close(in);
                }
            }
        }

        File zip = PLStorage.getFile(PLStorageFolderConstants.RESOURCES, "fonts.zip");
        // fonts.zip is unpacked into FILES whenever extraction runs and the file exists, even if
        // it came from an earlier run.
        if (zip.exists())
        {
            Log.d(TAG, "Unpacked fonts");
            File dest = PLStorage.getFolder(PLStorageFolderConstants.FILES);
            FileEx.mkdirs(dest);
            ZipArchive.unpack(zip, dest, false);
        }

        Log.d(TAG, "Unpacked certs");
        Map<String, String> ca = new HashMap<>();
        zip = PLStorage.getFile(PLStorageFolderConstants.RESOURCES, "certs.zip");
        if (zip.exists())
        {
            File dest = PLStorage.getFolder(PLStorageFolderConstants.FILES);
            FileEx.mkdirs(dest);
            ZipArchive.unpack(zip, dest, false);
            list = ZipArchive.listFiles(zip);

            if (!ListsEx.isEmpty(list))
            {
                // Each certificate's text is keyed by its entry's file name without extension, so
                // "root.pem" becomes "root"; all of them go to installCaCerts in one call.
                for (String item : list)
                {
                    File file = PLStorage.getFile(PLStorageFolderConstants.FILES, item);
                    String key = FilenameUtils.removeExtension(file.getName());
                    ca.put(key, FileEx.readString(file));
                }
            }

            PLSystemAPI.installCaCerts(ca);
        }

        FileEx.writeLong(versionFile, lastModified);
    }
}
