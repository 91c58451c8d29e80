/*
 * Shows a dialog that reads barcode-scanner input from a text field, finds the scanned code in the
 * products table and lets the user set that product's quantity on the current order. A text
 * watcher on the scan field waits for a trailing line break, reports the code to the host
 * activity, and calls loadProduct to fill the product fields and set productId. The OK button
 * listener, attached in onStart, writes the quantity for productId to the shared
 * ProductListFragment.quantities map and to orderDetails, then resets the fields for the next
 * scan. The host receives request code 3 with RESULT_OK for each scan and RESULT_CANCELED when the
 * dialog is dismissed.
 */
package com.ixverex.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;

public class OrderScannerDialog extends DialogFragment {
    /**
     * Hosting activity, cast to Lines; scans and the dismissal are reported to it through
     * onActivityResult.
     */
    private Lines host;
    private SQLiteDatabase database;

    private EditText scanInput;
    private TextView barcodeView;
    private TextView productIdView;
    private TextView nameView;
    private TextView unitPriceView;
    private EditText quantityInput;
    private TextView notesView;
    private TextView notesLabelView;

    /**
     * Id of the product on display, set by loadProduct and cleared by clearFields; the OK button
     * stores the quantity under this id.
     */
    private String productId;

    /**
     * Resets the product fields and productId but leaves the barcode text, the scan input and the
     * notes visibility as they are.
     */
    private void clearFields() {
        productId = null;
        productIdView.setText("");
        nameView.setText("");
        unitPriceView.setText("");
        notesView.setText("");
        quantityInput.setText("");
    }

    /**
     * Looks the keyword up as a barcode first, then as a product id, and uses the first match.
     * With no match the product fields are blanked and productId is cleared.
     */
    private void loadProduct(String keyword) {
        String[] args = {keyword};
        String[] columns = {"productId", "name", ProductListFragment.priceField, "notes"};
        Cursor cursor = database.query("products", columns, "barcode=?", args, null, null,
                null, "1");
        // A barcode match takes priority; the product id lookup runs only when no barcode row
        // exists, so a code that is both finds the barcode row.
        boolean found = cursor.moveToFirst();
        if (!found) {
            cursor.close();
            cursor = database.query("products", columns, "productId=?", args, null, null, null,
                    "1");
            found = cursor.moveToFirst();
        }
        if (found) {
            String s = cursor.getString(0);
            productIdView.setText(s);
            productId = s;
            s = cursor.getString(1);
            nameView.setText(s);
            s = AppUtils.formatCurrency(cursor.getDouble(2));
            unitPriceView.setText(s);
            s = cursor.getString(3);
            // Stored notes hold line breaks as a backslash followed by n, which are turned into
            // real line breaks; empty notes hide both the text and its label.
            if (s.length() > 0) {
                s = s.replace("\\n", "\n");
                notesView.setText(s);
                notesView.setVisibility(View.VISIBLE);
                notesLabelView.setVisibility(View.VISIBLE);
            }
            else {
                notesView.setVisibility(View.GONE);
                notesLabelView.setVisibility(View.GONE);
            }
            // Quantity defaults to 1 unless quantities already holds a quantity for this
            // product.
            Double storedQuantity = ProductListFragment.quantities.get(productId);
            // A product already on the order shows its stored quantity, for example 2.5 is
            // formatted as 2.5; a product not in the map starts at 1.
            s = AppUtils.formatNumber(storedQuantity == null ? 1 : storedQuantity);
            quantityInput.setText(s);
        } else clearFields();
        cursor.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        host = (Lines) getActivity();
        database = DatabaseHelper.getDatabase(host);
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setTitle(R.string.scanner);
        LayoutInflater inflater = LayoutInflater.from(host);
        View view = inflater.inflate(R.layout.scanner, null);
        builder.setView(view);

        scanInput = view.findViewById(R.id.data);
        scanInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String scanned = s.toString();
                // Keyboard-style scanners end a code with a carriage return or line feed, so the
                // text is handled only then; "12345\n" becomes "12345", while a lone line break is
                // just cleared.
                if (scanned.endsWith("\r") || scanned.endsWith("\n")) {
                    int len = scanned.length();
                    if (len > 1) {
                        scanned = scanned.substring(0, len - 1);
                        Intent intent = new Intent();
                        intent.putExtra("data", scanned);
                        host.onActivityResult(3, Activity.RESULT_OK, intent);
                        barcodeView.setText(scanned);
                        loadProduct(scanned);
                    }
                    // Clearing the field fires afterTextChanged again with empty text, which has
                    // no line break and so does nothing.
                    s.clear();
                }
            }
        });

        barcodeView = view.findViewById(R.id.barcode);
        productIdView = view.findViewById(R.id.productId);
        nameView = view.findViewById(R.id.name);
        unitPriceView = view.findViewById(R.id.unitPrice);
        quantityInput = view.findViewById(R.id.quantity);
        notesView = view.findViewById(R.id.notes);
        notesLabelView = view.findViewById(R.id.notesLabel);

        // The OK listener is null here because onStart replaces the button's click handler once
        // the dialog exists.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for Cancel, back and any other dismissal, so the host always gets a RESULT_CANCELED
        // with no data when the dialog closes.
        host.onActivityResult(3, Activity.RESULT_CANCELED, null);
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog can return null, in which case no button is wired.
        if (dialog == null) return;
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Setting the button's own click listener replaces the dialog's default handler, so OK no
        // longer dismisses and several products can be scanned in one session.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantityText = quantityInput.getText().toString();
                try {
                    double quantity = AppUtils.parseNumber(quantityText);
                    String[] args = {Integer.toString(ProductListFragment.orderId), productId};
                    // A quantity of 0 drops the product from the map and deletes its orderDetails
                    // row; any other value updates an existing row, and no row is inserted here.
                    if (quantity == 0) {
                        ProductListFragment.quantities.remove(productId);
                        database.delete("orderDetails", "orderId=? AND productId=?", args);
                    }
                    else {
                        ProductListFragment.quantities.put(productId, quantity);
                        ContentValues values = new ContentValues();
                        values.put("quantity", quantity);
                        database.update("orderDetails", values, "orderId=? AND productId=?",
                                args);
                    }
                } catch (ParseException e) {
                    // An unparsable quantity keeps everything as entered and puts the cursor back
                    // in the quantity field.
                    quantityInput.requestFocus();
                    return;
                }
                // After a successful save all fields are cleared and focus returns to the scan
                // field for the next code.
                scanInput.setText("");
                barcodeView.setText("");
                clearFields();
                scanInput.requestFocus();
            }
        });
    }
}
