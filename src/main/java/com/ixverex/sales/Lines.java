package com.ixverex.sales;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import common.BaseActivity;

/**
 * The lines of one order: a category list beside the product list, where a tap on a quantity
 * adds one of that product; a search field, a sort toggle, the scanner and the gallery.
 */
public class Lines extends BaseActivity {

    /**
     * The order's discount, which new lines take. Static, as the order id in ProductListFragment,
     * so Line adds lines the same way.
     */
    static double discount;

    /** The order's tax code, which new lines take with its rate when a tax rate has it. */
    static String taxCode;

    private SQLiteDatabase database;
    private ProductListFragment fragment;
    private CategoryAdapter categoryAdapter;

    /** Reads the quantities of the current order's lines, keyed by product id. */
    private static void loadQuantities(SQLiteDatabase database) {

        ProductListFragment.quantities = new HashMap<String, Double>();
        Cursor c = database.query("orderDetails", new String[] {"productId", "quantity"}, "orderId=?", new String[] {Integer.toString(ProductListFragment.orderId)}, null, null, null);
        while (c.moveToNext()) ProductListFragment.quantities.put(c.getString(0), c.getDouble(1));
        c.close();

    }

    /**
     * Sets a product's quantity on the current order. A product not yet on it becomes a line
     * with that price, the order's discount, the order's tax code and rate (the product's when
     * the order's is not specified) and its source: the scanner, special prices or the list.
     */
    static void setQuantity(SQLiteDatabase database, String productId, double price, double quantity, boolean scanned) {

        String orderId = Integer.toString(ProductListFragment.orderId);
        ContentValues values = new ContentValues();
        values.put("quantity", quantity);

        if (database.update("orderDetails", values, "orderId=? AND productId=?", new String[] {orderId, productId}) == 0) {

            Cursor c = database.rawQuery("SELECT COALESCE(orderRate.code, products.taxCode), COALESCE(orderRate.rate, taxRates.rate) FROM products LEFT JOIN taxRates ON taxRates.code = products.taxCode LEFT JOIN taxRates AS orderRate ON orderRate.code = ? WHERE productId=?", new String[] {taxCode, productId});
            c.moveToFirst();
            values.put("orderId", ProductListFragment.orderId);
            values.put("productId", productId);
            values.put("unitPrice", price);
            values.put("discount", discount);
            values.put("taxCode", c.getString(0));
            // No matching tax rate reads as 0.
            values.put("taxRate", c.getDouble(1));
            // Indexes into R.array.sources: 0 List, 1 Special, 2 Scanner.
            values.put("source", scanned ? 2 : ProductListFragment.filterMode == ProductCategory.CategoryType.SPECIAL_PRICES ? 1 : 0);
            c.close();
            database.insert("orderDetails", null, values);

        }

        ProductListFragment.quantities.put(productId, quantity);

    }

    /**
     * Adds one of the product to the order. The product list refreshes itself after its own
     * calls (scanned false); the scanner's call asks for it.
     */
    public void addProduct(String productId, double price, boolean scanned) {

        Double quantity = ProductListFragment.quantities.get(productId);
        setQuantity(database, productId, price, quantity == null ? 1 : quantity + 1, scanned);
        if (scanned) fragment.refresh();

    }

    /**
     * Request 3 is the scanner: OK brings a scanned code, looked up by barcode and then by
     * product id, and any dismissal ends with a cancel. Other requests are the gallery's return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 3 && resultCode == RESULT_OK) {

            Cursor c = database.rawQuery("SELECT productId, " + ProductListFragment.priceField + " FROM products WHERE barcode=?1 OR productId=?1 ORDER BY barcode<>?1 LIMIT 1", new String[] {intent.getStringExtra("data")});
            if (c.moveToFirst()) addProduct(c.getString(0), c.getDouble(1), true);
            c.close();

        } else {

            loadQuantities(database);
            fragment.refresh();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.lines);
        getActionBar().setTitle(R.string.order_lines);
        database = DatabaseHelper.getDatabase(this);
        // Order reloads on return.
        setResult(RESULT_OK);

        Intent intent = getIntent();
        int orderId = intent.getIntExtra("orderId", 0);
        String customerId = intent.getStringExtra("customerId");
        discount = intent.getDoubleExtra("discount", 0);
        taxCode = intent.getStringExtra("taxCode");

        ProductListFragment.orderId = orderId;
        loadQuantities(database);

        String customerName = null;
        Cursor c = database.query("customers", new String[] {"name"}, "customerId=?", new String[] {customerId}, null, null, null);
        if (c.moveToFirst()) customerName = c.getString(0);
        c.close();

        // The fragment is in the layout; defaultPrice (the last argument) is read nowhere.
        fragment = (ProductListFragment) getFragmentManager().findFragmentById(R.id.products);
        fragment.setListAdapter(fragment.setupLineAdapter(database, this, savedInstanceState, intent.getIntExtra("priceList", 0), customerId, orderId, customerName, 0));

        CategoryStore.populate(this, true);
        categoryAdapter = new CategoryAdapter(this);
        ListView categoryView = findViewById(R.id.categories);
        categoryView.setAdapter(categoryAdapter);

        categoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A section folds or expands.
                if (categoryAdapter.toggleSection(position)) return;

                ProductCategory category = categoryAdapter.getItem(position);
                ProductListFragment.setFilterMode(category.type.ordinal());
                ProductListFragment.setSelectedCategory(category.source);
                fragment.refresh();

            }

        });

        EditText search = findViewById(R.id.search);

        search.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {

                fragment.search(s);
                fragment.refresh();

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.lines, menu);
        menu.findItem(R.id.sort).setChecked(fragment.sortById);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.scan:

                new OrderScannerDialog().show(getFragmentManager(), "scanner");
                return true;

            case R.id.gallery:

                Bundle state = new Bundle();
                fragment.saveState(state);
                startActivityForResult(new Intent(this, LineGallery.class).putExtras(state), 1);
                return true;

            case R.id.sort:

                fragment.sortById = !fragment.sortById;
                item.setChecked(fragment.sortById);
                fragment.refresh();
                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        fragment.saveState(outState);
        super.onSaveInstanceState(outState);

    }

}
