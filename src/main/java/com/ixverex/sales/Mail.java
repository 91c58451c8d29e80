/*
 * Builds one form section of mail settings from the values stored in the settings table and writes
 * each control back to the same key when the screen pauses. FormBuilder hands back an int handle
 * for each control it adds; the fields keep those handles so that onPause reads the same controls
 * that onCreate filled. Each key is read and written with the same type (boolean, int or string).
 * Stored values therefore keep their meaning between visits.
 */
package com.ixverex.sales;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import common.BaseActivity;
import common.FormBuilder;

/** How orders are mailed, saved on pause into the keys SendOrderHelper reads. */
public class Mail extends BaseActivity {

    /**
     * Base input class; the password, name and email fields add a variation or flag to it.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    private SQLiteDatabase database;
    private FormBuilder form;
    /**
     * Handles returned by FormBuilder for the controls built in onCreate, so they mean nothing
     * before onCreate has run.
     */
    private int manually;
    private int service;
    private int mailAccount;
    private int password;
    private int fullName;
    private int accountsEmail;

    /**
     * The order of the add calls is the order of the controls on screen. Every control is filled
     * from its stored value before the user sees it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase(this);
        form = new FormBuilder(this, (LinearLayout) findViewById(R.id.layout));
        form.addSection(R.string.mail);
        // The key is spelt as SendOrderHelper reads it.
        manually = form.addSwitch(R.string.send_manually,
                SettingsStore.getBoolean(database, "sendEmailsNanually", true));
        // Positions index service_domains and service_smtp.
        service = form.addSpinner(R.string.mail_service, R.array.service_names,
                SettingsStore.getInt(database, "service"));
        mailAccount = form.addTextField(R.string.mail_account,
                SettingsStore.getString(database, "mailAccount"), TEXT);
        password = form.addTextField(R.string.password,
                SettingsStore.getString(database, "password"),
                TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fullName = form.addTextField(R.string.full_name,
                SettingsStore.getString(database, "fullName"),
                TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        accountsEmail = form.addTextField(R.string.accounts_email,
                SettingsStore.getString(database, "accountsEmail"),
                TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.endSection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the help topic named "mail"; any other item is left to the base class.
        if (item.getItemId() == R.id.help) {
            AppUtils.showHelp(this, "mail");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause stores the form however the screen is left, with no separate save
     * action. Each key matches the one read in onCreate, so the next visit shows what was entered.
     */
    @Override
    protected void onPause() {
        SettingsStore.putBoolean(database, "sendEmailsNanually", form.isChecked(manually));
        // Stored as the spinner's position, the same int that onCreate passes back as the
        // selection.
        SettingsStore.putInt(database, "service", form.getSpinnerValue(service));
        SettingsStore.putString(database, "mailAccount", form.getText(mailAccount));
        SettingsStore.putString(database, "password", form.getText(password));
        SettingsStore.putString(database, "fullName", form.getText(fullName));
        SettingsStore.putString(database, "accountsEmail", form.getText(accountsEmail));
        super.onPause();
    }
}
