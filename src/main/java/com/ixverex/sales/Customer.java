package com.ixverex.sales;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.util.Date;

/** Actions on a customer. */
public class Customer {

    /**
     * Creates a new unsent order for the customer, dated today, with the customer's price list,
     * tax code, discount and address as ship-to, and opens it for result (request code 0).
     */
    static void createOrder(Activity activity, SQLiteDatabase database, String customerId) {
        Cursor c = database.query("customers", new String[] {"priceList", "taxCode", "discount",
                "name", "address", "city", "region", "postalCode", "country"}, "customerId=?",
                new String[] {customerId}, null, null, null, "1");
        c.moveToFirst();

        // The next order number is taken as Order.copyOrder takes it.
        int newOrderId = SettingsStore.getInt(database, "orderId") + 1;
        SettingsStore.putInt(database, "orderId", newOrderId);

        ContentValues values = new ContentValues();
        values.put("orderId", newOrderId);
        values.put("customerId", customerId);
        values.put("orderDate", DateFormat.format("yyyy-MM-dd", new Date()).toString());
        values.put("dirty", 1);
        values.put("priceList", c.getInt(0));
        values.put("taxCode", c.getString(1));
        values.put("discount", c.getDouble(2));
        values.put("shipName", c.getString(3));
        values.put("shipAddress", c.getString(4));
        values.put("shipCity", c.getString(5));
        values.put("shipRegion", c.getString(6));
        values.put("shipPostalCode", c.getString(7));
        values.put("shipCountry", c.getString(8));
        c.close();
        long rowId = database.insert("orders", null, values);

        Intent intent = new Intent(activity, Order.class);
        intent.putExtra("id", rowId);
        intent.putExtra("position", -1);
        activity.startActivityForResult(intent, 0);
    }
}
