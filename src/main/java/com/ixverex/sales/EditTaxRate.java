package com.ixverex.sales;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.text.ParseException;

import common.BaseActivity;
import common.FormBuilder;
import common.TaxRate;

/**
 * Allows the user to amend the details of an existing tax rate, including deletion of the tax
 * rate record.
 */

public class EditTaxRate extends BaseActivity {

    private TaxRate taxRate;
    private SQLiteDatabase database;
    private FormBuilder form;
    private int nameField;
    private int rateField;


    /**
     * Responds to a request to delete the tax rate record currently being edited.
     *
     * @param item The menu item that initiated this action.
     *
     * @return Always returns true.
     */

    public boolean deleteTaxRate (MenuItem item) {
        // Deletes the record through TaxRate and closes the screen.
        taxRate.delete (database);
        finish ();

        return true;
    }


    /**
     * Initialises the activity, displaying all of the tax record values in input fields for
     * possible updating.
     *
     * @param savedInstanceState Any saved state for this activity.
     */

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        Intent intent;
        long rowId;
        LinearLayout layout;
        String rateText;

        super.onCreate (savedInstanceState);
        setContentView (R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase (this);
        intent = getIntent ();
        // -1 when the intent carries no id.
        rowId = intent.getLongExtra ("id", -1);
        taxRate = new TaxRate (database, rowId);

        layout = (LinearLayout) findViewById (R.id.layout);
        form = new FormBuilder (this, layout);
        form.endSection ();
        // The code identifies the rate and is shown read-only; only the name and rate can change.
        form.addReadOnlyField (R.string.code, taxRate.code);
        nameField = form.addTextField (R.string.name, taxRate.name, InputType.TYPE_CLASS_TEXT |
                                                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        rateText = AppUtils.formatPercent (taxRate.rate);
        rateField = form.addTextField (R.string.rate, rateText, InputType.TYPE_CLASS_PHONE);
        form.endSection ();
    }


    /**
     * Prepares the activity's menu in preparation for display.
     *
     * @param menu The menu to be prepared.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.edit_tax_rate, menu);

        return true;
    }


    /**
     * Responds to interactions with the activity's menu.
     *
     * @param item The item selected by the user.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int itemId;

        itemId = item.getItemId ();

        // Delete the currently displayed tax rate record.

        if (itemId == R.id.del) {
            deleteTaxRate (null);

            return true;
        }

        return super.onOptionsItemSelected (item);
    }


    /**
     * Updates the values in the tax rate record and then closes the activity.
     */

    @Override
    protected void onPause () {
        String rateText;
        double rate;

        taxRate.name = form.getText (nameField);

        rateText = form.getText (rateField);
        // An unparsable rate leaves the previous rate in place, while the name is still updated.
        try {
            rate = AppUtils.parsePercent (rateText);
            taxRate.rate = rate;
        } catch (ParseException e) {
            // do nothing
        }

        taxRate.save (database);
        // Every pause saves and then closes the screen, so leaving for another app also ends
        // editing here.
        finish ();
        super.onPause ();
    }
}
