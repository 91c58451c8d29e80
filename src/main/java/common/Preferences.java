package common;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own settings kept on the device, outside the database (profile, first run, tokens). */
public class Preferences {

    private static SharedPreferences open(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return open(context).getString(key, defaultValue);
    }

    /** False when the key was never set. */
    public static boolean getBoolean(Context context, String key) {
        return open(context).getBoolean(key, false);
    }

    public static void put(Context context, String key, boolean value) {
        open(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        open(context).edit().putString(key, value).apply();
    }
}
