package com.ixverex.sales;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;

import java.io.File;
import java.text.ParseException;

import common.BaseActivity;
import common.FormBuilder;
import common.ImageCache;

/**
 * One product of the order with its quantity, saved on pause; a swipe moves through the
 * gallery's products.
 */
public class Line extends BaseActivity {

    private SQLiteDatabase database;
    private FormBuilder form;
    private int quantityField;
    private String productId;
    private double price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        getActionBar().setTitle(R.string.order_lines);
        database = DatabaseHelper.getDatabase(this);
        form = new FormBuilder(this, (LinearLayout) findViewById(R.id.layout));

        // The id is products._id; the price is the order's price list, as in the gallery.
        Cursor c = database.query("products", new String[] {"productId", "name", ProductListFragment.priceField, "notes"}, "_id=?", new String[] {Long.toString(getIntent().getLongExtra("id", -1))}, null, null, null);
        c.moveToFirst();
        productId = c.getString(0);
        price = c.getDouble(2);
        Double quantity = ProductListFragment.quantities.get(productId);

        form.addSection(R.string.general);
        form.addReadOnlyField(R.string.product_id, productId);
        form.addReadOnlyField(R.string.name, c.getString(1));
        form.addReadOnlyField(R.string.price1, AppUtils.formatCurrency(price));
        quantityField = form.addTextField(R.string.quantity, quantity == null ? "" : AppUtils.formatNumber(quantity), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Notes are stored with a literal backslash-n.
        form.addReadOnlyField(R.string.notes, c.getString(3).replace("\\n", "\n"));
        form.addSection(R.string.product_image);
        File file = ImageCache.imageFile(productId);
        form.addImage(file.exists() ? file : null);
        form.endSection();
        c.close();

        AppUtils.setupSwipeNavigation(database, this, getIntent().getIntExtra("position", -1), LineGallery.adapter);

    }

    /**
     * Saves the quantity: 0 or empty removes the line, an unparsable one changes nothing.
     */
    @Override
    protected void onPause() {

        String text = form.getText(quantityField);

        try {
            double quantity = text.length() == 0 ? 0 : AppUtils.parseNumber(text);
            if (quantity == 0) {
                database.delete("orderDetails", "orderId=? AND productId=?", new String[] {Integer.toString(ProductListFragment.orderId), productId});
                ProductListFragment.quantities.remove(productId);
            } else {
                Lines.setQuantity(database, productId, price, quantity, false);
            }
        } catch (ParseException e) {
            // An unparsable quantity leaves the line as it was.
        }

        super.onPause();

    }

}
