package com.ixverex.sales;

import common.ListActivityBase;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The customer list, ordered by name. With the extra "order" it picks the customer of a new order
 * and returns its customerId; otherwise a row opens EditCustomer.
 */
public class Customers extends ListActivityBase {

    private SQLiteDatabase database;
    private SimpleCursorAdapter adapter;
    private boolean picker;

    private void refreshList() {

        Cursor c = database.query("customers", new String[] {"_id", "name", "customerId"}, null, null, null, null, "name");
        adapter.changeCursor(c);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // The return from EditCustomer, which saved its edits on pause.
        refreshList();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.normal_list);
        getActionBar().setTitle(R.string.customers);

        database = DatabaseHelper.getDatabase(this);
        picker = getIntent().getBooleanExtra("order", false);

        String[] from = new String[] {"name", "customerId"};
        int[] to = new int[] {android.R.id.text1, android.R.id.text2};
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, from, to, 0);
        setListAdapter(adapter);
        refreshList();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        if (picker) {

            // Orders.onActivityResult makes the new order for this customer.
            Cursor c = adapter.getCursor();
            c.moveToPosition(position);
            Intent intent = new Intent();
            intent.putExtra("customerId", c.getString(2));
            setResult(RESULT_OK, intent);
            finish();

        } else {

            Intent intent = new Intent(this, EditCustomer.class);
            intent.putExtra("id", id);
            startActivityForResult(intent, 0);

        }

    }

}
