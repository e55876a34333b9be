/* Stand-in for the persistent cookie jar library for OkHttp (not served by the registries): cookies kept in memory and, when persistent, in SharedPreferences. */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookieCache {
    /** Adds the cookies; a cookie replaces the one of the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    List<Cookie> all();

    void clear();
}
