/*
 * Drives the Profile, Server, Invoices and Mail settings screens under Robolectric. Each test
 * fills a form's inputs by position, pauses the activity, then reads the values back from
 * preferences, the settings table or the code that consumes them. Every test starts on a fresh
 * copy of the sample database opened in setUp. tearDown closes the helper's shared connection so
 * the next copy can replace the file. Positions come from inputs(), so reordering a form's fields
 * changes which index each test writes.
 */
package com.ixverex.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import common.Preferences;

/** Profile, Server, Invoices and Mail: what they keep on pause and who reads it (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Holds the sample database from setUp; the profile test reassigns it to the database the
     * helper opens after the switch.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        db = SampleData.use(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeDatabase();
    }

    @Test
    public void profileNewNameOpensAFreshDatabase() {
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class).setup();
        ((TextView) inputs(controller.get()).get(0)).setText("second");
        // The assertions below rely on pause() being the point at which the screen stores its
        // fields.
        controller.pause();
        Activity activity = controller.get();
        assertEquals("second", Preferences.getString(activity, "profile", ""));
        db = DatabaseHelper.getDatabase(activity);
        // A profile named second maps to its own file, second.db, separate from the sample
        // database.
        assertTrue(db.getPath().endsWith("/second.db"));
        // The new profile's customers table exists but has no rows, unlike the sample's.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "customers"));
    }

    @Test
    public void profileInvalidNameIsRefused() {
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class).setup();
        ((TextView) inputs(controller.get()).get(0)).setText("a/b");
        controller.pause();
        Activity activity = controller.get();
        assertEquals(activity.getString(R.string.invalid_profile_name),
                ShadowToast.getTextOfLatestToast());
        // The default argument equals the sample profile's name, so this passes whether the key
        // was never written or still holds vanguard.
        assertEquals("vanguard", Preferences.getString(activity, "profile", "vanguard"));
        // The sample database is still the open one and keeps its customers after the refused
        // name.
        assertTrue(DatabaseUtils.queryNumEntries(db, "customers") > 0);
    }

    @Test
    public void serverSavesItsKeysAndARealServerNeedsAValidKey() {
        ActivityController<Server> controller = Robolectric.buildActivity(Server.class).setup();
        List<View> in = inputs(controller.get());
        ((Spinner) in.get(0)).setSelection(SettingsStore.LicenseType.REAL.ordinal());
        ((Spinner) in.get(2)).setSelection(1);
        String[] texts = {"http://127.0.0.1:9", "7", "8", "secret", "0123ABCD-0123ABCD"};
        // Position 0 is the licence-type spinner and position 2 the platform spinner, so the text
        // inputs sit at 1 and 3 to 6; texts[i] goes into fields[i] and is stored under keys[i].
        int[] fields = {1, 3, 4, 5, 6};
        String[] keys = {"serverUrl", "companyId", "employeeId", "serverPassword", "key"};
        for (int i = 0; i < texts.length; i++) ((TextView) in.get(fields[i])).setText(texts[i]);
        controller.pause();
        assertEquals(SettingsStore.LicenseType.REAL.ordinal(),
                SettingsStore.getInt(db, "serverType"));
        // The platform is stored as the chosen SCRIPT_EXTENSIONS entry, while serverType keeps the
        // spinner's ordinal.
        assertEquals(SettingsStore.SCRIPT_EXTENSIONS[1], SettingsStore.getString(db, "platform"));
        for (int i = 0; i < keys.length; i++)
            assertEquals(texts[i], SettingsStore.getString(db, keys[i]));
        Activity activity = controller.get();
        // A device has an id; Robolectric's is unset.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        // With a REAL licence and a device id present, the entered key is rejected: no URL is
        // built and an alert with the invalid-key message is shown.
        assertNull(AppUtils.buildServerUrl(db, activity, "customers", true));
        assertEquals(activity.getString(R.string.invalid_license_key),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void invoicesSettingsReachTheInvoice() {
        ActivityController<Invoices> controller = Robolectric.buildActivity(Invoices.class).setup();
        List<View> in = inputs(controller.get());
        ((TextView) in.get(0)).setText("Acme <Ltd>\nHigh Street");
        ((CompoundButton) in.get(1)).setChecked(false);
        ((TextView) in.get(2)).setText("Thank you");
        ((CompoundButton) in.get(3)).setChecked(true);
        // Positions 4 to 7 become checked, unchecked, checked, unchecked, which match the last
        // four expected flags below.
        for (int i = 4; i < 8; i++) ((CompoundButton) in.get(i)).setChecked(i % 2 == 0);
        ((Spinner) in.get(8)).setSelection(SettingsStore.SortKey.ROWID.ordinal());
        controller.pause();
        // The line break is stored as a backslash followed by n rather than as a newline
        // character.
        assertEquals("Acme <Ltd>\\nHigh Street", SettingsStore.getString(db, "header"));
        String[] flags = {"header_html", "footer_html", "tax_summary", "print_custom",
                "print_on_invoice", "attachment"};
        // The first two flags come from inputs 1 and 3, so header_html is false and footer_html is
        // true.
        boolean[] expected = {false, true, true, false, true, false};
        for (int i = 0; i < flags.length; i++)
            assertEquals(flags[i], expected[i], SettingsStore.getFlag(db, flags[i]));
        assertEquals(SettingsStore.SortKey.ROWID.ordinal(), SettingsStore.getInt(db, "sortOrder"));
        long orderId = DatabaseUtils.longForQuery(db, "SELECT MIN(_id) FROM orders", null);
        // The notes use the same backslash-n form as stored settings, so line-break handling is
        // checked on order text as well.
        db.execSQL("UPDATE orders SET notes='Leave at reception.\\nCall on arrival.' WHERE _id=" + orderId);
        String html = OrderHtmlBuilder.buildOrderHtml(controller.get(), orderId);
        // The header is HTML-escaped and each stored line break becomes a br tag, including one
        // after the last line.
        assertTrue(html.contains("Acme &lt;Ltd&gt;<br />High Street<br />"));
        assertTrue(html.contains("Leave at reception.<br />Call on arrival.<br />"));
        assertTrue(html.contains("Thank you"));
    }

    @Test
    public void mailSendsManuallyByDefaultAndSavesItsKeys() {
        // Removing the row makes the screen show its default, which the next assertion expects to
        // be checked.
        db.delete("settings", "key=?", new String[] {"sendEmailsNanually"});
        ActivityController<Mail> controller = Robolectric.buildActivity(Mail.class).setup();
        List<View> in = inputs(controller.get());
        assertTrue(((CompoundButton) in.get(0)).isChecked());
        ((CompoundButton) in.get(0)).setChecked(false);
        ((Spinner) in.get(1)).setSelection(2);
        String[] texts = {"rep", "pw", "Ann Rep", "office@acme.test"};
        String[] keys = {"mailAccount", "password", "fullName", "accountsEmail"};
        for (int i = 0; i < texts.length; i++) ((TextView) in.get(i + 2)).setText(texts[i]);
        controller.pause();
        // The default passed here is true, so a false result can only come from the value the
        // screen saved.
        assertFalse(SettingsStore.getBoolean(db, "sendEmailsNanually", true));
        assertEquals(2, SettingsStore.getInt(db, "service"));
        for (int i = 0; i < keys.length; i++)
            assertEquals(texts[i], SettingsStore.getString(db, keys[i]));
        // The help menu item must start the app's own Browser activity.
        shadowOf(controller.get()).clickMenuItem(R.id.help);
        assertEquals(Browser.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The form's input views in display order (FormBuilder tags each one "text"). */
    private static List<View> inputs(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.layout);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // findViewWithTag also matches the child itself; children holding no tagged view are
            // skipped, so indices count inputs only.
            View input = layout.getChildAt(i).findViewWithTag("text");
            if (input != null) views.add(input);
        }
        return views;
    }
}
