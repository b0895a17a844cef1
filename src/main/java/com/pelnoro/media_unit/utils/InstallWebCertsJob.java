/*
 * Installs the CA certificates packed in the assets certs.zip through PLSystemAPI, once per
 * archive content. The DATA file certs.md5 holds the archive's MD5 after a completed install and
 * is emptied while an install is attempted; a revision file stores the build number of the last
 * attempt. installToSystem compares these, and installCaCertsProgress packs certificates into
 * size-limited parcels that iterate sends one after another, each from the previous callback.
 * Every path ends in onReadyPending.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.CustomTrust;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

public class InstallWebCertsJob extends Job<InstallWebCertsJob> {

    private final static String TAG = InstallWebCertsJob.class.getSimpleName();

    /**
     * Upper bound in bytes, 512000, for one parcel's encoded text.
     */
    private final static int parcelSize = 500 * 1024;

    public static String value;

    public boolean isSupported() {
        return !UnitTypeConstants.isSony();
    }

    @Override
    public void go1() {

        // Sony units skip installation and finish at once.
        if (!isSupported()) {
            onReadyPending();
        } else {

            // The install runs off the calling thread; exceptions are logged and end the job.
            ThreadEx.runOnExecutor(ExecutorsEx.newSingleThreadExecutor(), () -> {
                try {
                    installToSystem();
                } catch (Exception e) {
                    e.printStackTrace();
                    onReadyPending();
                }
            });
        }
    }

    public void installToSystem() {

        // Null here means there is no certs.zip, which falls through to the later branches.
        Boolean assetsCertsChanged = isAssetsCertsChanged();

        // Changed archive content triggers an install unless an earlier attempt left the hash file
        // empty; such a failed attempt is retried only once the build number differs from the
        // recorded one, and otherwise waits for the next update.
        if (Boolean.TRUE.equals(assetsCertsChanged) && !isHashFileExistingAndEmpty()) {
            Log.d(TAG, "Certs changed, installing");
            clearHashFile();
            installCaCertsProgress(CustomTrust.getCertificateMapFromAssets());
        } else if (isHashFileExistingAndEmpty() && revisionChanged()) {
            Log.d(TAG, "Revision changed, retrying installation");
            clearHashFile();
            installCaCertsProgress(CustomTrust.getCertificateMapFromAssets());
        } else if (isHashFileExistingAndEmpty()) {
            Log.d(TAG, "Certs installation failed, retrying on next update");
            onReadyPending();
        } else {
            Log.d(TAG, "Certs already installed, skipping install");
            onReadyPending();
        }
    }

    /**
     * The attempt revision is saved before anything is sent; an empty map ends the job without
     * writing the hash, leaving the cleared hash file empty.
     */
    public void installCaCertsProgress(Map<String, String> certMap) {

        saveInstallAttemptRevision();

        if (!MapEx.isEmpty(certMap)) {

            List<String> parcels = new ArrayList<>();
            StringBuilder parcel = new StringBuilder();

            for (String certAlias : certMap.keySet()) {

                String certBody = certMap.get(certAlias);

                // Each entry is a newline, the alias, a semicolon and the body; a parcel that
                // would pass 512000 bytes with the entry is closed first, so a 300000-byte parcel
                // and a 250000-byte entry start a new parcel.
                String certWithAlias = String.format("\n%s;%s", certAlias, certBody);

                // Split into several parcels when the size limit is exceeded
                if (parcel.toString().getBytes().length + certWithAlias.getBytes().length > parcelSize) {
                    Log.d(TAG, "bundle exceeded size limit, creating another parcel");
                    parcels.add(parcel.toString());
                    parcel = new StringBuilder();
                }

                parcel.append(String.format("\n%s;%s", certAlias, certBody));
            }

            // The last parcel is always added, even when it holds nothing.
            parcels.add(parcel.toString());

            iterate(parcels.listIterator(), null);
        } else {
            onReadyPending();
        }
    }

    /**
     * Sends parcels one at a time: the next call happens inside the previous callback, so parcels
     * never overlap. Any received callback, whatever its value, sets the result to true, and a
     * true result at the end writes the current archive hash, marking the install done.
     */
    private void iterate(final ListIterator<String> ite, Boolean currentResult) {

        if (ite.hasNext()) {

            String parcel = ite.next();

            if (parcel == null) {
                iterate(ite, currentResult);
            } else {
                PLSystemAPI.installCaCertBundle(parcel, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        if (value != null) {
                            Log.d(TAG, String.format("Installed certs bundle with status: %s", value));
                        }
                        iterate(ite, true);
                    }
                });
            }

        } else {
            if (Boolean.TRUE.equals(currentResult)) {
                writeAssetsHashFile();
            }
            onReadyPending();
        }
    }

    /**
     * Returns null when no archive exists, true when there is no hash file, and otherwise whether
     * the stored text differs from the archive's MD5; an emptied hash file therefore counts as
     * changed.
     */
    public static Boolean isAssetsCertsChanged() {

        String hash = getAssetsCertHash();

        if (hash == null) {
            return null;
        }

        File certMd5 = PLStorage.getFile(PLStorageFolderConstants.DATA, "certs.md5");

        if (!FileEx.exists(certMd5)) {
            return true;
        } else {

            String fileHash = FileEx.readString(certMd5);

            return !Objects.equals(hash, fileHash);
        }
    }

    private static String getAssetsCertHash() {

        File asset = new File(PLStorage.getFolder(PLStorageFolderConstants.ASSETS), "certs.zip");

        if (!FileEx.exists(asset)) {
            return null;
        }

        return FileEx.getMD5(asset);
    }

    protected static File getAssetsCertHashFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "certs.md5");
    }

    protected static File getAssetsCertRevisionFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "certs-installed-by-revision.dat");
    }

    public static void writeAssetsHashFile() {
        FileEx.writeString(getAssetsCertHashFile(), getAssetsCertHash());
    }

    public static void clearHashFile() {
        FileEx.writeString(getAssetsCertHashFile(), "");
    }

    /**
     * An existing but empty hash file marks an install that was started and not completed.
     */
    public static boolean isHashFileExistingAndEmpty() {
        File certMd5 = PLStorage.getFile(PLStorageFolderConstants.DATA, "certs.md5");
        return FileEx.exists(certMd5) && FileEx.readString(certMd5).isEmpty();
    }

    /**
     * Stores the build number of the running version, which revisionChanged compares against.
     */
    public static void saveInstallAttemptRevision() {
        FileEx.writeInt(getAssetsCertRevisionFile(), VersionEx.getBuildNumber(PackageManagerEx.getVersion()));
    }

    public static boolean revisionChanged() {
        return FileEx.readInt(getAssetsCertRevisionFile()) != VersionEx.getBuildNumber(PackageManagerEx.getVersion());
    }

}
