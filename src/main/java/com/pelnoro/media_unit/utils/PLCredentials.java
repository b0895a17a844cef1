/*
 * Keeps the unit's PelnoRo ID, client salt and activation flag, backed by files in the DATA folder
 * with in-memory copies. The salt is read lazily from its file and hashed with SHA-512 to give the
 * client hash, or generated from random text plus the ID when none exists; getClientSaltFile first
 * copies an older salt in from external storage. Checks on the unit type decide which source
 * supplies the ID. getPelnoRoID prefers an ID set in memory, then id.dat in DATA, then id.dat in
 * EXTERNAL_DATA.
 */
package com.pelnoro.media_unit.utils;

import android.os.Environment;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PLCredentials {
    private static final String TAG = PLCredentials.class.getSimpleName();

    private static final String SSHPASSWORD = "<SSH_PASSWORD>";

    /**
     * Cached salt: empty until it is read, saved or generated, and reset by clear.
     */
    private static String clientSalt;

    /**
     * Filled only by setPelnoRoID; values read from file are never stored here.
     */
    private static String id;

    public static OnChangedListeners<PLCredentials> OnChangedListeners = new OnChangedListeners<PLCredentials>(false);
    public static String getClientHash()
    {
        return getClientHash(getClientSalt());
    }
    public static String getClientHash(String clientSalt)
    {
        return StringEx.hashSHA512(clientSalt);
    }
    public static void saveClientSalt(String clientSalt)
    {
        Log.d(TAG, "Saving client salt");
        // The file is written before the cached value, so a new process reads the same salt.
        FileEx.writeString(getClientSaltFile(), clientSalt);
        PLCredentials.clientSalt = clientSalt;
    }
    /**
     * When the internal file is missing, a salt file from the external pelnoro folder is copied
     * in. The internal file is returned either way and may still not exist.
     */
    public static File getClientSaltFile()
    {
        File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "sshSalt");
        if (! FileEx.exists(file)) {
            // Migrate a salt file left on external storage
            File externalFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), "pelnoro"), "sshSalt");
            if (FileEx.exists(externalFile))
                FileEx.copyFile(externalFile, PLStorage.getFile(PLStorageFolderConstants.DATA, "sshSalt"));
        }
        return file;
    }
    public static String getClientSalt()
    {
        // While the cache is empty, every call reads the file again until it holds text.
        if (StringUtils.isEmpty(clientSalt))
            clientSalt = FileEx.readString(getClientSaltFile());
        return clientSalt;
    }
    /**
     * A generated salt is kept only in memory; saveClientSalt must be called to persist it. The
     * result is 15 random characters, then the ID, then a fixed suffix.
     */
    public static String generateClientSalt()
    {
        if (StringUtils.isEmpty(getClientSalt())) {
            String salt = StringEx.generateRandomString(15);
            salt += getPelnoRoID();
            salt += "<CLIENT_SALT_SUFFIX>";
            clientSalt = salt;
        }
        return clientSalt;
    }
    public static String getClientPassword()
    {
        return SSHPASSWORD;
    }
    /**
     * Checks run in order: iiyama by system type, then the provider type, then the system type,
     * then the general type list. The first match wins, and any other unit uses MEDIA_UNIT.
     */
    public static PLCredentialSourceConstants getAppSourceForPelnoroID()
    {
        if (UnitTypeConstants.isIIYama(UnitTypeConstants.getUnitTypeFromSystem()))
            return PLCredentialSourceConstants.SYSTEM_APP;
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case OMNIPLAY_RK3568_30:
                return PLCredentialSourceConstants.SYSTEM_APP;
        }
        switch (UnitTypeConstants.getUnitTypeFromSystem()) {
            case OMNIPLAY_RK3568_30:
                return PLCredentialSourceConstants.SYSTEM_APP;
        }
        switch (UnitTypeConstants.getUnitType()) {
            case OMNIPLAY_RK3568_30:
            case PHILIPS_3550Q:
            case PHILIPS_3650Q:
            case PHILIPS_4650D:
            case PHILIPS_3351T:
            case PHILIPS_5051T:
            case OMNIPLAY_RK3399_28:
            case OMNIPLAY_DS10_29:
                return PLCredentialSourceConstants.SYSTEM_APP;
        }
        return PLCredentialSourceConstants.MEDIA_UNIT;
    }
    /**
     * Checks run in order: iiyama, generic Android or VOXICON, then the provider type list, then
     * the system type list. Units matching none of them use WIFI.
     */
    public static PLCredentialSourceConstants getSourceForPelnoroID()
    {
        if (UnitTypeConstants.isIIYama(UnitTypeConstants.getUnitTypeFromSystem()))
            return PLCredentialSourceConstants.ETHERNET;
        if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType()))
            return PLCredentialSourceConstants.VIRTUAL_MAC;
        if (UnitTypeConstants.getUnitType() == UnitTypeConstants.VOXICON)
            return PLCredentialSourceConstants.VIRTUAL_MAC;

        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case PHILIPS_3550Q:
            case PHILIPS_3650Q:
            case PHILIPS_4650D:
            case PHILIPS_3351T:
            case PHILIPS_5051T:
            case OMNIPLAY_DS10_29:
            case BENQ:
            case VIEWSONIC:
            case PHILIPS_5055P:
            case PHILIPS_3050Q:
                return PLCredentialSourceConstants.ETHERNET;
        }
        switch (UnitTypeConstants.getUnitTypeFromSystem()) {
            case PHILIPS_3550Q:
            case PHILIPS_3650Q:
            case PHILIPS_4650D:
            case PHILIPS_3351T:
            case PHILIPS_5051T:
            case OMNIPLAY_DS10_29:
            case BENQ:
            case VIEWSONIC:
            case PHILIPS_5055P:
            case PHILIPS_3050Q:
                return PLCredentialSourceConstants.ETHERNET;
        }
        return PLCredentialSourceConstants.WIFI;
    }
    public static String getFormattedPelnoRoID()
    {
        String rawId = getPelnoRoID();

        if (! StringUtils.isEmpty(rawId)) {
            // Separators are stripped first, then the pieces from StringEx.split(rawId, 2) are
            // joined with dashes; an empty result gives null.
            rawId = StringUtils.replaceAll(rawId, ":", "");
            rawId = StringUtils.replaceAll(rawId, "-", "");

            List<String> idArray = StringEx.split(rawId, 2);
            rawId = StringUtils.join(idArray, "-");
            if (!StringUtils.isEmpty(rawId)) {
                return rawId;
            }
        }
        return null;
    }
    public static String peekPelnoRoID()
    {
        return getPelnoRoID();
    }
    /**
     * An ID set through setPelnoRoID wins. Otherwise id.dat is read from DATA, then from
     * EXTERNAL_DATA. A value read from file is not kept in id. Whitespace-only content and
     * exceptions give null.
     */
    public static String getPelnoRoID()
    {
        try {
            if (! StringUtils.isEmpty(id))
                return id;
            File f = PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat");
            String idpre = FileEx.readString(f);
            if (!StringUtils.isEmpty(idpre)) {
                // Colons and dashes are removed before trimming, so content that is only
                // whitespace gives null.
                idpre = idpre.replaceAll(":","");idpre = idpre.replaceAll("-","");
                idpre = StringUtils.trimToNull(idpre);
                return idpre;
            } else {
                // EXTERNAL_DATA is read only when the DATA file is missing or empty.
                f = PLStorage.getFile(PLStorageFolderConstants.EXTERNAL_DATA, "id.dat");
                idpre = FileEx.readString(f);
                if (! StringUtils.isEmpty(idpre)) {
                    idpre = idpre.replaceAll(":","");idpre = idpre.replaceAll("-","");
                    idpre = StringUtils.trimToNull(idpre);
                    return idpre;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static void setPelnoRoID(String id)
    {
        PLCredentials.id = id;
        // The same value is also passed to PLSystemBaseAPI as the screen ID.
        PLSystemBaseAPI.setScreenID(id);
    }

    public static boolean isValidPelnoRoID(String id)
    {
        // Rejects blank input, the three listed fixed values, and anything that is not exactly 12
        // hex digits. For example, a colon-separated address fails until its colons are removed.
        if (StringUtils.isEmpty(StringUtils.trim(id)))
            return false;
        if (StringUtils.equals(id, "020000000003"))
            return false;
        if (StringUtils.equals(id, "020000000000"))
            return false;
        if (StringUtils.equals(id, "000000000000"))
            return false;
        if (! id.matches("^([0-9A-Fa-f]{12})$"))
            return false;
        return true;
    }

    /**
     * Removes only the salt file and its cached value; the ID and the activation flag are left as
     * they are.
     */
    public static void clear() {
        FileEx.deleteFile(getClientSaltFile());
        clientSalt = null;
    }

    public static boolean isActivated()
    {
        // The unit counts as activated only when activated.dat reads exactly "1"; a missing file
        // counts as not activated.
        return "1".equals(FileEx.readString(PLStorage.getFile(PLStorageFolderConstants.DATA, "activated.dat")));
    }
    public static void setIsActivated(boolean isActivated)
    {
        File f = PLStorage.getFile(PLStorageFolderConstants.DATA, "activated.dat");
        if (isActivated)
            FileEx.writeString(f, "1");
        else
            FileEx.deleteFile(f);
    }
}
