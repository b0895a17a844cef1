/*
 * A PersistentCookieJar that logs cookie saves and loads and ignores clear and clearSession, so
 * stored cookies, including session cookies, survive those calls. Only clearAll wipes the cache
 * and the SharedPreferences store. getInstance builds a new jar on every call, each with its own
 * cache over the same preferences store.
 */
package com.pelnoro.shared.objects;

import android.util.Log;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieJar2 extends PersistentCookieJar {

    private static final String TAG = "PersistentCookieJar";

    public static PersistentCookieJar2 getInstance() {
        return new PersistentCookieJar2(
                new SetCookieCache(),
                new SharedPrefsCookiePersistor(ContextEx.getInstance())
        );
    }

    /**
     * Wipes stored cookies through a newly built jar, not through any jar already in use.
     */
    public static void clearInstance() {
        getInstance().clearAll();
    }

    public PersistentCookieJar2(CookieCache cache, CookiePersistor persistor) {
        super(cache, persistor);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        Log.d(TAG, String.format("Saving %d cookies", cookies.size()));
        super.saveFromResponse(url, cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = super.loadForRequest(url);
        Log.d(TAG, String.format("Loaded %d cookies for %s", cookies.size(), url));
        return cookies;
    }

    /**
     * Logs only; session cookies are kept.
     */
    @Override
    public synchronized void clearSession() {
        Log.d(TAG, "clearSessioin override");
    }

    @Override
    public synchronized void clear() {
        Log.d(TAG, "clear override");
    }

    public synchronized void clearAll() {
        super.clear();
    }
}
