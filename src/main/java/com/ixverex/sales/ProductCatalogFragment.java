/*
 * Supplies the product list and gallery adapters for a cursor-based list fragment, querying the
 * products table with an optional search and an optional category filter. The filter lives in a
 * static field, so it is shared by every instance; it is set from outside through
 * setCategoryFilter and saved and restored through the state bundle. Each adapter's view binder
 * relies on the order in which columns are bound: the discontinued column comes first and sets the
 * color and alpha fields, which later columns of the same row then read.
 */
package com.ixverex.sales;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

import common.ImageCache;
import common.LineAdapter;

/** Product list backed by a cursor, with an optional category filter. */
public class ProductCatalogFragment extends CursorListFragment {

    private static String categoryFilter;  // null for no filter

    @Override
    protected Cursor queryProducts() {
        String conditions;
        // The inherited sortById flag chooses both the column the search text is matched against
        // and the sort order.
        final String key = sortById ? "productId" : "name";

        String[] selectionArgs;
        // There are four cases: no filter and no search returns all rows, then search only,
        // category only, and both. searchText goes to LIKE as written, with no wildcards added
        // here, so any % or _ it contains act as wildcards.
        if (categoryFilter == null) {
            if (searchText == null) {
                conditions = null;
                selectionArgs = null;
            } else {
                conditions = key + " LIKE ?";
                selectionArgs = new String[]{searchText};
            }
        } else if (searchText == null) {
            selectionArgs = new String[]{categoryFilter};
            conditions = "category=?";
        } else {
            // The argument order must match the placeholders: the search text first, then the
            // category.
            conditions = key + " LIKE ? AND category=?";
            selectionArgs = new String[]{searchText, categoryFilter};
        }

        // This column order sets the cursor indices the binders switch on: _id 0, discontinued 1,
        // name 2, productId 3, price 4, thumbnail 5.
        final String[] productColumns = new String[]{"_id", "discontinued", "name", "productId", "price", "thumbnail"};
        // The query returns at most 10000 rows, sorted ascending by the chosen key.
        final String limit = "10000";
        return database.query("products", productColumns, conditions, selectionArgs,
                null, null, key, limit);
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        // The static filter is saved so that createProductAdapter can restore it from the same
        // bundle.
        outState.putString("category", categoryFilter);
    }

    // Creates the list adapter used when viewing products.
    public LineAdapter createProductAdapter(
            SQLiteDatabase database, Context context, Bundle savedInstanceState) {
        // Both the inherited state and the filter are restored before initDatabase opens the
        // cursor, so the first query already uses them.
        super.restoreState(savedInstanceState);

        // A null bundle clears any filter left in the static field by an earlier instance.
        if (savedInstanceState == null)
            categoryFilter = null;  // the initial filter
        else
            categoryFilter = savedInstanceState.getString("category");

        // Open the initial cursor.
        initDatabase(database);

        // Both discontinued and name point at R.id.name. The discontinued binding only records
        // color and alpha and writes no view, so the name view is set just once, by the name
        // column.
        final String[] from = {"discontinued", "name", "productId", "price", "thumbnail"};
        int[] to = {R.id.name, R.id.name, R.id.productId, R.id.price, R.id.icon};
        adapter = new LineAdapter(context, R.layout.product_row, cursor,
                from, to, 1, 2);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // These fields carry state from column 1 to columns 2 to 5 within one row, so they are
            // valid only while that row is being bound.
            private int textColor;
            private float alpha;

            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                switch (column) {
                    case 1:
                        // Set the text color according to the availability.
                        boolean discontinued = cursor.getInt(column) != 0;
                        if (discontinued) {
                            textColor = Color.GRAY;
                            alpha = 0.5f;
                        } else {
                            textColor = Color.BLACK;
                            alpha = 1;
                        }
                        return true;
                    case 2:
                        String name = cursor.getString(column);
                        TextView nameView = (TextView) view;
                        nameView.setTextColor(textColor);
                        nameView.setText(name);
                        return true;
                    case 3:
                        String productId = cursor.getString(column);
                        TextView idView = (TextView) view;
                        idView.setTextColor(textColor);
                        idView.setText(productId);
                        return true;
                    case 4:
                        double price = cursor.getDouble(column);
                        String formattedPrice = AppUtils.formatCurrency(price);
                        TextView priceView = (TextView) view;
                        priceView.setTextColor(textColor);
                        priceView.setText(formattedPrice);
                        return true;
                    case 5:
                        ImageView imageView = (ImageView) view;
                        // A null thumbnail hides the image view so a reused row does not keep an
                        // old bitmap; a stored blob is decoded again on every bind.
                        if (cursor.isNull(column)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            byte[] bytes = cursor.getBlob(column);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                    bytes, 0, bytes.length);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            imageView.setAlpha(alpha);
                        }
                        return true;
                }
                // Any other column returns false, so SimpleCursorAdapter falls back to its default
                // binding.
                return false;
            }
        });
        return adapter;
    }

    // Creates the adapter used when viewing a product gallery.
    public SimpleCursorAdapter createGalleryAdapter(SQLiteDatabase database,
                                                            Context context) {
        // Open the initial cursor.
        initDatabase(database);

        // All three columns target the same cell layout. The first two only record the
        // availability and the caption, and the cell is drawn when the productId column arrives.
        final String[] from = {"discontinued", "name", "productId"};
        final int[] to = {R.id.layout, R.id.layout, R.id.layout};
        adapter = new LineAdapter(context, R.layout.gallery_cell, cursor,
                from, to, 1, 2);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            private int textColor;
            private float alpha;
            // The caption holds the name from column 2 until column 3 of the same row uses it.
            private String caption;

            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                switch (column) {
                    case 1:
                        // Set the text color according to the availability.
                        boolean discontinued = cursor.getInt(column) != 0;
                        if (discontinued) {
                            textColor = Color.GRAY;
                            alpha = 0.5f;
                        } else {
                            textColor = Color.BLACK;
                            alpha = 1;
                        }
                        return true;
                    case 2:
                        caption = cursor.getString(column);
                        return true;
                    case 3:
                        String productId = cursor.getString(column);

                        ImageView imageView = view.findViewById(R.id.image);
                        TextView textView = view.findViewById(R.id.text);

                        // When a cached image file exists for the product id, it is shown with the
                        // availability alpha and the caption is hidden. Otherwise the name is
                        // shown as text in the availability color.
                        File file = ImageCache.imageFile(productId);
                        if (file.exists()) {
                            imageView.setVisibility(View.VISIBLE);
                            ImageCache.loadImage(imageView, file);
                            imageView.setAlpha(alpha);
                            textView.setVisibility(View.GONE);
                        } else {
                            // Display the caption.
                            imageView.setVisibility(View.GONE);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(caption);
                            textView.setTextColor(textColor);
                        }
                        return true;
                }
                return false;
            }
        });
        return adapter;
    }

    /** Sets the category filter; null removes the filter. */
    public static void setCategoryFilter(String category) {
        categoryFilter = category;
    }

}
