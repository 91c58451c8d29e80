/*
 * Robolectric tests for the orders screens on the database that SampleData.use opens: Orders with
 * its three tabs, the main menu, and adding, copying, deleting and viewing orders. They also cover
 * the Order and Header screens and sending with its mail and upload checks. Most tests start from
 * Orders, often through open(), then check the orders and orderDetails tables and the text the
 * screens show. Settings are written with SettingsStore into the same database handle before the
 * screen that reads them acts. The static helpers idle, shows, query, swipe and mainMenu are
 * package-visible, and LinesTest calls query.
 */
package com.ixverex.sales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import common.Preferences;

/** Orders, the main menu, a new order, an order's screen, its header and sending it (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The Robolectric application, taken afresh before each test.
     */
    private Application app;
    /**
     * Database handle from SampleData.use, used to set up rows and settings and to check results.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = SampleData.use(app);
        // Grants GET_ACCOUNTS in the shadow application before any screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    static void idle() {
        // Runs everything queued on the main looper, such as dialog shows and posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a TextView under root shows exactly this text. */
    static boolean shows(View root, String text) {
        // A TextView ends the search, and equals is exact, so a substring does not count.
        if (root instanceof TextView) return ((TextView) root).getText().toString().equals(text);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    static String alertMessage() {
        // Reads the newest alert dialog Robolectric recorded; tests that show several reset it
        // between them.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void confirm() {
        // Presses the positive button, then idles so work posted by the click runs before
        // assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static long count(SQLiteDatabase db, String table, String where) {
        // A null where counts every row of the table.
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    /** The first row of a query, its columns joined by spaces. */
    static String query(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Only the first row is read, so callers must query a row that exists.
        c.moveToFirst();
        String text = "";
        // Each value gets a trailing space that trim removes at the end; a null column shows as
        // "null" through string concatenation.
        for (int i = 0; i < c.getColumnCount(); i++) text += c.getString(i) + " ";
        c.close();
        return text.trim();
    }

    /** A horizontal drag across a view, as a finger makes it. */
    static void swipe(View view, float fromX, float toX) {
        // All three events share one down time; the move at the midpoint puts a move event between
        // down and up.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** Opens the main menu with the action bar's home and returns its rows. */
    static ViewGroup mainMenu(Activity activity) {
        // Calls onOptionsItemSelected with the home id, as the action bar's home button would.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // The menu is the fragment added last; child positions in its layout are the row indexes
        // tests use.
        return fragments.get(fragments.size() - 1).getView().findViewById(R.id.layout);
    }

    /** Number, total and customer of a row. */
    private static String row(Orders orders, int position) {
        // Orders keeps its adapter in a static field, read here after the activity has filled it.
        View view = Orders.orderAdapter.getView(position, null, orders.getListView());
        String text = "";
        // Joins the order number, total and customer name with spaces.
        for (int id : new int[] {R.id.orderId, R.id.total, R.id.name}) text += ((TextView) view.findViewById(id)).getText() + " ";
        return text.trim();
    }

    @Test
    public void tabsShowOrdersWithTotals() {
        // Points 1003 at an unknown customer, so its row shows the not-found text in place of a
        // name.
        db.execSQL("UPDATE orders SET customerId='X' WHERE orderId=1003");
        Orders orders = Robolectric.setupActivity(Orders.class);
        ActionBar bar = orders.getActionBar();
        assertEquals(3, bar.getTabCount());
        // Unsent first, newest first. 1003: 15.00 less 10%, plus 20% tax.
        assertEquals(3, Orders.orderAdapter.getCount());
        // 15.00 less 10% is 13.50, plus 20% tax of 2.70, gives 16.20.
        assertEquals("1003 " + AppUtils.formatCurrency(16.2) + " " + app.getString(R.string.not_found), row(orders, 0));
        // The second tab holds only the two unsent orders and the third only the sent one.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(2, Orders.orderAdapter.getCount());
        // 1001 is sent: 39.40 of lines, 7.88 tax and 7.50 freight.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(1, Orders.orderAdapter.getCount());
        // 39.40 + 7.88 + 7.50 = 54.78.
        assertEquals("1001 " + AppUtils.formatCurrency(54.78) + " Acme Hardware", row(orders, 0));
    }

    @Test
    public void firstStartOffersSampleDataOnce() {
        // Clears the flag and every order, so Orders starts with nothing to show.
        Preferences.put(app, "sampleData", false);
        db.delete("orders", null, null);
        Orders orders = Robolectric.setupActivity(Orders.class);
        assertEquals(0, Orders.orderAdapter.getCount());
        assertEquals(app.getString(R.string.use_sample_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        // Accepting loads the three sample orders into the list.
        assertEquals(3, Orders.orderAdapter.getCount());
        ShadowAlertDialog.reset();
        // A second start shows no dialog at all, so the offer is made only once.
        Robolectric.setupActivity(Orders.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void flingChangesTab() {
        Orders orders = Robolectric.setupActivity(Orders.class);
        // A 300-pixel drag to the left moves on a tab: Orders starts itself again with tab 1 and
        // finishes.
        swipe(orders.getListView(), 400, 100);
        assertEquals(1, shadowOf(orders).getNextStartedActivity().getIntExtra("tab", 0));
        assertTrue(orders.isFinishing());
    }

    @Test
    public void deleteSentOrdersTakesTheirLines() {
        Orders orders = Robolectric.setupActivity(Orders.class);
        shadowOf(orders).clickMenuItem(R.id.del);
        confirm();
        // Only sent orders (dirty=0) go, and their lines with them; the 4 lines of the unsent
        // orders remain.
        assertEquals(0, count(db, "orders", "dirty=0"));
        assertEquals(0, count(db, "orderDetails", "orderId=1001"));
        assertEquals(4, count(db, "orderDetails", null));
        // The list refreshes to the two unsent orders.
        assertEquals(2, Orders.orderAdapter.getCount());
    }

    @Test
    public void totalsOpenTheServersPage() {
        Orders orders = Robolectric.setupActivity(Orders.class);
        shadowOf(orders).clickMenuItem(R.id.totals);
        // With no server type, totals shows a message and starts no screen.
        assertEquals(app.getString(R.string.server_none), alertMessage());
        assertNull(shadowOf(orders).getNextStartedActivity());
        // The demo server type, stored by ordinal, is enough for totals to open Browser.
        SettingsStore.putInt(db, "serverType", SettingsStore.LicenseType.DEMO.ordinal());
        shadowOf(orders).clickMenuItem(R.id.totals);
        Intent intent = shadowOf(orders).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        // The URL carries company, employee and password as query parameters, followed by today's
        // date.
        assertTrue(intent.getStringExtra("url").contains("/totals.php?companyId=1&employeeId=1&password=password&today="));
    }

    @Test
    public void mainMenuRowsOpenTheirScreens() {
        // screens[i] is the screen that menu row rows[i] opens; Dropbox appears twice because two
        // rows open it.
        Class<?>[] screens = {Orders.class, Products.class, Customers.class, Downloads.class, Dropbox.class, Dropbox.class,
                Profile.class, Server.class, Invoices.class, Mail.class, EditCategories.class, EditShippers.class, EditTaxRates.class, About.class};
        int[] rows = {1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 14, 15, 16, 21};
        Orders orders = Robolectric.setupActivity(Orders.class);
        ShadowActivity shadow = shadowOf(orders);
        for (int i = 0; i < rows.length; i++) {
            mainMenu(orders).getChildAt(rows[i]).performClick();
            // Newest first: the screen, then Orders under it.
            if (i > 0) assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            assertEquals(Orders.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // Rows 18 and 19 start outside intents: a mail chooser and a dialler.
        mainMenu(orders).getChildAt(18).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        // The chooser wraps the mailto intent in EXTRA_INTENT.
        assertEquals("mailto", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        mainMenu(orders).getChildAt(19).performClick();
        assertEquals("tel", shadow.getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void screensAreLabelledWithTheirNames() throws Exception {
        Class<?>[] screens = {Order.class, Header.class, EditCustomer.class, EditProduct.class, EditShippers.class, EditTaxRate.class,
                Downloads.class, Dropbox.class, Profile.class, Server.class, Invoices.class, Mail.class};
        int[] names = {R.string.orders, R.string.edit_header, R.string.customers, R.string.products, R.string.shippers, R.string.tax_rate,
                R.string.downloads, R.string.dropbox, R.string.profile, R.string.server, R.string.invoices, R.string.mail};
        // Labels come from the manifest through the package manager.
        PackageManager pm = app.getPackageManager();
        for (int i = 0; i < screens.length; i++)
            assertEquals(app.getString(names[i]), pm.getActivityInfo(new ComponentName(app, screens[i]), 0).loadLabel(pm).toString());
    }

    @Test
    public void restrictedMenuHidesSettings() {
        // The last row chosen is a settings row (Tax rates); the screen is of the other base class.
        Order order = open(0);
        // Row 16 is Tax rates, a settings row.
        mainMenu(order).getChildAt(16).performClick();
        // Restricted mode is written after that row was chosen; the next opening of the menu drops
        // the settings rows, leaving 8 children.
        SettingsStore.putBoolean(db, "restricted", true);
        assertEquals("main and data sections", 8, mainMenu(order).getChildCount());
    }

    @Test
    public void addPicksACustomerAndOpensTheNewOrder() {
        Orders orders = Robolectric.setupActivity(Orders.class);
        shadowOf(orders).clickMenuItem(R.id.add);
        Intent pick = shadowOf(orders).getNextStartedActivity();
        // The pick intent goes to Customers, which sets the chosen customer as its result and
        // finishes.
        Customers customers = Robolectric.buildActivity(Customers.class, pick).setup().get();
        // By name: Acme, Green Thumb, Northside.
        shadowOf(customers.getListView()).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(customers).getResultCode());
        assertTrue(customers.isFinishing());
        // Delivering that result to Orders creates the new order and starts Order on it.
        shadowOf(orders).receiveResult(pick, Activity.RESULT_OK, shadowOf(customers).getResultIntent());
        Intent opened = shadowOf(orders).getNextStartedActivity();
        // The new order takes the next number, 1004, is unsent (dirty 1) and gets Riverside as its
        // ship city for C002.
        assertEquals("C002 1004 1 Riverside", query(db, "SELECT customerId, orderId, dirty, shipCity FROM orders WHERE _id=" + opened.getLongExtra("id", -1)));
        Order order = Robolectric.buildActivity(Order.class, opened).setup().get();
        assertTrue(shows(order.findViewById(R.id.layout), "Green Thumb Garden Centre"));
    }

    /** Taps a row of Orders' first tab (1003, 1002, 1001) and opens the order it starts. */
    private Order open(int position) {
        // Row positions follow the first tab's order: 1003, 1002, 1001.
        Orders orders = Robolectric.setupActivity(Orders.class);
        shadowOf(orders.getListView()).performItemClick(position);
        return Robolectric.buildActivity(Order.class, shadowOf(orders).getNextStartedActivity()).setup().get();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Fills a RoboMenu through onCreateOptionsMenu, so tests can see which items Order offers.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private int dirty(int orderId) {
        // 1 while the order is unsent, 0 once it counts as sent.
        return (int) count(db, "orders", "dirty=1 AND orderId=" + orderId);
    }

    /** The input of the form row labelled so; the first one when several are. */
    private View input(ViewGroup form, int labelId) {
        // Looks up the label's text in the current locale's resources.
        return input(form, app.getString(labelId));
    }

    private static View input(ViewGroup form, String label) {
        for (int i = 0; i < form.getChildCount(); i++)
            if (shows(form.getChildAt(i), label)) return form.getChildAt(i).findViewWithTag("text");
        return null;
    }

    @Test
    public void sentOrderShowsRowsAndTotalsWithTheRestrictedMenu() {
        // Row 2 of the first tab is the sent order 1001.
        Order order = open(2);
        // 1001: 39.40 of lines, 7.88 tax, 7.50 freight.
        for (String text : new String[] {"1001", "Standard", "Parcel Express", AppUtils.formatCurrency(39.4), AppUtils.formatCurrency(7.88),
                AppUtils.formatCurrency(54.78), "Deliver to the back door.", app.getString(R.string.sent)})
            assertTrue(text, shows(order.findViewById(R.id.layout), text));
        Menu menu = menu(order);
        // A sent order offers neither edit nor send, but can still be copied.
        assertNull(menu.findItem(R.id.edit));
        assertNull(menu.findItem(R.id.send));
        assertNotNull(menu.findItem(R.id.copy));
    }

    @Test
    public void copyMakesAnUnsentOrderWithTheSameLines() {
        Order order = open(2);
        shadowOf(order).clickMenuItem(R.id.copy);
        // The copy becomes order 1004, dated today, unsent and with the same shipper.
        assertEquals(DateFormat.format("yyyy-MM-dd", new Date()) + " 1 Parcel Express", query(db, "SELECT orderDate, dirty, shipper FROM orders WHERE orderId=1004"));
        assertEquals(2, count(db, "orderDetails", "orderId=1004"));
        // The screen switches to show the copy.
        assertTrue(shows(order.findViewById(R.id.layout), "1004"));
        // The action bar's menu is rebuilt for the unsent copy.
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the rebuilt action bar holds the edit-header item.
        assertTrue(shows(order.getWindow().getDecorView(), app.getString(R.string.edit_header)));
    }

    @Test
    public void viewShowsTheInvoiceInBrowser() throws Exception {
        Order order = open(2);
        shadowOf(order).clickMenuItem(R.id.view);
        Intent intent = shadowOf(order).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        // The url is a file URI, and the HTML is read from its path.
        String html = new String(Files.readAllBytes(new File(Uri.parse(intent.getStringExtra("url")).getPath()).toPath()));
        assertTrue(html.contains("1001") && html.contains("Acme Hardware"));
    }

    @Test
    public void deleteRemovesTheOrderAndItsLines() {
        Order order = open(1);
        shadowOf(order).clickMenuItem(R.id.del);
        confirm();
        // The order and all its lines are removed, and the screen closes.
        assertEquals(0, count(db, "orders", "orderId=1002"));
        assertEquals(0, count(db, "orderDetails", "orderId=1002"));
        assertTrue(order.isFinishing());
    }

    @Test
    public void swipeOpensTheNextOrder() {
        Order order = open(0);
        // A 200-pixel drag to the left opens row 1, whose id is 2, and this screen finishes.
        swipe(order.findViewById(R.id.scrollView), 300, 100);
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("position", -1));
        assertEquals(2, next.getLongExtra("id", -1));
        assertTrue(order.isFinishing());
    }

    @Test
    public void headerEditsAreSavedOnPauseAndShownByTheOrder() {
        Order order = open(1);
        assertNotNull(menu(order).findItem(R.id.edit));
        shadowOf(order).clickMenuItem(R.id.edit);
        Intent edit = shadowOf(order).getNextStartedActivity();
        ActivityController<Header> header = Robolectric.buildActivity(Header.class, edit).setup();
        // Header's action bar title is the edit-header string.
        assertEquals(app.getString(R.string.edit_header), header.get().getActionBar().getTitle());
        ViewGroup form = header.get().findViewById(R.id.layout);
        ((Spinner) input(form, R.string.type)).setSelection(2);
        ((Spinner) input(form, R.string.shipper)).setSelection(1);
        ((TextView) input(form, R.string.discount)).setText("abc");
        ((TextView) input(form, R.string.freight)).setText("4.25");
        ((TextView) input(form, R.string.city)).setText("Lakeside");
        ((TextView) input(form, "Leave at reception.\nCall on arrival.")).setText("One\nTwo");
        // The custom fields after the notes, from 1|1|4512: a list, a switch and a text.
        Spinner slot = (Spinner) input(form, "Time slot");
        // The stored custom value 1|1|4512 starts the list at index 1.
        assertEquals(1, slot.getSelectedItemPosition());
        slot.setSelection(2);
        ((CompoundButton) input(form, "Call before delivery")).setChecked(false);
        ((TextView) input(form, "Gate code")).setText("9 9");
        // Tapping the required-date input opens a DatePickerDialog once the looper runs.
        input(form, R.string.required_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so this is 15 January 2030.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pausing Header writes the form to the orders row.
        header.pause();
        // The unparsable discount keeps the stored 5%.
        assertEquals("2 Parcel Express 0.05 4.25 Lakeside One\\nTwo 2030-01-15 2|0|9 9", query(db, "SELECT type, shipper, discount, freight, shipCity, notes, requiredDate, custom FROM orders WHERE orderId=1002"));
        // Even a cancelled result makes Order show the saved header.
        shadowOf(order).receiveResult(edit, Activity.RESULT_CANCELED, null);
        // Type 2 reads as Cancellation, slot 2 as Evening, and the notes show a real newline
        // again.
        for (String text : new String[] {"Lakeside", "Cancellation", "One\nTwo", AppUtils.toDisplayDate("2030-01-15"), "Evening", "9 9"})
            assertTrue(text, shows(order.findViewById(R.id.layout), text));
        header = Robolectric.buildActivity(Header.class, edit).setup();
        // A new Header restores the saved slot, index 2.
        assertEquals(2, ((Spinner) input(header.get().findViewById(R.id.layout), "Time slot")).getSelectedItemPosition());
        // With no custom fields none show, and the column stays.
        db.delete("custom", null, null);
        header = Robolectric.buildActivity(Header.class, edit).setup();
        assertNull(input(header.get().findViewById(R.id.layout), "Gate code"));
        header.pause();
        // Saving without custom fields leaves the stored custom string as it was.
        assertEquals("2|0|9 9", query(db, "SELECT custom FROM orders WHERE orderId=1002"));
    }

    /** Opens the order at this row, sets these send options and sends with OK. */
    private Order send(int position, String... options) {
        Order order = open(position);
        // Each named option is turned on before send is pressed.
        for (String option : options) SettingsStore.putBoolean(db, option, true);
        shadowOf(order).clickMenuItem(R.id.send);
        // Idles so the send dialog appears, then confirm presses OK on it.
        idle();
        confirm();
        return order;
    }

    @Test
    public void manualEmailHandsOnTheOrderWithItsFile() throws Exception {
        SettingsStore.putBoolean(db, "attachment", true);
        SettingsStore.putString(db, "accountsEmail", "hq@example.com");
        SettingsStore.putString(db, "employeeId", "E7");
        Order order = send(1, "emailCustomer", "emailAccounts");
        Intent chooser = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The customer's address comes first, then the accounts address.
        assertArrayEquals(new String[] {"bob@greenthumb.example.com", "hq@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Green Thumb Garden Centre"));
        // The file is attached through the app's FileProvider authority.
        assertEquals("com.ixverex.sales.fileprovider", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The header record holds its 16 fields, the employee id first.
        String[] header = new String(Files.readAllBytes(new File(AppUtils.getExportDirectory(app), "1002.dat").toPath())).split("\001\002")[0].split("\001", -1);
        assertEquals(16, header.length);
        assertEquals("E7", header[0]);
        assertEquals(0, dirty(1002));
        // Once sent, the order is no longer flagged unsent and its screen closes.
        assertTrue(order.isFinishing());
    }

    @Test
    public void directEmailShowsTheFailure() throws Exception {
        // Turns manual sending off, so the app sends the mail itself.
        SettingsStore.putBoolean(db, "sendEmailsNanually", false);
        SettingsStore.putString(db, "mailAccount", "rep");
        // Sockets go through a SOCKS proxy on a closed local port, so no mail host is reached.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("socksProxyPort", Integer.toString(closed.getLocalPort()));
        }
        System.setProperty("socksProxyHost", "127.0.0.1");
        try {
            send(1, "emailCustomer");
            // Sending finishes later, so this polls up to 200 times 50 ms, about 10 s, idling each
            // time so the toast can post.
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            // JavaMail's own text, e.g. "Couldn't connect to host, port: smtp.gmail.com, 465".
            assertTrue(ShadowToast.getTextOfLatestToast().contains("465"));
        } finally {
            // The proxy settings are JVM-wide, so they are cleared even if the assertion fails.
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
        }
        // After the failed mail the order is not flagged unsent.
        assertEquals(0, dirty(1002));
    }

    @Test
    public void uploadWithoutServerLeavesTheOrderUnsent() {
        send(1, "uploadOrder");
        // With no web server set up, uploading shows a message, and the order stays unsent.
        assertEquals(app.getString(R.string.no_web_server), alertMessage());
        assertEquals(1, dirty(1002));
    }

    @Test
    public void missingAddressesLeaveTheOrderUnsent() {
        // An unknown customer has no email address to send to.
        db.execSQL("UPDATE orders SET customerId='X' WHERE orderId=1002");
        send(1, "emailCustomer");
        assertEquals(app.getString(R.string.no_customer_email), alertMessage());
        SettingsStore.putBoolean(db, "emailCustomer", false);
        SettingsStore.putBoolean(db, "sendEmailsNanually", false);
        // Resets the recorded dialog so the next message is read from the new one.
        ShadowAlertDialog.reset();
        send(1, "emailAccounts");
        assertEquals(app.getString(R.string.no_hq_email), alertMessage());
        // Neither missing address lets the order count as sent.
        assertEquals(1, dirty(1002));
    }

}
