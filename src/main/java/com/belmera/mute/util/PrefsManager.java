/*
 * Singleton over the default shared preferences that reads and writes boolean flags keyed by
 * string resources. Each write is committed synchronously.
 */
package com.belmera.mute.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsManager {
    private static PrefsManager instance;
    private SharedPreferences preferences;
    private Context context;
    private SharedPreferences.Editor editor;

    /**
     * One editor is created here and reused by every setFlag call for the life of the instance.
     */
    private PrefsManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * The first context given is kept for the whole process, and the contexts of later callers are
     * ignored.
     */
    public synchronized static PrefsManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new PrefsManager(context);
        return instance;
    }

    public boolean getFlag(int resId) {
        // A flag that was never written reads as false.
        return getFlagWithDefault(resId, false);
    }

    public boolean getFlagWithDefault(int resId, boolean defaultValue) {
        String key = context.getString(resId);
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean setFlag(int resId, boolean newValue) {
        String key = context.getString(resId);
        editor.putBoolean(key, newValue);
        // commit writes on the calling thread and returns whether the write succeeded.
        return editor.commit();
    }

}
