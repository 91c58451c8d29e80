package com.ixverex.sales;

import common.BaseActivity;
import common.FormBuilder;
import common.ShipperStore;
import common.TaxRate;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the header of one order (extra "id", the orders._id): type, price list, tax rate,
 * discount, delivery, ship-to address, notes and custom fields. Saved when the screen pauses.
 */
public class Header extends BaseActivity {

    private SQLiteDatabase database;
    private FormBuilder form;
    private long rowId;

    /**
     * The shipper names in the spinner's order, with the stored shipper added when it is not one
     * of them.
     */
    private ArrayList<String> shippers;

    /**
     * The indexes the form builder returned, which are also child indexes of the layout.
     */
    private int type;
    private int priceList;
    private int taxRate;
    private int discount;
    private int requiredDate;
    private int shipper;
    private int freight;
    private int shipName;
    private int shipAddress;
    private int shipCity;
    private int shipRegion;
    private int shipPostalCode;
    private int shipCountry;
    private int notes;

    /**
     * The custom fields that hold a value, in seq order: each its type and form index. Labels
     * (type 0) hold none.
     */
    private final ArrayList<int[]> customFields = new ArrayList<>();

    private void saveHeader() {

        ContentValues values = new ContentValues();
        values.put("type", form.getSpinnerValue(type));
        values.put("priceList", form.getSpinnerValue(priceList));
        values.put("taxCode", TaxRate.findTaxCode(database, form.getSpinnerValue(taxRate)));
        // A discount or freight that does not parse is left out, so the stored value stays.
        try {
            values.put("discount", AppUtils.parsePercent(form.getText(discount)));
        } catch (ParseException e) {}
        values.put("requiredDate", AppUtils.toIsoDate(form.getText(requiredDate)));
        values.put("shipper", shippers.get(form.getSpinnerValue(shipper)));
        try {
            values.put("freight", AppUtils.parseCurrency(form.getText(freight)));
        } catch (ParseException e) {}
        values.put("shipName", form.getText(shipName));
        values.put("shipAddress", form.getText(shipAddress));
        values.put("shipCity", form.getText(shipCity));
        values.put("shipRegion", form.getText(shipRegion));
        values.put("shipPostalCode", form.getText(shipPostalCode));
        values.put("shipCountry", form.getText(shipCountry));
        // Stored with a literal backslash-n, as Order reads notes.
        values.put("notes", form.getMemoText(notes).replace("\n", "\\n"));
        // One value per field, '|'-separated, as Order and OrderHtmlBuilder read them: a list as
        // its index, yes/no as 1/0. With no fields the column stays as it is.
        if (!customFields.isEmpty()) {
            String[] custom = new String[customFields.size()];
            for (int i = 0; i < custom.length; i++) {
                int[] field = customFields.get(i);
                custom[i] = field[0] == 1 ? Integer.toString(form.getSpinnerValue(field[1]))
                        : field[0] == 2 ? (form.isChecked(field[1]) ? "1" : "0") : form.getText(field[1]);
            }
            values.put("custom", TextUtils.join("|", custom));
        }
        database.update("orders", values, "_id=?", new String[] {Long.toString(rowId)});

    }

    /**
     * Adds the custom fields of section 0 in seq order, as the Order screen shows them: a label,
     * a list of the comma-separated vals, a yes/no switch or a text field. An empty custom column
     * gives the defaults: the first entry, no, or empty text.
     */
    private void addCustomFields(String custom) {

        String[] values = custom.length() == 0 ? null : custom.split("\\|", -1);
        Cursor c = database.query("custom", new String[] {"type", "name", "vals"}, "section=?", new String[] {"0"}, null, null, "seq");
        while (c.moveToNext()) {
            int fieldType = c.getInt(0);
            String label = c.getString(1);
            String value = fieldType == 0 || values == null ? null : values[customFields.size()];
            int index;
            switch (fieldType) {
                case 0:
                    form.addText(label);
                    continue;
                case 1:
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, c.getString(2).split(","));
                    index = form.addAdapterSpinner(label, adapter, value == null ? 0 : Integer.parseInt(value));
                    break;
                case 2:
                    index = form.addSwitch(label, value != null && !value.equals("0"));
                    break;
                case 3:
                    index = form.addTextFieldLabel(label, value == null ? "" : value, InputType.TYPE_CLASS_TEXT);
                    break;
                default:
                    continue;
            }
            customFields.add(new int[] {fieldType, index});
        }
        c.close();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase(this);
        LinearLayout layout = findViewById(R.id.layout);
        form = new FormBuilder(this, layout);
        rowId = getIntent().getLongExtra("id", -1);

        Cursor c = database.query("orders", new String[] {"type", "priceList", "taxCode", "discount", "requiredDate", "shipper", "freight", "shipName", "shipAddress", "shipCity", "shipRegion", "shipPostalCode", "shipCountry", "notes", "custom"}, "_id=?", new String[] {Long.toString(rowId)}, null, null, null, "1");
        c.moveToFirst();

        form.addSection(R.string.general);
        type = form.addSpinner(R.string.type, R.array.order_types, c.getInt(0));
        priceList = form.addSpinner(R.string.price_list, R.array.price_lists, c.getInt(1));
        int taxRatePosition = TaxRate.findTaxRatePosition(database, c.getString(2));
        taxRate = form.addAdapterSpinner(R.string.tax_rate, AppUtils.createTaxRateAdapter(database, this), taxRatePosition);
        discount = form.addTextField(R.string.discount, AppUtils.formatPercent(c.getDouble(3)), InputType.TYPE_CLASS_PHONE);

        form.addSection(R.string.delivery_details);
        requiredDate = form.addTextField(R.string.required_date, AppUtils.toDisplayDate(c.getString(4)), InputType.TYPE_CLASS_TEXT);
        // The date is picked, not typed: a tap opens the picker, which writes into the field.
        final TextView dateField = (TextView) layout.getChildAt(requiredDate).findViewWithTag("text");
        dateField.setFocusable(false);
        dateField.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                DatePickerDialogFragment.dateField = dateField;
                new DatePickerDialogFragment().show(getFragmentManager(), null);

            }

        });

        shippers = new ArrayList<>(Arrays.asList(ShipperStore.loadShippers(database)));
        String stored = c.getString(5);
        int position = shippers.indexOf(stored);
        // A shipper that is no longer in the list is offered first, so saving keeps it.
        if (position == -1) {
            shippers.add(0, stored);
            position = 0;
        }
        ArrayAdapter<String> shipperAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, shippers);
        shipper = form.addAdapterSpinner(R.string.shipper, shipperAdapter, position);
        freight = form.addTextField(R.string.freight, AppUtils.formatCurrency(c.getDouble(6)), InputType.TYPE_CLASS_PHONE);

        form.addSection(R.string.shipping_address);
        int words = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        shipName = form.addTextField(R.string.name, c.getString(7), words);
        shipAddress = form.addTextField(R.string.address, c.getString(8), words);
        shipCity = form.addTextField(R.string.city, c.getString(9), words);
        shipRegion = form.addTextField(R.string.region, c.getString(10), words);
        shipPostalCode = form.addTextField(R.string.postalCode, c.getString(11), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        shipCountry = form.addTextField(R.string.country, c.getString(12), words);

        form.addSection(R.string.notes);
        String memoText = c.getString(13).replace("\\n", "\n");
        notes = form.addMemo(memoText, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 48, Typeface.MONOSPACE);
        addCustomFields(c.getString(14));
        form.endSection();
        c.close();

    }

    @Override
    protected void onPause() {

        // Every pause saves, so Order shows the edits when it reloads on return.
        saveHeader();
        super.onPause();

    }

}
