/*
 * Builds a server section and a login section from stored settings and writes every control back
 * on pause. The server type is kept as the spinner position. The platform spinner lists
 * SettingsStore.SCRIPT_EXTENSIONS and is kept as the chosen string: the stored string is turned
 * into a position when loading, and the position back into the string when saving. Each text field
 * maps one to one to a key of the same name, except the fields held as handles with other names.
 */
package com.ixverex.sales;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.Arrays;

import common.BaseActivity;
import common.FormBuilder;

/** The sales server settings, saved on pause into the keys AppUtils.buildServerUrl reads. */
public class Server extends BaseActivity {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * The password variation masks what is typed.
     */
    private static final int PASSWORD = TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private SQLiteDatabase database;
    private FormBuilder form;
    /**
     * Handles that FormBuilder returns for each control, read again in onPause.
     */
    private int serverType;
    private int serverUrl;
    private int platform;
    private int companyId;
    private int employeeId;
    private int serverPassword;
    private int key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouped_layout);
        database = DatabaseHelper.getDatabase(this);
        form = new FormBuilder(this, (LinearLayout) findViewById(R.id.layout));
        form.addSection(R.string.server);
        // Positions are SettingsStore.LicenseType ordinals; NONE is the default, as buildServerUrl
        // takes it.
        serverType = form.addSpinner(R.string.server_type, R.array.server_types,
                SettingsStore.getIntOrDefault(database, "serverType",
                        SettingsStore.LicenseType.NONE.ordinal()));
        serverUrl = form.addTextField(R.string.server_address,
                SettingsStore.getString(database, "serverUrl"),
                TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ArrayAdapter<String> extensions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, SettingsStore.SCRIPT_EXTENSIONS);
        // indexOf turns the stored extension into a spinner position. When nothing is stored,
        // "php" is looked up. A stored string that is not in SCRIPT_EXTENSIONS gives -1.
        platform = form.addAdapterSpinner(R.string.platform, extensions,
                Arrays.asList(SettingsStore.SCRIPT_EXTENSIONS).indexOf(
                        SettingsStore.getStringOrDefault(database, "platform", "php")));
        form.addSection(R.string.login);
        companyId = form.addTextField(R.string.company_id,
                SettingsStore.getString(database, "companyId"), TEXT);
        employeeId = form.addTextField(R.string.employee_id,
                SettingsStore.getString(database, "employeeId"), TEXT);
        serverPassword = form.addTextField(R.string.password,
                SettingsStore.getString(database, "serverPassword"), PASSWORD);
        key = form.addTextField(R.string.licence_key, SettingsStore.getString(database, "key"),
                TEXT);
        form.endSection();
    }

    @Override
    protected void onPause() {
        // Written as the position, which onCreate reads back as a LicenseType ordinal. Reordering
        // R.array.server_types against that enum would change what stored values mean.
        SettingsStore.putInt(database, "serverType", form.getSpinnerValue(serverType));
        SettingsStore.putString(database, "serverUrl", form.getText(serverUrl));
        // The position is mapped back to its string, so the stored value stays the extension
        // itself. For example, choosing the entry "php" stores "php" whatever its place in the
        // array.
        SettingsStore.putString(database, "platform",
                SettingsStore.SCRIPT_EXTENSIONS[form.getSpinnerValue(platform)]);
        SettingsStore.putString(database, "companyId", form.getText(companyId));
        SettingsStore.putString(database, "employeeId", form.getText(employeeId));
        SettingsStore.putString(database, "serverPassword", form.getText(serverPassword));
        SettingsStore.putString(database, "key", form.getText(key));
        super.onPause();
    }
}
