package com.pelnoro.shared.objects.web;

import android.util.Log;

import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ZipArchive;
import com.pelnoro.shared.objects.ZipArchiveContentFile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * CA certificates shipped in the assets' certs.zip, and an OkHttp trust setup that accepts them
 * next to the system CAs.
 */
public class CustomTrust {

    private static final String TAG = CustomTrust.class.getSimpleName();
    private static final String CERTS_ASSET = "certs.zip";

    /**
     * Maps each certificate file name without extension to its contents. Empty when the assets
     * hold no certs.zip.
     */
    public static Map<String, String> getCertificateMapFromAssets() {
        Map<String, String> certificates = new HashMap<>();
        InputStream in = AssetsEx.getInputStream(CERTS_ASSET);
        if (in == null)
            return certificates;

        List<ZipArchiveContentFile> entries = ZipArchive.getContent(in);
        if (!ListsEx.isEmpty(entries)) {
            for (ZipArchiveContentFile entry : entries) {
                if (!StringUtils.isBlank(entry.data))
                    certificates.put(FilenameUtils.getBaseName(entry.name), entry.data);
            }
        }
        return certificates;
    }

    /**
     * Trusts the system CAs plus the asset certificates. Null when the assets hold no usable
     * certificate, so the caller keeps the default trust.
     */
    public static X509TrustManager getTrustManager() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Map.Entry<String, String> entry : getCertificateMapFromAssets().entrySet()) {
                try {
                    Certificate certificate = factory.generateCertificate(IOUtils.toInputStream(entry.getValue(), StandardCharsets.UTF_8));
                    keyStore.setCertificateEntry(entry.getKey(), certificate);
                } catch (Exception e) {
                    Log.w(TAG, "Skipping certificate " + entry.getKey() + ": " + e.getMessage());
                }
            }
            if (keyStore.size() == 0)
                return null;

            final X509TrustManager system = getTrustManager(null);
            final X509TrustManager custom = getTrustManager(keyStore);
            Log.d(TAG, "Trusting " + keyStore.size() + " asset certificates");
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        system.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        custom.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return ArrayUtils.addAll(system.getAcceptedIssuers(), custom.getAcceptedIssuers());
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null key store gives the system default trust manager.
     */
    private static X509TrustManager getTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    public static SSLSocketFactory getSslSocketFactory(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        return sslContext.getSocketFactory();
    }
}
