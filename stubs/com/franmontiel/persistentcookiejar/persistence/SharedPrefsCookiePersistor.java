/*
 * Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served here): keeps cookies
 * in the SharedPreferences file "CookiePersistence", one entry per cookie, keyed by
 * domain + path + "|" + name, the value a JSON object of the cookie's attributes. It only stores:
 * which cookies to keep is the cookie jar's choice. Expired cookies are dropped when loaded.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        this.preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        List<String> expired = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            // Unlike the library's persistor, which skips an undecodable entry and leaves expired
            // cookies for the cookie jar to remove, this stub deletes both kinds from the
            // preferences file while it loads.
            if (cookie == null || (cookie.persistent() && cookie.expiresAt() < now)) {
                expired.add(entry.getKey());
            } else {
                cookies.add(cookie);
            }
        }
        if (!expired.isEmpty()) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : expired) {
                editor.remove(key);
            }
            editor.commit();
        }
        return cookies;
    }

    /** Stores each cookie, replacing a stored one of the same name, domain and path. */
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(key(cookie), encode(cookie));
        }
        editor.commit();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

    private static String key(Cookie cookie) {
        return cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    private static String encode(Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.name());
            json.put("value", cookie.value());
            json.put("domain", cookie.domain());
            json.put("path", cookie.path());
            json.put("hostOnly", cookie.hostOnly());
            json.put("secure", cookie.secure());
            json.put("httpOnly", cookie.httpOnly());
            if (cookie.persistent()) {
                json.put("expiresAt", cookie.expiresAt());
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Cookie.Builder builder = new Cookie.Builder()
                    .name(json.getString("name"))
                    .value(json.getString("value"))
                    .path(json.getString("path"));
            String domain = json.getString("domain");
            if (json.optBoolean("hostOnly")) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            if (json.optBoolean("secure")) {
                builder.secure();
            }
            if (json.optBoolean("httpOnly")) {
                builder.httpOnly();
            }
            if (json.has("expiresAt")) {
                builder.expiresAt(json.getLong("expiresAt"));
            }
            return builder.build();
        } catch (JSONException | IllegalArgumentException e) {
            Log.w("SharedPrefsCookiePersistor", "dropping an unreadable cookie: " + text, e);
            return null;
        }
    }
}
