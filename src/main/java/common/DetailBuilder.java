package common;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixverex.sales.R;

/** Builds a read-only view of a record in a layout: sections of labelled rows, totals and text. */
public class DetailBuilder extends FormBuilder {

    public DetailBuilder(Activity activity, LinearLayout layout) {
        super(activity, layout);
    }

    public void addRow(int labelId, String value) {
        addReadOnlyField(labelId, value);
    }

    /** A row with its value bold and right-aligned. */
    public void addTotal(int labelId, String value) {
        TextView valueView = (TextView) input(addReadOnlyField(labelId, value));
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setGravity(Gravity.END);
    }

    /**
     * Shows the custom fields of a section as OrderHtmlBuilder prints them: custom holds one
     * '|'-separated value per field in seq order (labels take none); when it is empty the
     * defaults show: the first list entry, "no", or empty text.
     */
    public void addCustomFields(String custom, SQLiteDatabase db, int section) {
        String[] values = custom.length() == 0 ? null : custom.split("\\|", -1);
        Cursor cursor = db.query("custom", new String[]{"type", "name", "vals"}, "section=?",
                new String[]{Integer.toString(section)}, null, null, "seq");
        int index = 0;
        for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
            String label = cursor.getString(1);
            String text;
            switch (cursor.getInt(0)) {
                case 0:
                    addText(label);
                    ((TextView) layout.getChildAt(layout.getChildCount() - 1)).setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                    break;
                case 1:
                    // The value is an index into the comma-separated vals.
                    String[] list = cursor.getString(2).split(",");
                    text = values == null ? list[0] : list[Integer.parseInt(values[index++])];
                    addRow(label, text);
                    break;
                case 2:
                    boolean check = values != null && !values[index++].equals("0");
                    addRow(label, activity.getString(check ? R.string.yes : R.string.no));
                    break;
                case 3:
                    text = values == null ? "" : values[index++];
                    addRow(label, text);
                    break;
            }
        }
        cursor.close();
    }

    /** Ends the view with a gap below the last section. */
    public void complete() {
        endSection();
    }

    private void addRow(String label, String value) {
        TextView valueView = new TextView(activity);
        valueView.setText(value);
        addField(label, valueView);
    }
}
