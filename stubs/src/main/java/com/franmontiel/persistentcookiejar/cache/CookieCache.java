// Stand-in for PersistentCookieJar (not served by any registry): the in-memory cookie store of the jar.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/** In-memory cookies of a PersistentCookieJar; its iterator supports remove(). */
public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies, replacing those with the same name, domain, path and flags. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
