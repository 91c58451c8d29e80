package common;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

/**
 * Builds an editing form in a layout. Each field is one direct child of the layout and its input
 * view carries the tag "text"; every add method returns that child's index, which the getters
 * take.
 */
public class FormBuilder {

    private static final int IMAGE_SIZE = 512;

    protected final Activity activity;
    protected final LinearLayout layout;

    public FormBuilder(Activity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    /** Starts a group of fields under a title. */
    public void addSection(int titleId) {
        TextView title = new TextView(activity);
        title.setText(activity.getString(titleId).toUpperCase());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(8), dp(16), dp(8), dp(4));
        layout.addView(title);
    }

    /** Closes a group of fields with a gap; it may come before any section. */
    public void endSection() {
        View gap = new View(activity);
        layout.addView(gap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(16)));
    }

    public int addReadOnlyField(int labelId, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        return addField(activity.getString(labelId), view);
    }

    public int addTextField(int labelId, String value, int inputType) {
        return addTextFieldLabel(activity.getString(labelId), value, inputType);
    }

    public int addTextFieldLabel(String label, String value, int inputType) {
        EditText view = new EditText(activity);
        view.setInputType(inputType);
        view.setText(value);
        return addField(label, view);
    }

    /** A text box without a label, showing at most maxLines lines before it scrolls. */
    public int addMemo(String text, int inputType, int maxLines, Typeface typeface) {
        EditText view = new EditText(activity);
        view.setInputType(inputType);
        view.setMaxLines(maxLines);
        view.setTypeface(typeface);
        view.setText(text);
        return addField(null, view);
    }

    /** A spinner of a string array, set to a position. */
    public int addSpinner(int labelId, int arrayId, int position) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, arrayId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return addAdapterSpinner(labelId, adapter, position);
    }

    public int addAdapterSpinner(int labelId, SpinnerAdapter adapter, int position) {
        return addAdapterSpinner(activity.getString(labelId), adapter, position);
    }

    public int addAdapterSpinner(String label, SpinnerAdapter adapter, int position) {
        Spinner view = new Spinner(activity);
        view.setAdapter(adapter);
        view.setSelection(position);
        return addField(label, view);
    }

    public int addSwitch(int labelId, boolean checked) {
        return addSwitch(activity.getString(labelId), checked);
    }

    public int addSwitch(String label, boolean checked) {
        Switch view = new Switch(activity);
        view.setChecked(checked);
        return addField(label, view);
    }

    public void addText(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        layout.addView(view);
    }

    /** Shows the image file, or nothing when file is null. */
    public int addImage(File file) {
        ImageView view = new ImageView(activity);
        view.setAdjustViewBounds(true);
        if (file != null) view.setImageBitmap(ImageCache.decodeFile(file, IMAGE_SIZE));
        return addField(null, view);
    }

    public String getText(int index) {
        return ((TextView) input(index)).getText().toString();
    }

    /** The memo's text, with real line breaks. */
    public String getMemoText(int index) {
        return getText(index);
    }

    /** The selected position, -1 when none. */
    public int getSpinnerValue(int index) {
        return ((Spinner) input(index)).getSelectedItemPosition();
    }

    public boolean isChecked(int index) {
        return ((CompoundButton) input(index)).isChecked();
    }

    /**
     * The preview file of an image field, in the cache directory. The caller copies a picked
     * image into it; the field then shows that image.
     */
    public File getImageFile(int index) {
        final ImageView view = (ImageView) input(index);
        final File file = new File(activity.getCacheDir(), "preview.jpg");
        file.delete();
        // Runs after the caller's copy, which happens on this same thread.
        view.post(new Runnable() {
            public void run() {
                if (file.exists()) view.setImageBitmap(ImageCache.decodeFile(file, IMAGE_SIZE));
            }
        });
        return file;
    }

    protected int addField(String label, View input) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), 0, dp(8), 0);
        if (label != null) {
            TextView labelView = new TextView(activity);
            labelView.setText(label);
            row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        }
        input.setTag("text");
        row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        layout.addView(row);
        return layout.getChildCount() - 1;
    }

    protected View input(int index) {
        return layout.getChildAt(index).findViewWithTag("text");
    }

    protected int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
