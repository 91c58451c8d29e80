/*
 * Keeps settings as text key-value rows in a settings table, with typed helpers that convert
 * booleans and ints to and from the stored text. Reads look up one key and fall back to a default
 * when no row is found; writes go through replace. Booleans are stored as "1" or "0".
 */
package com.ixverex.sales;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Stores application-wide settings. */
public class SettingsStore {

    static final String[] SCRIPT_EXTENSIONS = new String[]{"php", "asp", "aspx"};

    enum SortKey {NAME, PRODUCT_ID, ROWID}

    enum LicenseType {DEMO, VIRTUAL, REAL, NONE}

    public static boolean getBoolean(SQLiteDatabase db, String key, boolean defaultValue) {
        String value = getString(db, key);
        // An empty value, whether missing or stored empty, gives defaultValue; any other text
        // except "0" counts as true, such as "1" or "yes".
        return value.length() == 0 ? defaultValue : !value.equals("0");
    }

    public static String getString(SQLiteDatabase db, String key) {
        return getStringOrDefault(db, key, "");
    }

    static String getStringOrDefault(SQLiteDatabase db, String key,
                                     String defaultValue) {
        Cursor cursor = db.rawQuery("SELECT value FROM settings WHERE key=?",
                new String[]{key});
        String value;
        // Only the first matching row is read.
        boolean found = cursor.moveToFirst();
        if (found) {
            value = cursor.getString(0);
        } else {
            value = defaultValue;
        }
        cursor.close();
        return value;
    }

    static void putBoolean(SQLiteDatabase db, String key, boolean value) {
        putString(db, key, value ? "1" : "0");
    }

    public static void putInt(SQLiteDatabase db, String key, int value) {
        putString(db, key, Integer.toString(value));
    }

    public static void putString(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // replace is SQLite INSERT OR REPLACE: it overwrites the old row when the key conflicts
        // with a unique constraint on the table, and otherwise adds a new row.
        db.replace("settings", null, values);
    }

    static boolean isRestricted(SQLiteDatabase db) {
        return getBoolean(db, "restricted", false);
    }

    public static boolean getFlag(SQLiteDatabase db, String key) {
        return getBoolean(db, key, false);
    }

    public static int getInt(SQLiteDatabase db, String key) {
        return getIntOrDefault(db, key, 0);
    }

    public static int getIntOrDefault(SQLiteDatabase db, String key, int defaultValue) {
        // A missing key parses the default's text, so a default of 5 returns 5; stored text that
        // is not an integer throws NumberFormatException.
        return Integer.parseInt(getStringOrDefault(db, key, Integer.toString(defaultValue)));
    }

}
