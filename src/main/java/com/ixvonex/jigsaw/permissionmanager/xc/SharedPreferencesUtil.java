/*
 * Stores and reads string settings in the app's private preferences file named "config". Every
 * call reaches that same file through the given context, so a value saved by one caller is read by
 * any other.
 */
package com.ixvonex.jigsaw.permissionmanager.xc;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String FILE_NAME = "config";

    public static void saveString(Context context, String key, String value) {
        // apply() writes to disk in the background, but the in-memory copy changes at once, so a
        // getString right after this already returns the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
