package com.ixverex.sales;

import android.app.ListFragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import common.LineAdapter;

/**
 * Base of the product lists: a cursor from queryProducts in a LineAdapter, with the search text
 * and sort order that the screen sets before refresh. It also works when never attached, as
 * LineGallery only takes its adapter.
 */
public abstract class CursorListFragment extends ListFragment {

    protected LineAdapter adapter;
    protected Cursor cursor;
    protected SQLiteDatabase database;
    /** A LIKE pattern, or null for no search. */
    protected String searchText;
    /** Sorts (and searches) by product id instead of name. */
    protected boolean sortById;

    protected abstract Cursor queryProducts();

    protected void saveState(Bundle outState) {
        outState.putString("searchText", searchText);
        outState.putBoolean("sortById", sortById);
    }

    /** Takes back what saveState kept; null leaves the defaults. */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        searchText = savedInstanceState.getString("searchText");
        sortById = savedInstanceState.getBoolean("sortById");
    }

    /** Searches for the text, or for every product when it is empty. */
    protected void search(CharSequence text) {
        searchText = text.length() == 0 ? null : "%" + text + "%";
    }

    /** Keeps the database and opens the first cursor. */
    protected void initDatabase(SQLiteDatabase db) {
        database = db;
        cursor = queryProducts();
    }

    /** Queries again and shows the new cursor; the old one is closed. */
    protected void refresh() {
        cursor = queryProducts();
        adapter.changeCursor(cursor);
    }
}
