/*
 * Builds a settings form, loading every value from SettingsStore: header and footer memos, each
 * with an HTML switch, then four option switches and a line-order spinner. onPause writes every
 * control back under the same keys, so the stored values change each time the screen is left. The
 * int fields hold the indexes FormBuilder returned, which onPause uses to read the controls back.
 */
package com.ixverex.sales;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;

import common.BaseActivity;
import common.FormBuilder;

/**
 * What the invoice prints and how the order goes out, saved on pause into the keys
 * OrderHtmlBuilder and SendOrderHelper read.
 */
public class Invoices extends BaseActivity {

    private static final int MEMO = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    /** The switches and their keys, in display order after the header and footer. */
    private static final String[] FLAGS = {"tax_summary", "print_custom", "print_on_invoice",
            "attachment"};
    private static final int[] FLAG_LABELS = {R.string.tax_summary, R.string.print_custom,
            R.string.print_on_invoice, R.string.attach_order_file};

    private SQLiteDatabase database;
    private FormBuilder form;
    private int header;
    private int headerHtml;
    private int footer;
    private int footerHtml;
    /**
     * Holds one form index per entry of FLAGS, filled by the loop in onCreate. FLAGS and
     * FLAG_LABELS must stay the same length and in matching order, because index i pairs a key
     * with its label.
     */
    private final int[] flags = new int[FLAGS.length];
    private int sortOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase(this);
        form = new FormBuilder(this, (LinearLayout) findViewById(R.id.layout));
        form.addSection(R.string.header);
        header = addMemo("header");
        headerHtml = form.addSwitch(R.string.html, SettingsStore.getFlag(database, "header_html"));
        form.addSection(R.string.footer);
        footer = addMemo("footer");
        footerHtml = form.addSwitch(R.string.html, SettingsStore.getFlag(database, "footer_html"));
        form.addSection(R.string.options);
        for (int i = 0; i < FLAGS.length; i++)
            flags[i] = form.addSwitch(FLAG_LABELS[i], SettingsStore.getFlag(database, FLAGS[i]));
        // The selected position in R.array.sort_keys is stored as the integer sortOrder and is
        // used again as the starting selection.
        sortOrder = form.addSpinner(R.string.line_order, R.array.sort_keys,
                SettingsStore.getInt(database, "sortOrder"));
        form.endSection();
    }

    /** The stored text holds line breaks as backslash-n, as OrderHtmlBuilder reads it. */
    private int addMemo(String key) {
        String text = SettingsStore.getString(database, key).replace("\\n", "\n");
        return form.addMemo(text, MEMO, 8, Typeface.MONOSPACE);
    }

    @Override
    protected void onPause() {
        // This newline conversion reverses the one in addMemo. A box holding the two lines a and b
        // is stored as a, backslash, n, b, and it shows as two lines again when the screen
        // reopens.
        SettingsStore.putString(database, "header", form.getMemoText(header).replace("\n", "\\n"));
        SettingsStore.putBoolean(database, "header_html", form.isChecked(headerHtml));
        SettingsStore.putString(database, "footer", form.getMemoText(footer).replace("\n", "\\n"));
        SettingsStore.putBoolean(database, "footer_html", form.isChecked(footerHtml));
        for (int i = 0; i < FLAGS.length; i++)
            SettingsStore.putBoolean(database, FLAGS[i], form.isChecked(flags[i]));
        SettingsStore.putInt(database, "sortOrder", form.getSpinnerValue(sortOrder));
        super.onPause();
    }
}
