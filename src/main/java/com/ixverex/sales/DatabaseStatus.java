package com.ixverex.sales;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Tells what the database holds. */
public class DatabaseStatus {

    /** True when there are no customers, no products and no orders. */
    public static boolean isEmpty(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM customers) + (SELECT COUNT(*) FROM products)"
                + " + (SELECT COUNT(*) FROM orders)", null);
        c.moveToFirst();
        boolean empty = c.getInt(0) == 0;
        c.close();
        return empty;
    }
}
