/*
 * Builds a read-only form with one section that shows the application's name and the versionName
 * of this app's own installed package, as the package manager reports it.
 */
package com.ixverex.sales;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import common.BaseActivity;
import common.FormBuilder;

/**
 * Shows the app's name and version.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        getActionBar().setTitle(R.string.about);
        LinearLayout layout = findViewById(R.id.layout);
        FormBuilder form = new FormBuilder(this, layout);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager can't find the package, the version field is left empty and
            // the screen still opens.
            version = "";
        }

        form.addSection(R.string.about);
        form.addReadOnlyField(R.string.name, getString(R.string.app_name));
        form.addReadOnlyField(R.string.about_version, version);
        form.endSection();

    }

}
