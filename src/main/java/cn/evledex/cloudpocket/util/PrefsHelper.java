/*
 * Wraps SharedPreferences access through the application context captured when the class loads.
 * Writers take (key, value, file name) while readers take (file name, key, default), so argument
 * order differs between the two groups. Every reader and writer opens the named file in
 * MODE_PRIVATE, and each write commits synchronously with its result ignored.
 */
package cn.evledex.cloudpocket.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.evledex.cloudpocket.PocketApplication;

public class PrefsHelper {

	/**
	 * PocketApplication.instance must be set before this class is first used, because the value is
	 * read only once, at class initialization.
	 */
	private static final Context appContext = PocketApplication.instance;

	public static SharedPreferences getPrefs(String name, int mode) {
		return appContext.getSharedPreferences(name, mode);
	}

	public static void removeKey(String prefsName, int mode, String key) {
		// Unlike the other methods here, the caller chooses the mode.
		getPrefs(prefsName, mode).edit().remove(key).commit();
	}

    public static void putString(String key, String value, String prefsName) {
        getPrefs(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
    
    public static void putInt(String key, int value, String prefsName){
        getPrefs(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
    
    public static void putLong(String key, long value, String prefsName) {
        getPrefs(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static void putBoolean(String key, boolean value, String prefsName) {
        getPrefs(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
    
    public static String getString(String prefsName, String key, String defVal) {
        return getPrefs(prefsName, Context.MODE_PRIVATE).getString(key, defVal);
    }
    
    public static int getInt(String prefsName, String key, int defVal) {
        return getPrefs(prefsName, Context.MODE_PRIVATE).getInt(key, defVal);
    }

    public static long getLong(String prefsName, String key, long defVal) {
        return getPrefs(prefsName, Context.MODE_PRIVATE).getLong(key, defVal);
    }
    
    public static boolean getBoolean(String prefsName, String key, boolean defVal) {
        return getPrefs(prefsName, Context.MODE_PRIVATE).getBoolean(key, defVal);
    }
    
}
