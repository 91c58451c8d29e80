package com.ixverex.sales;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import java.io.File;
import java.text.ParseException;

import common.BaseActivity;
import common.FormBuilder;
import common.ImageCache;
import common.TaxRate;

/**
 * Allows the user to amend the details of an existing product record.
 */

public class EditProduct extends BaseActivity {

    private Activity activity;
    private long productId;
    private String imageName;
    private String imagePath;
    private SQLiteDatabase database;
    private FormBuilder form;

    /**
     * Values returned by the form builder for each field, used to read the fields back when
     * saving.
     */
    private int nameField;
    private int categoryField;
    /**
     * The stored category when the spinner cannot show it, such as a top-level or unknown one.
     */
    private String unlistedCategory;
    /**
     * Five entries, one per price column, in price_lists order.
     */
    private int [] priceFields;
    private int barcodeField;
    private int taxRateField;
    private int priceBandsField;
    private int discontinuedField;
    private int notesField;
    private int imageField;


    /**
     * Provides a list of all categories except for the top-level categories.
     *
     * @return A cursor adapter that may be used as a source for a spinner widget.
     */

    private SimpleCursorAdapter buildCategoryAdapter () {
        Cursor cursor;
        Cursor [] cursorArray;
        MatrixCursor defaultValue;
        MergeCursor list;
        String [] from;
        int [] to;
        int layout;
        int flags;

        // Categories ending in ">" are left out. This query and its ordering must match the
        // counting in categoryIndex and the position lookup in categoryName.
        cursor = database.rawQuery ("SELECT _id, category FROM categories"
                                    + " WHERE category NOT LIKE '%>' ORDER BY category",
                                    null);
        defaultValue = new MatrixCursor (new String [] { "_id", "category" });
        // A "not specified" row with _id -1 always takes position 0, so real categories start at
        // position 1.
        defaultValue.addRow (new String [] { "-1", getString (R.string.not_specified) });
        cursorArray = new Cursor [] { defaultValue, cursor };
        list = new MergeCursor (cursorArray);
        from = new String [] { "category" };
        to = new int [] { android.R.id.text1 };
        layout = android.R.layout.simple_spinner_item;
        flags = 0;

        return new SimpleCursorAdapter (this, layout, list, from, to, flags);
    }


    /**
     * Finds the spinner position that corresponds to the specified category.
     *
     * @param categoryName The name of the category.
     *
     * @return The category's position within the spinner widget.
     */

    private int categoryIndex (String categoryName) {
        Cursor cursor;
        int result;
        String [] selectionArgs;

        // If this is a category reference, we use the default spinner value.

        if (categoryName.endsWith (">"))
            return 0;

        selectionArgs = new String [] { categoryName };

        cursor = database.rawQuery ("SELECT _id FROM categories WHERE category=?",
                                    selectionArgs);

        // No matching category, so we use the default spinner value.

        if (!cursor.moveToFirst ()) {
            cursor.close ();

            return 0;
        }

        cursor.close ();

        // A matching category was found.  Find the index of the corresponding spinner entry.

        selectionArgs = new String [] { categoryName };

        // Counts the listed categories that sort before this one, which gives its place in the
        // same ORDER BY list; adding 1 skips the default row. With categories A, B and C, C gets 2
        // + 1 = 3.
        cursor = database.rawQuery ("SELECT COUNT(*) FROM categories"
                                    + " WHERE category NOT LIKE '%>' AND category<?",
                                    selectionArgs);

        // Offset the index to allow for the default spinner entry.

        cursor.moveToFirst ();
        result = cursor.getInt (0) + 1;
        cursor.close ();

        return result;
    }


    /**
     * Provides a category name that corresponds to the specified spinner position.
     *
     * @param index The position of the category within the spinner widget.
     *
     * @return The name of the currently-selected category.
     */

    private String categoryName (int index) {
        Cursor cursor;
        String result;

        // Position 0 is the default row and -1 means nothing is selected; both keep a stored
        // category that the spinner cannot show, and are otherwise saved as an empty category.
        if (index == -1 || index == 0)
            return unlistedCategory;

        // Must run the same query as buildCategoryAdapter so that positions line up.
        cursor = database.rawQuery ("SELECT category FROM categories"
                                    + " WHERE category NOT LIKE '%>' ORDER BY category",
                                    null);

        // Move to the position of the category.  Offset the value to allow for the default
        // spinner entry.

        cursor.moveToPosition (index - 1);
        result = cursor.getString (0);
        cursor.close ();

        return result;
    }


    /**
     * Saves the current product record.
     */

    private void saveProduct () {
        ContentValues values;
        File imageDest;
        File imageSource;
        double amount;
        // This local array holds column names from price_fields, while this.priceFields holds form
        // field values. Both are indexed 0 to 4 in the same order.
        String [] priceFields;
        String [] selectionArgs;
        String text;
        int i;

        selectionArgs = new String [] { Long.toString (productId) };
        values = new ContentValues ();
        values.put ("name", form.getText (nameField));
        values.put ("category", categoryName (form.getSpinnerValue (categoryField)));
        priceFields = activity.getResources ().getStringArray (R.array.price_fields);

        for (i = 0; i < 5; i = i + 1) {
            text = form.getText (this.priceFields [i]);

            // A price that does not parse is left out, so that column keeps its stored value.
            try {
                amount = AppUtils.parseCurrency (text);
                values.put (priceFields [i], amount);
            } catch (ParseException e) {
                // do nothing
            }
        }

        values.put ("barcode", form.getText (barcodeField));
        values.put ("taxCode", TaxRate.findTaxCode (database, form.getSpinnerValue (taxRateField)));
        values.put ("banding", form.getText (priceBandsField));
        values.put ("discontinued", form.isChecked (discontinuedField) ? 1 : 0);
        values.put ("notes", form.getMemoText (notesField));
        database.update ("products", values, "_id=?", selectionArgs);

        // Set only when a new image has been picked and copied for preview. Any existing cached
        // file is deleted before the picked file is copied in under the product's image name.
        if (imagePath != null) {
            imageSource = new File (imagePath);
            imageDest = ImageCache.imageFile (imageName);

            if (imageDest.exists ())
                imageDest.delete ();

            AppUtils.copyFile (imageSource, imageDest);
            ImageCache.resetThumbnails (this);
            ImageCache.createThumbnail (database, imageDest);
        }
    }


    /**
     * Allows the user to pick an image for this product, using an image picker application.
     *
     * @param item The menu item that initiated this action.
     *
     * @return Always returns true.
     */

    public boolean pickImage (MenuItem item) {
        Intent intent;
        int requestCode;

        intent = new Intent (Intent.ACTION_PICK);
        // Only JPEG images are offered. Request code 0 is the one onActivityResult accepts.
        intent.setType ("image/jpeg");
        requestCode = 0;

        startActivityForResult (intent, requestCode);

        return true;
    }


    /**
     * Responds to the result that is returned from the image selection Intent.
     *
     * @param requestCode Set to 0 if this method is to process the outcome of the image selection
     *                    request.
     *
     * @param resultCode Must be set to Activity.RESULT_OK for the result to be processed correctly.
     *
     * @param intent Contains the path of the selected image.
     */

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        File imageDest;
        Uri imageUri;
        Cursor cursor;
        String columnName;
        String [] projection;
        String imagePath;

        super.onActivityResult (requestCode, resultCode, intent);

        if (requestCode != 0 || resultCode != RESULT_OK)
            return;

        imageUri = intent.getData ();
        // The MediaStore DATA column gives a file path for the picked image. A null path means no
        // readable file, so nothing changes.
        columnName = MediaStore.Images.Media.DATA;
        projection = new String [] { columnName };

        cursor = getContentResolver ().query (imageUri, projection, null, null, null);
        cursor.moveToFirst ();
        imagePath = cursor.getString (0);
        cursor.close ();

        if (imagePath == null) {
            AppUtils.showShortToast (this, R.string.image_not_found);

            return;
        }

        imageDest = form.getImageFile (imageField);

        // The picked image is first copied into the form's preview file, and its path is kept only
        // if that copy succeeds. saveProduct copies it into the image cache on the next pause.
        if (AppUtils.copyFile (new File (imagePath), imageDest))
            this.imagePath = imagePath;
        else
            AppUtils.showAlert (this, R.string.unable_to_create_image);
    }


    /**
     * Reads product details and displays them in a grouped layout for editing.
     *
     * @param savedInstanceState Any save state for the activity.
     */

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        Cursor cursor;
        String barcodeText;
        String bandsText;
        String descriptionText;
        String notesText;
        String numberText;
        String nameText;
        String categoryName;
        LinearLayout layout;
        File imageFile;
        boolean discontinued;
        SimpleCursorAdapter categoryAdapter;
        SimpleCursorAdapter taxRateAdapter;
        String [] priceLists;
        String taxCode;
        int categoryPosition;
        int taxRatePosition;
        String [] selectionArgs;
        int i;

        super.onCreate (savedInstanceState);
        setContentView (R.layout.grouped_layout);

        layout = (LinearLayout) findViewById (R.id.layout);
        form = new FormBuilder (this, layout);
        database = DatabaseHelper.getDatabase (this);
        activity = this;
        form.addSection (R.string.general);
        productId = getIntent ().getLongExtra ("id", -1);
        selectionArgs = new String [] { Long.toString (productId) };
        // Columns 3 to 7 are the five price columns, read in order into the price fields.
        cursor = database.rawQuery ("SELECT productId, name, category, price, price1, price2,"
                                    + " price3, price4, barcode, taxCode, banding, discontinued,"
                                    + " notes FROM products WHERE _id = ? LIMIT 1",
                                   selectionArgs);

        cursor.moveToFirst ();
        // The product id also serves as the image file name.
        imageName = cursor.getString (0);
        form.addReadOnlyField (R.string.product_id, imageName);
        nameText = cursor.getString (1);
        nameField = form.addTextField (R.string.name, nameText, InputType.TYPE_CLASS_TEXT |
                                                                InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        categoryName = cursor.getString (2);
        categoryPosition = categoryIndex (categoryName);
        unlistedCategory = categoryPosition == 0 ? categoryName : "";
        categoryAdapter = buildCategoryAdapter ();
        categoryField = form.addAdapterSpinner (R.string.category, categoryAdapter, categoryPosition);

        // Display the details for all price lists, which also includes the standard list.

        form.addSection (R.string.prices);
        priceLists = getResources ().getStringArray (R.array.price_lists);
        priceFields = new int [5];

        for (i = 0; i < 5; i = i + 1) {
            descriptionText = priceLists [i];
            numberText = AppUtils.formatNumber (cursor.getDouble (i + 3));
            // Labels come from price_lists, whose first five entries line up with price and price1
            // to price4.
            priceFields [i] = form.addTextFieldLabel (descriptionText, numberText,
                                                      InputType.TYPE_CLASS_TEXT);
        }

        form.endSection ();
        barcodeText = cursor.getString (8);
        barcodeField = form.addTextField (R.string.barcode, barcodeText, InputType.TYPE_CLASS_TEXT);
        taxCode = cursor.getString (9);
        taxRatePosition = TaxRate.findTaxRatePosition (database, taxCode);
        taxRateAdapter = AppUtils.createTaxRateAdapter (database, this);

        taxRateField = form.addAdapterSpinner (R.string.tax_rate, taxRateAdapter, taxRatePosition);
        bandsText = cursor.getString (10);
        priceBandsField = form.addTextField (R.string.price_bands, bandsText, InputType.TYPE_CLASS_TEXT);
        discontinued = cursor.getInt (11) != 0;
        discontinuedField = form.addSwitch (R.string.ended, discontinued);
        form.addSection (R.string.notes);
        notesText = cursor.getString (12).replace ("\\n", "\n");
        notesField = form.addMemo (notesText, InputType.TYPE_CLASS_TEXT |
                                         InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                         InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                                         48, Typeface.MONOSPACE);
        form.addSection (R.string.product_image);
        imageFile = ImageCache.imageFile (imageName);

        // A missing image file is passed as null, so the form shows no image.
        if (!imageFile.exists ())
            imageFile = null;

        imageField = form.addImage (imageFile);
        // Null means no new image is waiting for saveProduct.
        imagePath = null;
        form.endSection ();
        cursor.close ();
    }


    /**
     * Prepares the Activity menu.
     *
     * @param menu The menu object to be prepared.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu (menu);
        getMenuInflater ().inflate (R.menu.edit_product, menu);

        return true;
    }


    /**
     * Responds to the user choosing an item from the activity menu.
     *
     * @param item The menu item selected by the user.
     *
     * @return Always returns true.
     */

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int itemId;

        itemId = item.getItemId ();

        // Allow the user to pick an image for this product.

        if (itemId == R.id.pick) {
            pickImage (null);

            return true;
        }

        return super.onOptionsItemSelected (item);
    }


    /**
     * Saves the updated product details.
     */

    @Override
    protected void onPause () {
        saveProduct ();
        super.onPause ();
    }
}
