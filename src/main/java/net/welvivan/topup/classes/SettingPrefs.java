/*
 * Keeps string settings in one private SharedPreferences file named "settings"; the tests store
 * and read the login session under "a_u_h" through it.
 */
package net.welvivan.topup.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its private SharedPreferences.
 */
public class SettingPrefs {

    private final SharedPreferences prefs;

    public SettingPrefs(Context ctx) {
        prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getString right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
