package common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Stores the shipper names, one row each, in the order they were entered. */
public class ShipperStore {

    public static String[] loadShippers(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT shipper FROM shippers ORDER BY _id", null);
        String[] shippers = new String[cursor.getCount()];
        int i = 0;
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
            shippers[i++] = cursor.getString(0);
        }
        cursor.close();
        return shippers;
    }

    /** Replaces every stored shipper; empty names are left out, as CategoryStore does. */
    public static void saveShippers(SQLiteDatabase db, String[] shippers) {
        db.delete("shippers", null, null);
        for (String shipper : shippers) {
            if (shipper.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("shipper", shipper);
                db.insert("shippers", null, values);
            }
        }
    }
}
