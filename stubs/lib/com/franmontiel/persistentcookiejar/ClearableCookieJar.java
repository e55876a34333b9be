/* Stand-in for the persistent cookie jar library for OkHttp (not served by the registries): cookies kept in memory and, when persistent, in SharedPreferences. */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /** Drops the session cookies and reloads the persisted ones. */
    void clearSession();

    /** Drops every cookie, persisted ones included. */
    void clear();
}
