package common;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixverex.sales.R;

/** Builds a read-only view of a record in a layout: sections of labelled rows, totals and text. */
public class DetailBuilder {

    private final Activity activity;
    private final LinearLayout layout;

    public DetailBuilder(Activity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void addSection(int titleId) {
        TextView title = new TextView(activity);
        title.setText(activity.getString(titleId).toUpperCase());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(8), dp(16), dp(8), dp(4));
        layout.addView(title);
    }

    public void addRow(int labelId, String value) {
        addRow(activity.getString(labelId), value, false);
    }

    /** A row with its value bold and right-aligned. */
    public void addTotal(int labelId, String value) {
        addRow(activity.getString(labelId), value, true);
    }

    public void addText(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        layout.addView(view);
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
                    TextView view = new TextView(activity);
                    view.setText(label);
                    view.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                    view.setPadding(dp(8), dp(8), dp(8), dp(4));
                    layout.addView(view);
                    break;
                case 1:
                    // The value is an index into the comma-separated vals.
                    String[] list = cursor.getString(2).split(",");
                    text = values == null ? list[0] : list[Integer.parseInt(values[index++])];
                    addRow(label, text, false);
                    break;
                case 2:
                    boolean check = values != null && !values[index++].equals("0");
                    addRow(label, activity.getString(check ? R.string.yes : R.string.no), false);
                    break;
                case 3:
                    text = values == null ? "" : values[index++];
                    addRow(label, text, false);
                    break;
            }
        }
        cursor.close();
    }

    /** Ends the view with a gap below the last section. */
    public void complete() {
        View gap = new View(activity);
        layout.addView(gap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(16)));
    }

    private void addRow(String label, String value, boolean total) {
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(dp(8), dp(2), dp(8), dp(2));
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        TextView valueView = new TextView(activity);
        valueView.setText(value);
        if (total) {
            valueView.setTypeface(Typeface.DEFAULT_BOLD);
            valueView.setGravity(Gravity.END);
        }
        row.addView(valueView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        layout.addView(row);
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
