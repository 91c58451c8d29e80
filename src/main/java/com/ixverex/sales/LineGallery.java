package com.ixverex.sales;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import common.BaseActivity;

/**
 * The products of the order's list as a grid of image cells; a cell opens Line. The filter and
 * prices are those that Lines set, and its search and sort come in the intent.
 */
public class LineGallery extends BaseActivity {

    /**
     * Static so Line can swipe through the same cursor.
     */
    static SimpleCursorAdapter adapter;

    /** Never attached: it only builds and refreshes the adapter. */
    private ProductListFragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        fragment.refresh();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_gallery);
        getActionBar().setTitle(R.string.order_lines);

        fragment = new ProductListFragment();
        fragment.restoreState(getIntent().getExtras());
        adapter = fragment.setupGalleryAdapter(DatabaseHelper.getDatabase(this), this);
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(adapter);

    }

}
