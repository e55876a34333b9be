/* Stand-in for the persistent cookie jar library for OkHttp (not served by the registries): cookies kept in memory and, when persistent, in SharedPreferences. */
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {
    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
