/*
 * Lists one menu item per row of TABLES. Tapping an item builds the server address for that
 * table's page and starts a DownloadTask with four strings from taskParams: a DELETE of the whole
 * table, the address, a parameterised INSERT naming the table's columns, and the column count. The
 * task gets this activity as its context before execute is called. When no address can be built,
 * no task is started.
 */
package com.ixverex.sales;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;

import common.BaseActivity;
import common.MenuBuilder;

/**
 * One row per table that the sales server supplies; a row replaces that table's rows with the
 * server's through a DownloadTask.
 */
public class Downloads extends BaseActivity {

    /**
     * Title, icon, table (also the server page) and the columns the server sends, in its order.
     */
    private static final Object[][] TABLES = {
            {R.string.customers, R.drawable.black_customer, "customers",
                    "customerId, name, address, city, region, postalCode, country, contact, "
                    + "contactTitle, phone, email, notes, priceList, taxCode, discount, colour"},
            {R.string.products, R.drawable.black_product, "products",
                    "productId, name, category, price, price1, price2, price3, price4, barcode, "
                    + "taxCode, banding, discontinued, notes"},
            {R.string.categories, R.drawable.black_categories, "categories", "category"},
            {R.string.tax_rates, R.drawable.black_percent, "taxRates",
                    "seq, code, description, rate"},
            {R.string.special_prices, R.drawable.black_download, "specialPrices",
                    "customerId, productId, price, description"},
            {R.string.custom_fields, R.drawable.black_download, "custom",
                    "section, seq, type, name, vals"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        MenuBuilder menu = new MenuBuilder(this, (LinearLayout) findViewById(R.id.layout));
        menu.addHeader(R.string.downloads);
        for (int i = 0; i < TABLES.length; i++) {
            // The loop index is copied into a final local so each anonymous listener captures its
            // own row and not the changing loop variable.
            final int row = i;
            View item = menu.addItem((Integer) TABLES[i][0], (Integer) TABLES[i][1]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    download(row);
                }
            });
        }
        menu.build();
    }

    private void download(int row) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(this);
        String url = AppUtils.buildServerUrl(db, this, (String) TABLES[row][2], true);
        // Null: the reason has been shown already.
        if (url == null) return;
        DownloadTask task = new DownloadTask();
        task.context = this;
        task.execute(taskParams(row, url));
    }

    /** DownloadTask's parameters: clear statement, address, insert statement, column count. */
    static String[] taskParams(int row, String url) {
        String table = (String) TABLES[row][2];
        String columns = (String) TABLES[row][3];
        // The count is the number of comma-separated names, so the customers entry with its
        // sixteen names gives 16. The spaces after the commas stay in the column list, where SQL
        // ignores them.
        int count = columns.split(",").length;
        // For a count of 3 this gives "?,?,?", one placeholder per column, matching the INSERT's
        // column list.
        String marks = TextUtils.join(",", Collections.nCopies(count, "?"));
        // For the categories row this returns "DELETE FROM categories", the address, "INSERT INTO
        // categories (category) VALUES (?)" and "1".
        return new String[] {"DELETE FROM " + table, url,
                "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")",
                Integer.toString(count)};
    }
}
