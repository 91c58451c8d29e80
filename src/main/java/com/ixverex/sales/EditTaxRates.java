/*
 * Shows the taxRates table as a list ordered by seq and then code. Code, description and rate are
 * bound to each row's views, and a view binder shows the rate as a percentage. Tapping a row opens
 * EditTaxRate for result. Every return queries the table again and swaps the new cursor into the
 * adapter, so any edits appear.
 */
package com.ixverex.sales;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import common.ListActivityBase;

/**
 * Lists the tax rates in seq and code order; a row opens EditTaxRate.
 */
public class EditTaxRates extends ListActivityBase {

    private SQLiteDatabase database;
    private SimpleCursorAdapter adapter;

    private Cursor queryTaxRates() {

        // _id is selected because the cursor adapter needs it; it supplies the row id passed to
        // onListItemClick.
        return database.rawQuery("SELECT _id, code, description, rate FROM taxRates ORDER BY seq, code", null);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.normal_list);
        getActionBar().setTitle(R.string.tax_rates);
        database = DatabaseHelper.getDatabase(this);

        String[] from = new String[] {"code", "description", "rate"};
        int[] to = new int[] {R.id.code, R.id.name, R.id.rate};
        adapter = new SimpleCursorAdapter(this, R.layout.tax_rate_row, queryTaxRates(), from, to, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View v, Cursor c, int index) {

                // Column 3 is the rate, a fraction shown as a percentage.
                if (index != 3) return false;
                ((TextView) v).setText(AppUtils.formatPercent(c.getDouble(index)));
                // Returning true tells the adapter the view is already set, so it doesn't also
                // write the raw fraction.
                return true;

            }

        });

        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Intent intent = new Intent(this, EditTaxRate.class);
        // The id is taxRates._id, which EditTaxRate loads by.
        intent.putExtra("id", id);
        startActivityForResult(intent, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // changeCursor closes the previous cursor. The query runs again on every return, whatever
        // the result code.
        adapter.changeCursor(queryTaxRates());

    }

}
