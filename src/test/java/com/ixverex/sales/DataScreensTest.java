/*
 * Tests the Downloads screen and the Dropbox screen's local jobs: download rows need a server,
 * each download replaces its table with the server's rows, and failing answers leave the table as
 * it was. The Dropbox tests cover authorization, saving and restoring the database file, zip
 * expansion into the image directory and thumbnail creation. Background tasks finish off the main
 * thread, so waitFor keeps idling the main looper and sleeping until a condition holds.
 * startServer answers every request with the body field, which each test sets before a run. row()
 * locates a view by its text and climbs to the nearest clickable ancestor.
 */
package com.ixverex.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import common.ImageCache;

/** Downloads, the Dropbox screen's local jobs and their error paths (issue 8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataScreensTest {

    private SQLiteDatabase db;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        db = SampleData.use(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        DatabaseHelper.closeDatabase();
    }

    @Test
    public void downloadsRowsNeedAServer() {
        Downloads activity = Robolectric.setupActivity(Downloads.class);
        for (int id : new int[] {R.string.customers, R.string.products, R.string.categories,
                R.string.tax_rates, R.string.special_prices, R.string.custom_fields})
            assertTrue(row(activity, id) != null);
        // With no serverType setting, a download click shows server_none instead of starting a
        // task.
        db.delete("settings", "key=?", new String[] {"serverType"});
        row(activity, R.string.customers).performClick();
        assertEquals(activity.getString(R.string.server_none), alertMessage());
    }

    @Test
    public void downloadReplacesEachTable() throws Exception {
        Downloads activity = Robolectric.setupActivity(Downloads.class);
        String url = startServer();
        for (int i = 0; i < 6; i++) {
            // The test reads params[0] as "DELETE FROM " plus the table name, params[2] as the
            // assertion label and params[3] as the column count.
            String[] params = Downloads.taskParams(i, url);
            int columns = Integer.parseInt(params[3]);
            // Status '0' then two records, e.g. for two columns "0a0\1a1\1\2b0\1b1\1\2", so each
            // table must end with exactly two rows.
            body = "0" + record("a", columns) + record("b", columns);
            run(activity, params);
            assertEquals(params[2], 2, count(params[0].substring("DELETE FROM ".length())));
        }
        // record("a", n) puts "a1" in the second column, so customers take name from column 1 and
        // customerId "a0" from column 0.
        assertEquals("a1", DatabaseUtils.stringForQuery(db,
                "SELECT name FROM customers WHERE customerId='a0'", null));
    }

    @Test
    public void downloadErrorsKeepTheTable() throws Exception {
        Downloads activity = Robolectric.setupActivity(Downloads.class);
        String[] params = Downloads.taskParams(0, startServer());
        long before = count("customers");
        // Each case pairs an answer with its alert: status '4' gives invalid_login, one record of
        // 15 columns gives data_corruption and an empty body gives no_response; every time the
        // customer count must equal the starting count.
        Object[][] cases = {{"4", R.string.invalid_login},
                {"0" + record("a", 15), R.string.data_corruption}, {"", R.string.no_response}};
        for (Object[] c : cases) {
            body = (String) c[0];
            run(activity, params);
            assertEquals(activity.getString((Integer) c[1]), alertMessage());
            assertEquals(before, count("customers"));
        }
    }

    @Test
    public void dropboxWithoutTokenIsNotAuthorized() {
        ActivityController<Dropbox> controller = Robolectric.buildActivity(Dropbox.class).setup();
        Dropbox activity = controller.get();
        row(activity, R.string.authorize).performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Coming back from authorization with no token shows the not_authorized alert.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.not_authorized), alertMessage());
        for (int id : new int[] {R.string.upload, R.string.download}) {
            // Resetting first makes the latest toast the one this click raised.
            ShadowToast.reset();
            row(activity, id).performClick();
            assertEquals(activity.getString(R.string.not_authorized),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void dropboxSavesAndRestoresTheDatabase() {
        Orders orders = Robolectric.setupActivity(Orders.class);
        // The order this click starts is answered at the end of the test.
        shadowOf(orders.getListView()).performItemClick(0);
        Dropbox activity = Robolectric.setupActivity(Dropbox.class);
        long customers = count("customers");
        row(activity, R.string.save).performClick();
        // save copies the database file to vanguard.db in the export directory; equal lengths show
        // a full copy.
        File copy = new File(AppUtils.getExportDirectory(activity), "vanguard.db");
        assertEquals(new File(db.getPath()).length(), copy.length());
        db.delete("customers", null, null);
        row(activity, R.string.restore).performClick();
        assertEquals(activity.getString(R.string.restore_database_success), alertMessage());
        // The restore replaced the database file, so the handle is fetched again before counting.
        db = DatabaseHelper.getDatabase(activity);
        assertEquals(customers, count("customers"));
        // Back on Orders, the return from an order lists the restored orders.
        shadowOf(orders).receiveResult(shadowOf(orders).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(count("orders"), orders.getListView().getCount());
    }

    @Test
    public void dropboxExpandsImagesInsideTheImageDirectory() throws Exception {
        Dropbox activity = Robolectric.setupActivity(Dropbox.class);
        File zip = new File(AppUtils.getExportDirectory(activity), "images.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A plain file, an entry with a parent reference, a directory entry and a file inside
            // it; directory entries get no bytes.
            for (String name : new String[] {"P001.jpg", "../evil.jpg", "sub/", "sub/P002.jpg"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        row(activity, R.string.expand).performClick();
        AlertDialog dialog = finishedDialog();
        File images = ImageCache.getImageDirectory();
        assertTrue(new File(images, "P001.jpg").exists());
        assertTrue(new File(images, "sub/P002.jpg").exists());
        // The entry starting with "../" must not be written next to the image directory.
        assertFalse(new File(images.getParentFile(), "evil.jpg").exists());
        assertTrue(shadowOf(dialog).getMessage().toString()
                .contains(activity.getString(R.string.files_unzipped, 4)));
        assertEquals(2131099692, shadowOf(dialog).getIconId());
    }

    @Test
    public void dropboxCountsThumbnailsAfterRestore() throws Exception {
        Dropbox activity = Robolectric.setupActivity(Dropbox.class);
        row(activity, R.string.save).performClick();
        row(activity, R.string.restore).performClick();
        // Clears the restore's alert so finishedDialog waits for the thumbnail result.
        ShadowAlertDialog.reset();
        File images = ImageCache.getImageDirectory();
        // P001 is a sample product and NOSUCH matches none; createThumbnail returns false for the
        // latter, hence thumbnails_created with 1 and 1.
        for (String name : new String[] {"P001.jpg", "NOSUCH.jpg"}) {
            try (OutputStream out = new FileOutputStream(new File(images, name))) {
                // At 4 by 4 pixels decodeFile keeps a sample size of 1 and the scale 64 / 4 = 16
                // is not below 1, so the thumbnail is stored unscaled.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        row(activity, R.string.create_thumbnails).performClick();
        String message = shadowOf(finishedDialog()).getMessage().toString();
        assertTrue(message, message.contains(String.format(
                activity.getString(R.string.thumbnails_created), 1L, 1L)));
        db = DatabaseHelper.getDatabase(activity);
        assertEquals(1, DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM products WHERE thumbnail IS NOT NULL", null));
    }

    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which the empty-body case needs.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The handler answers any path; the file name only gives the URL its form.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/customers.php";
    }

    /** One row as the server sends it: columns joined by \1, the row ending \1\2. */
    private static String record(String prefix, int columns) {
        StringBuilder row = new StringBuilder();
        // For example record("a", 2) is "a0\1a1\1\2".
        for (int i = 0; i < columns; i++) row.append(prefix).append(i).append('\1');
        return row.append('\2').toString();
    }

    private static void run(Activity activity, String[] params) {
        DownloadTask task = new DownloadTask();
        task.context = activity;
        task.execute(params);
        // execute runs the work on a background thread; idling the main looper lets the task's
        // main-thread steps run until it reaches FINISHED.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The dialog a ProgressTask shows when it ends. */
    private static AlertDialog finishedDialog() {
        // ProgressDialog is an AlertDialog too, so the wait skips it until the result dialog
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms, about ten seconds; if the condition still fails, the
        // assertion after the loop fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertTrue(done.getAsBoolean());
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The clickable row that shows the text, or null. */
    static View row(Activity activity, int textId) {
        View view = find(activity.findViewById(R.id.layout), activity.getString(textId));
        // The text is usually on a child of the row, so the walk climbs parents until one has a
        // click listener, giving null past the root.
        while (view != null && !view.hasOnClickListeners())
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /**
     * Depth-first in child order; the first view with exactly this text wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
