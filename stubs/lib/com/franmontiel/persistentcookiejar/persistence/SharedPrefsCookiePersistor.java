/* Stand-in for the persistent cookie jar library for OkHttp (not served by the registries): cookies kept in memory and, when persistent, in SharedPreferences. */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class SharedPrefsCookiePersistor implements CookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            try {
                // Each entry is read as JSON text, unlike the library, which stores each cookie as
                // a hex string of a serialized cookie; an entry in that form fails to parse here
                // and is skipped.
                JSONObject json = new JSONObject((String) value);
                Cookie.Builder builder = new Cookie.Builder().name(json.getString("name")).value(json.getString("value"))
                        .expiresAt(json.getLong("expiresAt")).path(json.getString("path"));
                if (json.getBoolean("hostOnly")) {
                    builder.hostOnlyDomain(json.getString("domain"));
                } else {
                    builder.domain(json.getString("domain"));
                }
                if (json.getBoolean("secure")) {
                    builder.secure();
                }
                if (json.getBoolean("httpOnly")) {
                    builder.httpOnly();
                }
                cookies.add(builder.build());
            } catch (JSONException | ClassCastException e) {
                // an unreadable entry is skipped
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            try {
                editor.putString(key(cookie), new JSONObject().put("name", cookie.name()).put("value", cookie.value())
                        .put("expiresAt", cookie.expiresAt()).put("domain", cookie.domain()).put("path", cookie.path())
                        .put("secure", cookie.secure()).put("httpOnly", cookie.httpOnly()).put("hostOnly", cookie.hostOnly()).toString());
            } catch (JSONException e) {
                // not reached: every value is a plain type
            }
        }
        // Saving here, as in removeAll and clear, uses apply, which writes in the background,
        // unlike the library, which uses commit.
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
