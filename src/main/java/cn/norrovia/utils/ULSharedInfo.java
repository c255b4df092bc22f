/*
 * Singleton wrapper over SharedPreferences. Each call opens the named private preference file from
 * the given Context and reads or writes one key, so callers pass the file name every time.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ULSharedInfo {

    private static final ULSharedInfo instance = new ULSharedInfo();

    public static ULSharedInfo getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String name, String key, String def) {
        // Getters return def when the key is absent; a value stored under the key with another
        // type makes SharedPreferences throw ClassCastException.
        return prefs(context, name).getString(key, def);
    }

    public void putString(Context context, String name, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a later get sees
        // the value, but a failed disk write is not reported.
        prefs(context, name).edit().putString(key, value).apply();
    }

    public int getInt(Context context, String name, String key, int def) {
        return prefs(context, name).getInt(key, def);
    }

    public void putInt(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).apply();
    }

    public long getLong(Context context, String name, String key, long def) {
        return prefs(context, name).getLong(key, def);
    }

    public void putLong(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).apply();
    }

    public void remove(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).apply();
    }

    public Map<String, ?> getAll(Context context, String name) {
        return prefs(context, name).getAll();
    }
}
