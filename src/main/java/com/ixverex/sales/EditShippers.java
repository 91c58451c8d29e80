package com.ixverex.sales;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import common.BaseActivity;
import common.FormBuilder;
import common.ShipperStore;

/*
 * Allows the user to enter and amend the shipper entries, one per line.
 */

public class EditShippers extends BaseActivity {

    private SQLiteDatabase database;
    private FormBuilder form;
    private int shippersField;


    /**
     * Provides help information regarding the use of this screen.
     *
     * @param item The menu item that initiated this action.
     *
     * @return Always returns true.
     */

    public boolean showHelp (MenuItem item) {
        // Shows the help topic named "shippers".
        AppUtils.showHelp (this, "shippers");

        return true;
    }


    /**
     * Creates the user interface to allow the user to enter and amend the shipper entries.
     *
     * @param savedInstanceState Used to store any saved state for this activity.
     */

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        LinearLayout layout;
        String memoText;

        super.onCreate (savedInstanceState);
        setContentView (R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase (this);
        layout = (LinearLayout) findViewById (R.id.layout);
        form = new FormBuilder (this, layout);

        form.endSection ();
        // Each stored shipper becomes one line of the memo.
        memoText = TextUtils.join ("\n", ShipperStore.loadShippers (database));
        shippersField = form.addMemo (memoText, InputType.TYPE_CLASS_TEXT |
                                             InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                             InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                                             48, Typeface.DEFAULT);
        form.endSection ();
    }


    /**
     * Prepares the activity's menu.
     *
     * @param menu The menu to be prepared and displayed.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater ().inflate (R.menu.mail, menu);

        return true;
    }


    /**
     * Responds to user interactions with the activity's menu.
     *
     * @param item The menu item selected by the user.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int itemId;

        itemId = item.getItemId ();

        // Provide help information regarding the use of this screen.

        if (itemId == R.id.help) {
            showHelp (null);

            return true;
        }

        return super.onOptionsItemSelected (item);
    }


    /**
     * Saves any updates to the shipper details before the activity pauses.
     */

    @Override
    protected void onPause () {
        String [] lines;

        // One shipper per line. split drops trailing empty lines but keeps blank lines in between,
        // so "A\n\nB\n" saves as "A", "" and "B". An empty memo gives a single empty string.
        lines = form.getMemoText (shippersField).split ("\n");
        ShipperStore.saveShippers (database, lines);
        super.onPause ();
    }
}
