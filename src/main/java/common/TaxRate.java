package common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixverex.sales.R;

/**
 * One tax rate of table taxRates. Spinner positions follow AppUtils.createTaxRateAdapter: 0 is
 * "not specified", then the rates ordered by seq and code.
 */
public class TaxRate {

    public String code;
    public String name;
    public double rate;
    /** The description, or "not specified" when no rate has the code. */
    public String label;
    private long rowId;

    /** Loads the rate with this row id. */
    public TaxRate(SQLiteDatabase db, long rowId) {
        this.rowId = rowId;
        Cursor cursor = db.rawQuery("SELECT code, description, rate FROM taxRates WHERE _id=?",
                new String[]{Long.toString(rowId)});
        cursor.moveToFirst();
        code = cursor.getString(0);
        name = cursor.getString(1);
        rate = cursor.getDouble(2);
        cursor.close();
    }

    /** Finds the label of a tax code. */
    public TaxRate(SQLiteDatabase db, Context context, String code) {
        Cursor cursor = db.rawQuery("SELECT description FROM taxRates WHERE code=?",
                new String[]{code});
        label = cursor.moveToFirst() ? cursor.getString(0) : context.getString(R.string.not_specified);
        cursor.close();
    }

    /** Writes the name and rate back; the code stays. */
    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("description", name);
        values.put("rate", rate);
        db.update("taxRates", values, "_id=?", new String[]{Long.toString(rowId)});
    }

    public void delete(SQLiteDatabase db) {
        db.delete("taxRates", "_id=?", new String[]{Long.toString(rowId)});
    }

    /** The spinner position of a code, 0 when no rate has it. */
    public static int findTaxRatePosition(SQLiteDatabase db, String code) {
        Cursor cursor = db.rawQuery("SELECT code FROM taxRates ORDER BY seq, code", null);
        int position = 0;
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
            if (cursor.getString(0).equals(code)) {
                position = cursor.getPosition() + 1;
                break;
            }
        }
        cursor.close();
        return position;
    }

    /** The code at a spinner position, "" for "not specified" (0) or no selection (-1). */
    public static String findTaxCode(SQLiteDatabase db, int position) {
        if (position <= 0) return "";
        Cursor cursor = db.rawQuery("SELECT code FROM taxRates ORDER BY seq, code", null);
        cursor.moveToPosition(position - 1);
        String code = cursor.getString(0);
        cursor.close();
        return code;
    }
}
