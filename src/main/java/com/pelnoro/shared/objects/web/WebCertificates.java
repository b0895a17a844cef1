/*
 * Checks a server certificate taken from an SSL error against certificates the user stored in
 * user-certs.json in the DATA storage folder. getCertificatesContents reads that file as a map
 * from each entry's hash to its certificate text. getCertificate parses each text through a lazily
 * built X.509 factory and caches the result, and getPublicKeys extracts the keys. verify accepts
 * the server certificate if any stored key verifies its signature. The file is read again on every
 * call, while parsed certificates stay cached for the life of the instance.
 */
package com.pelnoro.shared.objects.web;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCertificates {

    private static final String TAG = "WebCertificates";

    /**
     * Parsed certificates keyed by their text, created on first use; the shown code never removes
     * entries.
     */
    private Map<String, Certificate> certificates;

    private CertificateFactory certificateFactory;

    /**
     * Returns a fresh instance on each call, so callers do not share the certificate cache.
     */
    public static WebCertificates getInstance() {
        return new WebCertificates();
    }

    /**
     * Builds the factory once; if creation fails, the error is printed, null is returned and the
     * next call tries again.
     */
    public CertificateFactory getFactory() {
        try {
            if (certificateFactory == null) {
                certificateFactory = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException ex) {
            ex.printStackTrace();
        }

        return certificateFactory;
    }

    /**
     * Any failure, including a certificate that could not be parsed, yields null.
     */
    private PublicKey getPublicKey(String contents) {
        try {
            return getCertificate(contents).getPublicKey();
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Checks the cache before parsing; text that fails to parse is not cached and returns null, so
     * it is parsed again on the next call.
     */
    private Certificate getCertificate(String contents) {
        if (certificates == null) {
            certificates = new HashMap<>();
        }

        Certificate certificate = certificates.get(contents);

        try {
            if (certificate == null) {
                CertificateFactory factory = getFactory();

                if (factory != null) {
                    certificate = factory.generateCertificate(IOUtils.toInputStream(contents));
                    certificates.put(contents, certificate);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return certificate;
    }

    public List<Certificate> getCertificates() {
        return ListsEx.filter(
                ListsEx.transform(getCertificatesContents().values(), t -> getCertificate(t))
        );
    }

    /**
     * Gives an empty map if the file is missing, unreadable or not valid JSON; an exception
     * partway through, such as an entry without "hash" or "data", keeps the entries read so far
     * and drops the rest.
     */
    private Map<String, String> getCertificatesContents(File file) {
        Map<String, String> certificates = new HashMap<>();
        try {
            if (FileEx.exists(file) && FileEx.canRead(file)) {

                String contents = FileEx.readString(file);

                JSONArray array;

                // Accepts either a plain array or an object holding the array under "items"
                try {
                    array = new JSONArray(contents);
                } catch (JSONException ex) {
                    array = new JSONObject(contents).getJSONArray("items");
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    // A repeated hash keeps the data of the later entry.
                    certificates.put(object.getString("hash"), object.getString("data"));
                }
            }
        } catch (Exception ex) {
        }

        return certificates;
    }

    /**
     * Builds a new map from the file on each call, so edits to the file are seen without
     * restarting.
     */
    public Map<String, String> getCertificatesContents() {
        Map<String, String> map = new HashMap<>();
        map.putAll(getCertificatesContents(PLStorage.getFile(PLStorageFolderConstants.DATA, "user-certs.json")));
        return map;
    }

    public List<PublicKey> getPublicKeys() {
        return ListsEx.filter(
                ListsEx.transform(
                        getCertificates(),
                        t -> t.getPublicKey()
                )
        );
    }

    /**
     * Gives false if the server certificate can't be rebuilt, if there are no stored keys or if
     * every key fails; the first key that verifies returns true at once.
     */
    public boolean verify(SslError error) {
        Certificate cert = getX509Certificate(error.getCertificate());
        if (cert != null) {
            List<PublicKey> keys = getPublicKeys();
            Log.d(TAG, "Found " + ListsEx.size(keys) + " public keys");

            if (!ListsEx.isEmpty(keys)) {
                for (PublicKey key : keys) {

                    try {
                        // verify throws for a key that did not sign this certificate, and the
                        // empty catch moves on to the next key.
                        cert.verify(key);

                        return true;
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return false;
    }

    private Certificate getX509Certificate(SslCertificate sslCert) {
        // Pulls the encoded certificate bytes out of the platform's saved bundle; if the bundle
        // holds no bytes under that key, null is returned.
        byte[] bytes = SslCertificate.saveState(sslCert).getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            return null;
        }
    }
}
