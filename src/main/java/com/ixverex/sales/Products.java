/*
 * Shows the product catalogue two ways, as a row list and as a gallery grid, each fed by its own
 * ProductCatalogFragment over one database. Only one of the two views is visible at a time. The
 * category list, search field and sort toggle change the list fragment or the static category
 * filter. refresh then copies the list's search text and sort order to the gallery and requeries
 * both. A tap in either view opens EditProduct, and any return requeries both views.
 */
package com.ixverex.sales;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import common.BaseActivity;

/**
 * The product list beside the category list, with a search field, a sort toggle and a gallery
 * view; a product opens EditProduct.
 */
public class Products extends BaseActivity {

    private SQLiteDatabase database;
    /**
     * One list for the rows and one for the gallery cells. The category filter is static and so
     * shared; the search text and sort order are copied from list to gallery.
     */
    private ProductCatalogFragment list;
    private ProductCatalogFragment gallery;
    private CategoryAdapter categoryAdapter;
    private ListView listView;
    private GridView gridView;

    /**
     * The gallery has no search field or sort toggle of its own, so it takes them from the list
     * here. The copy must come before the requery, or the gallery would query with its old values.
     */
    private void refresh() {

        gallery.searchText = list.searchText;
        gallery.sortById = list.sortById;
        list.refresh();
        gallery.refresh();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);
        getActionBar().setTitle(R.string.products);
        database = DatabaseHelper.getDatabase(this);

        // The fragment is built directly and used for its adapter. createProductAdapter calls
        // restoreState with the saved bundle and sets the static category filter from it, so it
        // must run before the gallery copies the list's values below.
        list = new ProductCatalogFragment();
        listView = findViewById(R.id.products);
        listView.setAdapter(list.createProductAdapter(database, this, savedInstanceState));

        // The gallery gets no saved bundle; it starts from the list's search and sort.
        // createGalleryAdapter leaves the static filter as the list set it.
        gallery = new ProductCatalogFragment();
        gallery.searchText = list.searchText;
        gallery.sortById = list.sortById;
        gridView = findViewById(R.id.grid);
        gridView.setAdapter(gallery.createGalleryAdapter(database, this));

        // One listener serves both views, since each passes the row's id in the same way.
        AdapterView.OnItemClickListener openProduct = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(Products.this, EditProduct.class);
                // The id is products._id, which EditProduct loads by.
                intent.putExtra("id", id);
                startActivityForResult(intent, 0);

            }

        };

        listView.setOnItemClickListener(openProduct);
        gridView.setOnItemClickListener(openProduct);

        CategoryStore.populate(this, false);
        categoryAdapter = new CategoryAdapter(this);
        ListView categoryView = findViewById(R.id.categories);
        categoryView.setAdapter(categoryAdapter);

        categoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A section folds or expands.
                if (categoryAdapter.toggleSection(position)) return;

                ProductCategory category = categoryAdapter.getItem(position);
                // "All products" has no source, which clears the filter.
                ProductCatalogFragment.setCategoryFilter(category.source);
                // Both views share the static filter, so both are requeried.
                refresh();

            }

        });

        EditText search = findViewById(R.id.search);

        search.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {

                // Only the list takes the text; refresh passes it on to the gallery.
                list.search(s);
                refresh();

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.products, menu);
        menu.findItem(R.id.sort).setChecked(list.sortById);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.sort:

                // The toggle flips the list's order, and refresh copies it to the gallery.
                list.sortById = !list.sortById;
                item.setChecked(list.sortById);
                refresh();
                return true;

            case R.id.gallery:

                // The gallery and the list take turns on the screen.
                boolean showGallery = gridView.getVisibility() != View.VISIBLE;
                // The hidden view becomes visible and the other is set to gone. Both adapters are
                // kept refreshed, so switching needs no requery.
                gridView.setVisibility(showGallery ? View.VISIBLE : View.GONE);
                listView.setVisibility(showGallery ? View.GONE : View.VISIBLE);
                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Any return, even a cancelled edit, requeries both views, since neither requestCode nor
     * resultCode is checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        refresh();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only the list's state is saved; on recreation the gallery takes its search and sort from
        // the list in onCreate.
        list.saveState(outState);
        super.onSaveInstanceState(outState);

    }

}
