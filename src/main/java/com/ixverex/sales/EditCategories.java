package com.ixverex.sales;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.LinearLayout;

import common.BaseActivity;
import common.FormBuilder;

/**
 * Allows the user to enter and amend the product categories, one per line; a name ending in ">"
 * is a section.
 */
public class EditCategories extends BaseActivity {

    private SQLiteDatabase database;
    private FormBuilder form;
    private int categoriesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        getActionBar().setTitle(R.string.categories);
        database = DatabaseHelper.getDatabase(this);
        LinearLayout layout = findViewById(R.id.layout);
        form = new FormBuilder(this, layout);

        form.endSection();
        // Each stored category becomes one line of the memo.
        String memoText = TextUtils.join("\n", CategoryStore.loadCategoryNames(database));
        categoriesField = form.addMemo(memoText, InputType.TYPE_CLASS_TEXT |
                                            InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                                            48, Typeface.DEFAULT);
        form.endSection();

    }

    @Override
    protected void onPause() {

        // One category per line; saveCategoryNames skips empty lines.
        CategoryStore.saveCategoryNames(database, form.getMemoText(categoriesField).split("\n"));
        super.onPause();

    }

}
