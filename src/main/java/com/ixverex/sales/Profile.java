package com.ixverex.sales;

import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;

import common.BaseActivity;
import common.FormBuilder;
import common.Preferences;

/**
 * The profile name, which names the database file. A new valid name closes the database, so the
 * next screen opens that profile's database (made fresh when it is new).
 */
public class Profile extends BaseActivity {

    private FormBuilder form;
    private int name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        // isValidName needs the open database for its directory.
        DatabaseHelper.getDatabase(this);
        form = new FormBuilder(this, (LinearLayout) findViewById(R.id.layout));
        form.addSection(R.string.profile);
        name = form.addTextField(R.string.name, Preferences.getString(this, "profile", "vanguard"),
                InputType.TYPE_CLASS_TEXT);
        form.endSection();
    }

    @Override
    protected void onPause() {
        String text = form.getText(name);
        if (!text.equals(Preferences.getString(this, "profile", "vanguard"))) {
            if (DatabaseHelper.isValidName(text)) {
                Preferences.put(this, "profile", text);
                DatabaseHelper.closeDatabase();
            } else {
                AppUtils.showShortToast(this, R.string.invalid_profile_name);
            }
        }
        super.onPause();
    }
}
