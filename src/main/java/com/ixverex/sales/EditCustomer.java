/*
 * Loads one customer row, chosen by the "id" intent extra, into a grouped form built with
 * FormBuilder, and keeps the int handle returned for each field. On every pause it writes all
 * fields back to the customers table. The same handles drive two other paths: a contacts import
 * that overwrites form fields from the device's Contacts provider, and an upload that joins the
 * field values with a \001 separator and posts them from an AsyncTask. onCreate must run first,
 * because it sets database, layout, formHelper and every field handle that the save, import and
 * upload code reads.
 */
package com.ixverex.sales;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;

import common.BaseActivity;
import common.FormBuilder;
import common.TaxRate;

/**
 * Displays a number of text input fields to allow the user to edit the details of an existing
 * customer record.
 */

public class EditCustomer extends BaseActivity {

    /**
     * Opened in onCreate and shared by saveCustomer, uploadCustomer, the tax-code lookups and the
     * background upload task.
     */
    private SQLiteDatabase database;
    /**
     * The form container; onActivityResult calls getChildAt on it with the field handles, so they
     * are used as child positions in this layout.
     */
    private LinearLayout layout;
    private FormBuilder formHelper;

    // The long integer primary key of the customer record that is being edited.

    private long rowId;

    // The unique id of the customer being edited.

    private String customerId;


    /**
     * Field handles returned by FormBuilder as each field is added in onCreate. saveCustomer and
     * uploadCustomer pass them back to FormBuilder's getters, and onActivityResult uses them to
     * find the field's view.
     */
    private int priceList;
    private int taxRate;
    private int discount;
    private int name;
    private int address;
    private int city;
    private int region;
    private int postalCode;
    private int country;
    private int contactName;
    private int jobTitle;
    private int phone;
    private int email;
    private int notes;

    /**
     * Kept so the inner UploadTask can build messages and show toasts or alerts once the
     * background request finishes.
     */
    private Context context;
    /**
     * Null until the first upload. Only the latest task is held, so onPause can cancel only that
     * one.
     */
    private UploadTask uploadTask;


    /**
     * Use the Contacts application to select a contact, returning its data.
     */

    private void pickContact () {
        Intent intent;

        intent = new Intent (Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 0 is what onActivityResult checks before handling the picked contact.
        startActivityForResult (intent, 0);
    }


    /**
     * Saves all updated values to the customers database.
     */

    private void saveCustomer () {
        ContentValues values;
        String [] whereArgs;
        double percent;
        String discountText;
        String taxCode;
        int taxRatePosition;

        // Bound to "_id=?" so the update touches only the row loaded in onCreate.
        whereArgs = new String [] {Long.toString (rowId)};
        values = new ContentValues ();
        values.put ("priceList", formHelper.getSpinnerValue (priceList));
        // The spinner gives a position, and findTaxCode turns it back into the stored code,
        // reversing findTaxRatePosition in onCreate.
        taxRatePosition = formHelper.getSpinnerValue (taxRate);
        taxCode = TaxRate.findTaxCode (database, taxRatePosition);
        values.put ("taxCode", taxCode);
        discountText = formHelper.getText (discount);
        // If the discount text does not parse, the "discount" key is left out of values, so the
        // update keeps the stored discount. For example, typing "abc" keeps the old value.
        // uploadCustomer sends 0.0 in that case instead.
        try {
            percent = AppUtils.parsePercent (discountText);

            values.put ("discount", percent);
        } catch (ParseException e) {
            // do nothing
        }
        values.put ("name", formHelper.getText (name));
        values.put ("address", formHelper.getText (address));
        values.put ("city", formHelper.getText (city));
        values.put ("region", formHelper.getText (region));
        values.put ("postalCode", formHelper.getText (postalCode));
        values.put ("country", formHelper.getText (country));
        values.put ("contact", formHelper.getText (contactName));
        values.put ("contactTitle", formHelper.getText (jobTitle));
        values.put ("phone", formHelper.getText (phone));
        values.put ("email", formHelper.getText (email));
        values.put ("notes", formHelper.getMemoText (notes));
        // Writes the form as it stands, including any values filled in by a contacts import since
        // the last pause.
        database.update ("customers", values, "_id=?", whereArgs);
    }


    /**
     * Allows the user to pick a contact and retrieve corresponding data.
     *
     * @param item The menu item invoking this action.
     *
     * @return Always returns true.
     */

    public boolean importContact (MenuItem item) {
        String permission;

        // If permission is already granted, the picker opens at once. Otherwise permission is
        // requested with request code 0.
        permission = Manifest.permission.READ_CONTACTS;

        if (checkSelfPermission (permission) == PackageManager.PERMISSION_GRANTED) {
            pickContact ();
        } else {
            requestPermissions (new String [] { permission }, 0);
        }

        return true;
    }


    /**
     * Uploads this customer record to the remote server.
     *
     * @param item The menu item that invoked this action.
     *
     * @return Always returns true.
     */

    public boolean uploadCustomer (MenuItem item) {
        String serverUrl;
        String customer;
        ArrayList <String> fields;
        String discountText;
        double discountRate;
        String taxRateCode;
        int taxRatePosition;

        // Builds the endpoint URL from stored settings. When it yields null, nothing is sent, but
        // the method still returns true.
        serverUrl = AppUtils.buildServerUrl (database, this, "customer4", false);

        if (serverUrl == null) return true;

        // The record is positional, so order matters. The fields are id, name, price list, tax
        // code, address, city, region, postal code, country, contact, job title, phone, email,
        // notes, discount and a final empty string: 16 fields joined by 15 separators.
        fields = new ArrayList <> ();
        // The id shown read-only in onCreate, so it always matches the loaded row.
        fields.add (customerId);
        fields.add (formHelper.getText (name));
        // Sends the spinner position as decimal text, e.g. the third entry becomes "2".
        fields.add (Integer.toString (formHelper.getSpinnerValue (priceList)));
        taxRatePosition = formHelper.getSpinnerValue (taxRate);
        taxRateCode = TaxRate.findTaxCode (database, taxRatePosition);
        fields.add (taxRateCode);
        fields.add (formHelper.getText (address));
        fields.add (formHelper.getText (city));
        fields.add (formHelper.getText (region));
        fields.add (formHelper.getText (postalCode));
        fields.add (formHelper.getText (country));
        fields.add (formHelper.getText (contactName));
        fields.add (formHelper.getText (jobTitle));
        fields.add (formHelper.getText (phone));
        fields.add (formHelper.getText (email));
        fields.add (formHelper.getMemoText (notes));
        discountText = formHelper.getText (discount);

        // Unlike saveCustomer, unparseable discount text is sent as "0.0" rather than skipped.
        try {
            discountRate = AppUtils.parsePercent (discountText);
        } catch (ParseException e) {
            discountRate = 0.0;
        }

        fields.add (Double.toString (discountRate));
        // The trailing empty field makes the joined string end with a \001 separator.
        fields.add ("");
        customer = TextUtils.join ("\001", fields);
        // A fresh task is made for each upload. Reassigning the field drops the reference to any
        // earlier task but does not stop it.
        uploadTask = new UploadTask ();
        // The argument order, URL then record, matches params[0] and params[1] in doInBackground.
        uploadTask.execute (serverUrl, customer);

        return true;
    }


    /**
     * Completes the process of importing data from one of the contact records on the device, after
     * the user has selected a single contact record.
     *
     * @param requestCode Must be 0 for this method to proceed.
     *
     * @param resultCode Must be RESULT_OK for this method to proceed.
     *
     * @param data The device content item selected by the user.
     */

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        ContentResolver resolver;
        String contactId;
        String filter;
        String sortOrder;
        Uri contactData;
        Cursor cursor;
        TextView field;
        String value;
        String value2;
        String mimeType;
        String [] selectionArgs;
        View child;
        View child2;

        super.onActivityResult (requestCode, resultCode, data);

        // Only the contact pick started with request code 0 is handled. A cancelled pick leaves
        // the form unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {

            resolver = getContentResolver ();
            contactData = data.getData ();
            sortOrder = null;
            // The first query reads the picked contact's _id and display name. That id then keys
            // every Data-table query below.
            cursor = resolver.query (contactData, new String[] {ContactsContract.Contacts._ID,
                                                                ContactsContract.CommonDataKinds.
                                                               Phone.DISPLAY_NAME},
                                     null, null, sortOrder);
            cursor.moveToFirst ();
            contactId = cursor.getString (0);
            value = cursor.getString (1);
            // Each field is reached as the layout child at its handle, then the view tagged "text"
            // inside it, cast to TextView.
            child = layout.getChildAt (contactName);
            child2 = child.findViewWithTag ("text");
            field = (TextView) child2;
            // Values are set straight onto the views. They reach the database only when
            // saveCustomer runs on the next pause.
            field.setText (value);
            cursor.close ();
            // Later queries use the Data table, filtered by contact id and MIME type. Only the
            // first matching row of each kind is used.
            contactData = ContactsContract.Data.CONTENT_URI;
            mimeType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
            selectionArgs = new String [] { contactId, mimeType };
            filter = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +
                     "=?";
            cursor = resolver.query (contactData, new String [] {
                                                                ContactsContract.CommonDataKinds.
                                                               Organization.COMPANY,
                                                                ContactsContract.CommonDataKinds.
                                                               Organization.TITLE},
                                     filter, selectionArgs, null);
            // The organization's company fills the billing name and its title fills the job title.
            // Both are left as they were when the contact has no organization row.
            if (cursor.moveToFirst ()) {
                value = cursor.getString (0);

                child = layout.getChildAt (name);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value);
                value2 = cursor.getString (1);
                child = layout.getChildAt (jobTitle);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value2);
            }

            cursor.close ();
            mimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
            selectionArgs = new String [] { contactId, mimeType };

            filter = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +
                     "=?";

            cursor = resolver.query (contactData, new String [] {
                                                                ContactsContract.CommonDataKinds.
                                                               StructuredPostal.STREET,
                                                                ContactsContract.CommonDataKinds.
                                                               StructuredPostal.CITY,
                                                                ContactsContract.CommonDataKinds.
                                                               StructuredPostal.REGION,
                                                                ContactsContract.CommonDataKinds.
                                                               StructuredPostal.POSTCODE,
                                                                ContactsContract.CommonDataKinds.
                                                               StructuredPostal.COUNTRY},
                                     filter, selectionArgs, null);
            // The projection columns 0 to 4 map in order to address, city, region, postal code and
            // country.
            if (cursor.moveToFirst ()) {
                value = cursor.getString (0);
                child = layout.getChildAt (address);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value);
                value2 = cursor.getString (1);
                child = layout.getChildAt (city);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value2);
                value = cursor.getString (2);
                child = layout.getChildAt (region);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value);
                value2 = cursor.getString (3);
                child = layout.getChildAt (postalCode);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value2);
                value2 = cursor.getString (4);
                child = layout.getChildAt (country);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value2);
            }
            cursor.close ();
            mimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            selectionArgs = new String [] { contactId, mimeType };
            filter = ContactsContract.Data.CONTACT_ID + "=? AND " +
                     ContactsContract.Data.MIMETYPE + "=?";
            cursor = resolver.query (contactData, new String[]
                                       { ContactsContract.CommonDataKinds.Phone.NUMBER },
                                     filter, selectionArgs, null);
            // Only the first phone number is taken, even if the contact has several.
            if (cursor.moveToFirst ()) {
                value = cursor.getString (0);
                child = layout.getChildAt (phone);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value);
            }
            cursor.close ();
            mimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            selectionArgs = new String [] { contactId, mimeType };
            filter = ContactsContract.Data.CONTACT_ID + "=? AND " +
                     ContactsContract.Data.MIMETYPE + "=?";
            cursor = resolver.query (contactData, new String[]
                                       { ContactsContract.CommonDataKinds.Email.ADDRESS },
                                     filter, selectionArgs, null);
            // Likewise only the first email address is used.
            if (cursor.moveToFirst ()) {
                value = cursor.getString (0);
                child = layout.getChildAt (email);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value);
            }
            cursor.close ();

            mimeType = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
            selectionArgs = new String [] { contactId, mimeType };
            filter = ContactsContract.Data.CONTACT_ID + "=? AND " +
                     ContactsContract.Data.MIMETYPE + "=?";
            cursor = resolver.query (contactData, new String[]
                                       { ContactsContract.CommonDataKinds.Note.NOTE },
                                     filter, selectionArgs, null);
            // The contact's note replaces the memo text in the notes section.
            if (cursor.moveToFirst ()) {
                value = cursor.getString (0);
                child = layout.getChildAt (notes);
                child2 = child.findViewWithTag ("text");
                field = (TextView) child2;
                field.setText (value);
            }
            cursor.close ();
        }
    }


    /**
     * Called when the activity is launched.  A layout is displayed that includes all of the data
     * fields associated with the customer being edited.
     *
     * @param savedInstanceState A Bundle object containing the activity's previous state.
     */

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        Intent intent;
        Cursor cursor;
        String discountText;
        String taxRateCode;
        int taxRatePosition;
        SimpleCursorAdapter taxRateAdapter;
        String phoneText;
        String emailText;
        String memoText;
        String nameText;
        String contactTitleText;
        String contactNameText;
        String cityText;
        String countryText;
        String postalText;
        String regionText;
        String addressText;
        int priceListIndex;
        String [] columns;
        String [] selectionArgs;

        super.onCreate (savedInstanceState);
        setContentView (R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase (this);
        // No upload is pending on a fresh start, so onPause skips the cancel.
        uploadTask = null;
        layout = (LinearLayout) findViewById (R.id.layout);
        formHelper = new FormBuilder (this, layout);
        intent = getIntent ();
        // Falls back to -1 when the extra is missing.
        rowId = intent.getLongExtra ("id", -1);
        context = this;
        // Each addSection starts a titled group. Fields added afterwards belong to it until the
        // next section or endSection.
        formHelper.addSection (R.string.general);
        selectionArgs = new String [] { Long.toString (rowId) };
        columns = new String [] { "_id", "customerId", "priceList", "taxCode", "discount", "name",
                                  "address", "city", "region", "postalCode", "country", "contact",
                                  "contactTitle", "phone", "email", "notes" };
        // The query has a limit of "1" and looks up by primary key. The column positions in this
        // projection are the indices read below.
        cursor = database.query ("customers", columns, "_id=?", selectionArgs, null, null, null, "1");
        cursor.moveToFirst ();
        // Stored in a field because uploadCustomer sends it as the first record field.
        customerId = cursor.getString (1);
        formHelper.addReadOnlyField (R.string.customer_id, customerId);
        // The modulo keeps non-negative stored values within the five price-list entries, e.g. 7
        // becomes 2. A negative value stays negative because Java's % keeps the sign.
        priceListIndex = cursor.getInt (2) % 5;
        priceList = formHelper.addSpinner (R.string.price_list, R.array.price_lists, priceListIndex);
        taxRateCode = cursor.getString (3);
        // Converts the stored tax code to a spinner position within the adapter built on the next
        // line.
        taxRatePosition = TaxRate.findTaxRatePosition (database, taxRateCode);
        taxRateAdapter = AppUtils.createTaxRateAdapter (database, this);
        taxRate = formHelper.addAdapterSpinner (R.string.tax_rate, taxRateAdapter, taxRatePosition);
        // Shown in the same percent format that parsePercent reads back in saveCustomer and
        // uploadCustomer. The phone keyboard type gives a numeric-style keypad.
        discountText = AppUtils.formatPercent (cursor.getDouble (4));
        discount = formHelper.addTextField (R.string.discount, discountText, InputType.TYPE_CLASS_PHONE);
        formHelper.addSection (R.string.billing_address);
        nameText = cursor.getString (5);
        // The billing name and the contact name below both use R.string.name as their label. Only
        // the handle tells them apart.
        name = formHelper.addTextField (R.string.name, nameText, InputType.TYPE_CLASS_TEXT |
                                                                 InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        addressText = cursor.getString (6);
        address = formHelper.addTextField (R.string.address, addressText, InputType.TYPE_CLASS_TEXT |
                                                                          InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        cityText = cursor.getString (7);
        city = formHelper.addTextField (R.string.city, cityText, InputType.TYPE_CLASS_TEXT |
                                                                 InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        regionText = cursor.getString (8);
        region = formHelper.addTextField (R.string.region, regionText, InputType.TYPE_CLASS_TEXT |
                                                                       InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        postalText = cursor.getString (9);
        // Postal codes use all-capitals input, unlike the word-capitalised address fields.
        postalCode = formHelper.addTextField (R.string.postalCode, postalText, InputType.TYPE_CLASS_TEXT |
                                                                               InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        countryText = cursor.getString (10);
        country = formHelper.addTextField (R.string.country, countryText, InputType.TYPE_CLASS_TEXT |
                                                                          InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        formHelper.addSection (R.string.contact_details);
        contactNameText = cursor.getString (11);
        contactName = formHelper.addTextField (R.string.name, contactNameText, InputType.TYPE_CLASS_TEXT |
                                                                               InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        contactTitleText = cursor.getString (12);
        jobTitle = formHelper.addTextField (R.string.job_title, contactTitleText, InputType.TYPE_CLASS_TEXT |
                                                                                  InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        phoneText = cursor.getString (13);
        phone = formHelper.addTextField (R.string.phone, phoneText, InputType.TYPE_CLASS_PHONE);
        emailText = cursor.getString (14);
        email = formHelper.addTextField (R.string.email, emailText, InputType.TYPE_CLASS_TEXT |
                                                                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        formHelper.addSection (R.string.notes);
        // Turns literal backslash-n pairs from the stored notes into real line breaks for display.
        memoText = cursor.getString (15).replace ("\\n", "\n");
        notes = formHelper.addMemo (memoText, InputType.TYPE_CLASS_TEXT |
                                              InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                              InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                                    48, Typeface.MONOSPACE);
        // Closes the notes section, which is the last one.
        formHelper.endSection ();
        // Closed only after all sixteen columns have been read into the form.
        cursor.close ();
    }


    /**
     * Prepares the application menu.
     *
     * @param menu The menu to be updated.
     *
     * @return Always returns true, allowing the menu to be displayed.
     */

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu (menu);
        // Inflates the import and upload items that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.edit_customer, menu);

        return true;
    }


    /**
     * Responds to user interactions with the application's menu.
     *
     * @param item The menu item chosen by the user.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int itemId;

        itemId = item.getItemId ();

        // Both handlers ignore their MenuItem argument, so null is passed.
        switch (itemId) {

            // Import contact details.

            case R.id.import1:
                importContact (null);
                return true;

            // Uploads this customer record.

            case R.id.upload:
                uploadCustomer (null);
                return true;

            // Pass any other interactions to the super class.

            default:
                break;
        }

        // Any item not matched above goes to BaseActivity.
        return super.onOptionsItemSelected (item);
    }


    /**
     * Cancels any incomplete upload request, and then saves any updates made to this customer's
     * details before pausing.
     */

    @Override
    protected void onPause () {

        // Cancelled before saving. AsyncTask does not run onPostExecute for a cancelled task, so
        // no toast or alert follows leaving the screen.
        if (uploadTask != null)
            uploadTask.cancel (true);

        // Runs on every pause, including when the contact picker opens. The edits so far are saved
        // then, and imported values are saved on the following pause.
        saveCustomer ();
        super.onPause ();
    }


    /**
     * Uses a background thread to send this customer record to the server.
     */

    private class UploadTask extends AsyncTask <String, String, Integer> {

        /**
         * Performs the corresponding communication with the server.
         *
         * @param params The server url and customer data.
         *
         * @return An integer result code.
         */

        @Override
        protected Integer doInBackground (String ... params) {
            String url;
            String customer;

            // Positions follow the order passed to execute in uploadCustomer.
            url = params [0];
            customer = params [1];

            // Posts the joined record under the form key "data". The returned code is passed to
            // onPostExecute, where 0 counts as success.
            return AppUtils.sendPostRequest (database, url, "data", customer);
        }


        /**
         * Informs the user of the outcome of the communication with the server.
         *
         * @param resultCode An integer that represents the outcome of the transaction.
         */

        @Override
        protected void onPostExecute (Integer resultCode) {
            String message;

            // A guard so a task cancelled by onPause never shows a message.
            if (isCancelled ())
                return;

            // Zero gives a short confirmation toast. Any other code is turned into error text by
            // getErrorText and shown as an alert.
            if (resultCode == 0) {
                message = context.getString (R.string.customer_data_uploaded);
                AppUtils.showShortToast (context, message);
            } else {
                message = AppUtils.getErrorText (context, resultCode);
                AppUtils.showAlert (context, message);
            }
        }
    }
}
