/*
 * Keeps proxy settings (host and port for HTTP and HTTPS, plus a '|'-separated exclusion list for
 * each) in an ini-style file in the data storage folder, using the key/value store inherited from
 * PLIniFile. getInstance hands out one lazily created shared object. getSystemProxy reads the JVM
 * proxy properties into a Settings object, set(Settings, persist) copies it into the stored
 * entries, and commit or saveAsync writes them out. getProxySelector installs a process-wide
 * default ProxySelector that answers each request from these stored entries.
 */
package com.pelnoro.shared.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLStorage;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLProxy extends PLIniFile {

    /**
     * Name of the backing file inside the DATA storage folder; getFile resolves it.
     */
    public static final String fileName = "proxySettings";
    private static final String TAG = PLProxy.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PLProxy instance;
    /**
     * Built when the class loads, as a separate object from the getInstance one but backed by the
     * same file.
     */
    public static PLProxy INVALID = new PLProxy();

    /**
     * Static, so one selector serves every PLProxy object; its select method reads the settings of
     * the object that first called getProxySelector.
     */
    private static ProxySelector proxySelector;

    /**
     * Unset settings come back as null, and org.json drops a key put with a null value, so only
     * configured settings appear; ports stay strings.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(Setting.HTTP_HOST.toString(), get(Setting.HTTP_HOST));
            jsonObject.put(Setting.HTTP_PORT.toString(), get(Setting.HTTP_PORT));
            jsonObject.put(Setting.HTTPS_HOST.toString(), get(Setting.HTTPS_HOST));
            jsonObject.put(Setting.HTTPS_PORT.toString(), get(Setting.HTTPS_PORT));
            jsonObject.put(Setting.HTTP_EXCLUSION_LIST.toString(), get(Setting.HTTP_EXCLUSION_LIST));
            jsonObject.put(Setting.HTTPS_EXCLUSION_LIST.toString(), get(Setting.HTTPS_EXCLUSION_LIST));
        } catch (JSONException e) {
            // Ignored
        }

        return jsonObject;
    }

    /**
     * Picks the exclusion list for the URI's scheme, splits it on '|' and checks the URL host
     * against the pieces with ListsEx.contains. For "localhost|printer", the host "printer" gives
     * true. Any exception, such as a URI that cannot become a URL, gives false, so the proxy still
     * applies.
     */
    private boolean inExclusionList(URI uri) {
        try {
            String exclusionList = getExclusionList(HttpScheme.get(uri.getScheme()));
            if (exclusionList == null || exclusionList.isEmpty())
                return false;

            List<String> exclusions = Arrays.asList(exclusionList.split("\\|"));
            Log.d(TAG, String.format("Url: %s matching: %s", uri.toURL().getHost(), ListsEx.contains(exclusions, uri.toURL().getHost()) ? "true" : "false"));

            return ListsEx.contains(exclusions, uri.toURL().getHost());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Input for set(Settings, boolean) and result of getSystemProxy; the constructor fills both
     * schemes with blank ServerSettings.
     */
    public static class Settings {

        /**
         * One shared mutable object; changes made through it are seen by every user of EMPTY.
         */
        public static Settings EMPTY = new Settings();

        public ServerSettings http;
        public ServerSettings https;

        public Settings() {
            http = new ServerSettings();
            https = new ServerSettings();
        }
    }

    /**
     * set(Settings, boolean) treats a port of 0 and a null or empty address or exclusion list as
     * unset.
     */
    public static class ServerSettings {

        public String address;
        public int port;
        public String exclusionList;

        public ServerSettings() {
        }

        public ServerSettings(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    /**
     * Host and port of a scheme that has both values, built by getScheme.
     */
    public static class SchemeSettings {

        public String host;
        public int port;

        public SchemeSettings(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * The first call installs the selector as the JVM default with ProxySelector.setDefault, so
     * every connection that consults the default selector goes through it; later calls return the
     * same selector.
     */
    public ProxySelector getProxySelector() {
        if (proxySelector == null)
            ProxySelector.setDefault(proxySelector = new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Always holds exactly one entry: either the configured proxy or NO_PROXY.
                    List<Proxy> list = new ArrayList<>();
                    try {
                        if (getProxy(HttpScheme.get(uri.getScheme())) != null && // If the proxy is activated
                                !uri.toURL().getHost().matches("10\\..*|192\\.168\\..*|172\\.(1[6-9]|2[0-9]|3[01])\\..*") && // If its not a local address
                                !inExclusionList(uri)) // If it's not in exclusion list
                            list.add(getProxy(HttpScheme.get(uri.getScheme())));
                        else
                            list.add(Proxy.NO_PROXY);
                    } catch (MalformedURLException e) { // If no url
                        // Thrown by toURL when the URI has no known URL protocol; such requests
                        // connect directly.
                        list.add(Proxy.NO_PROXY);
                    }

                    return list;
                }

                // Failed proxy connections are not reported or retried with another route.
                @Override
                public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
                    // Ignored
                }
            });

        return proxySelector;
    }

    /**
     * Two objects are equal when all six settings match, ignoring case; StringUtils treats two
     * nulls as equal.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PLProxy))
            return false;

        PLProxy other = (PLProxy) obj;
        if (!StringUtils.equalsIgnoreCase(get(Setting.HTTP_HOST), other.get(Setting.HTTP_HOST)))
            return false;
        if (!StringUtils.equalsIgnoreCase(get(Setting.HTTP_PORT), other.get(Setting.HTTP_PORT)))
            return false;
        if (!StringUtils.equalsIgnoreCase(get(Setting.HTTPS_HOST), other.get(Setting.HTTPS_HOST)))
            return false;
        if (!StringUtils.equalsIgnoreCase(get(Setting.HTTPS_PORT), other.get(Setting.HTTPS_PORT)))
            return false;
        if (!StringUtils.equalsIgnoreCase(get(Setting.HTTP_EXCLUSION_LIST), other.get(Setting.HTTP_EXCLUSION_LIST)))
            return false;
        if (!StringUtils.equalsIgnoreCase(get(Setting.HTTPS_EXCLUSION_LIST), other.get(Setting.HTTPS_EXCLUSION_LIST)))
            return false;

        return true;
    }

    /**
     * Returns null when getScheme finds the scheme incomplete. InetSocketAddress resolves the host
     * when built and throws IllegalArgumentException for a port outside 0 to 65535.
     */
    public Proxy getProxy(HttpScheme scheme) {
        SchemeSettings settings = getScheme(scheme);
        return settings != null ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.host, settings.port)) : null;
    }

    /**
     * Schemes other than HTTP and HTTPS have no list and yield null.
     */
    public String getExclusionList(HttpScheme scheme) {
        switch (scheme) {
            case HTTP:
                return get(Setting.HTTP_EXCLUSION_LIST);
            case HTTPS:
                return get(Setting.HTTPS_EXCLUSION_LIST);
            default:
                return null;
        }
    }

    /**
     * A scheme counts as configured only with a non-empty host and a port other than -1. With host
     * "proxy" and no port key, the port becomes -1 and the result is null.
     */
    public SchemeSettings getScheme(HttpScheme scheme) {
        switch (scheme) {
            case HTTP:
                String http_host = contains(Setting.HTTP_HOST) ? get(Setting.HTTP_HOST) : null;
                int http_port = contains(Setting.HTTP_PORT) ? NumberUtils.parseInt(get(Setting.HTTP_PORT)) : -1;
                if (StringUtils.isEmpty(http_host) || http_port == -1)
                    return null;
                return new SchemeSettings(http_host, http_port);

            case HTTPS:
                String https_host = contains(Setting.HTTPS_HOST) ? get(Setting.HTTPS_HOST) : null;
                int https_port = contains(Setting.HTTPS_PORT) ? NumberUtils.parseInt(get(Setting.HTTPS_PORT)) : -1;
                if (StringUtils.isEmpty(https_host) || https_port == -1)
                    return null;
                return new SchemeSettings(https_host, https_port);

            default:
                return null;
        }
    }

    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, fileName);
    }

    private PLProxy() {
        super(getFile());
    }

    /**
     * Whether the backing file is present on disk, whatever the entries in memory hold.
     */
    public boolean exists() {
        return file.exists();
    }

    public static PLProxy getInstance() {
        if (instance == null)
            instance = new PLProxy();
        return instance;
    }

    /**
     * toString gives the key used both in the file and in toJSON.
     */
    public enum Setting {

        HTTP_HOST("httpHost"),
        HTTP_PORT("httpPort"),
        HTTPS_HOST("httpsHost"),
        HTTPS_PORT("httpsPort"),
        HTTP_EXCLUSION_LIST("httpExclusionList"),
        HTTPS_EXCLUSION_LIST("httpsExclusionList"),
        ;

        private final String text;

        Setting(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * The overloads below only turn the enum into its key before calling the PLIniFile store.
     */
    public boolean contains(Setting setting) {
        return super.contains(setting.toString());
    }

    public String get(Setting setting, String defValue) {
        return super.get(setting.toString(), defValue);
    }

    public String get(Setting setting) {
        return get(setting, null);
    }

    /**
     * Each setting is written as null when its ServerSettings is null, its text is empty, or its
     * port is 0. With persist false the changes stay in memory until commit is called.
     */
    public void set(Settings settings, boolean persist) {
        set(Setting.HTTP_HOST, settings.http != null && !StringEx.isEmpty(settings.http.address) ? settings.http.address : null);
        set(Setting.HTTP_PORT, settings.http != null && settings.http.port != 0 ? String.valueOf(settings.http.port) : null);
        set(Setting.HTTPS_HOST, settings.https != null && !StringEx.isEmpty(settings.https.address) ? settings.https.address : null);
        set(Setting.HTTPS_PORT, settings.https != null && settings.https.port != 0 ? String.valueOf(settings.https.port) : null);
        set(Setting.HTTP_EXCLUSION_LIST, settings.http != null && !StringEx.isEmpty(settings.http.exclusionList) ? settings.http.exclusionList : null);
        set(Setting.HTTPS_EXCLUSION_LIST, settings.https != null && !StringEx.isEmpty(settings.https.exclusionList) ? settings.https.exclusionList : null);
        // Saves asynchronously, unlike commit, which calls save directly.
        if (persist)
            saveAsync();
    }

    public void set(Setting setting, String value, String defaultValue) {
        super.set(setting.toString(), value, defaultValue);
    }

    public void set(Setting setting, String value) {
        set(setting, value, null);
    }

    public void commit() {
        super.save();
    }

    /**
     * Looks at the in-memory entries, not at the file.
     */
    public boolean isEmpty() {
        return CollectionsEx.isEmpty(entries);
    }

    /**
     * True when PLConfig reports that the network manager is not available.
     */
    public static boolean isSystemProxyConsumed() {
        return !PLConfig.isNetworkManagerAvailable();
    }

    /**
     * Returns null when none of the four host and non-proxy properties is set. A port property
     * that is missing or unparsable goes to NumberUtils.parseInt as it is. With only
     * http.nonProxyHosts set to "localhost", the result has an HTTP exclusion list, a null HTTP
     * address and port 0.
     */
    public static Settings getSystemProxy() {
        Settings settings = null;
        if (!StringUtils.isEmpty(System.getProperty("http.proxyHost"))) {
            settings = new Settings();
            settings.http = new ServerSettings(System.getProperty("http.proxyHost"), NumberUtils.parseInt(System.getProperty("http.proxyPort")));
        }
        if (!StringUtils.isEmpty(System.getProperty("https.proxyHost"))) {
            if (settings == null)
                settings = new Settings();
            settings.https = new ServerSettings(System.getProperty("https.proxyHost"), NumberUtils.parseInt(System.getProperty("https.proxyPort")));
        }

        if (!StringUtils.isEmpty(System.getProperty("http.nonProxyHosts"))) {
            if (settings == null)
                settings = new Settings();
            // new Settings already fills both schemes, so these null checks only matter if a
            // scheme was cleared earlier.
            if (settings.http == null)
                settings.http = new ServerSettings();
            settings.http.exclusionList = System.getProperty("http.nonProxyHosts");
        }
        if (!StringUtils.isEmpty(System.getProperty("https.nonProxyHosts"))) {
            if (settings == null)
                settings = new Settings();
            if (settings.https == null)
                settings.https = new ServerSettings();
            settings.https.exclusionList = System.getProperty("https.nonProxyHosts");
        }

        return settings;
    }
}
