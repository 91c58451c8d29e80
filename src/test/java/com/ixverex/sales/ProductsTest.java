/*
 * Robolectric tests drive the product list, product editor, category, shipper and tax-rate editors
 * and the About screen against the database that SampleData.use returns for the application
 * context. The helpers column and count query that database directly to get the expected values.
 * Those values are then compared with what each activity shows or has saved. Edits are committed
 * by pausing the activity controller. A return from a started activity is simulated with
 * receiveResult, and the tests check that the caller then requeries its list.
 */
package com.ixverex.sales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import common.ImageCache;
import common.ShipperStore;
import common.TaxRate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: Products, EditProduct, categories, shippers, tax rates and About. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductsTest {

    /**
     * Robolectric's application context, used for intents, resources, the package manager and the
     * database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Reassigned before every test, so each test queries whatever database SampleData.use
        // hands back at that point.
        db = SampleData.use(context);
    }

    /**
     * Collects the first column of every row as strings, in cursor order, and closes the cursor; a
     * query with no rows gives an empty list.
     */
    private List<String> column(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    /**
     * The where text is appended as-is, so it must be empty or start with a space: " WHERE
     * discontinued<>0" gives "SELECT COUNT(*) FROM products WHERE discontinued<>0". COUNT(*)
     * always yields exactly one row, so get(0) cannot fail.
     */
    private int count(String where, String... args) {
        return Integer.parseInt(column("SELECT COUNT(*) FROM products" + where, args).get(0));
    }

    /**
     * Passes a null view but the adapter's real id for the position, so the item-click listener
     * receives the same id a tap would give; the position must be within the adapter.
     */
    private static void click(AdapterView<?> view, int position) {
        view.performItemClick(null, position, view.getItemIdAtPosition(position));
    }

    /** The input of the form row labelled label (FormBuilder: label, then the view tagged "text"). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T input(Activity activity, String label) {
        // A row matches when it is a ViewGroup whose first child is a TextView showing exactly
        // label; the first match wins. The unchecked cast means a wrong T fails with
        // ClassCastException at the caller, and a missing label fails with an AssertionError
        // naming it.
        LinearLayout layout = activity.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
                    && label.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString())) {
                return (T) row.findViewWithTag("text");
            }
        }
        throw new AssertionError(label);
    }

    /**
     * setup() runs create, start and resume with the product id as the "id" extra; callers pause
     * the returned controller to make the editor save.
     */
    private ActivityController<EditProduct> editProduct(long id) {
        return Robolectric.buildActivity(EditProduct.class,
                new Intent(context, EditProduct.class).putExtra("id", id)).setup();
    }

    @Test
    public void productListGreysDiscontinued() {
        ListView list = Robolectric.setupActivity(Products.class).findViewById(R.id.products);
        ListAdapter adapter = list.getAdapter();
        // Guards the test: without a discontinued product the grey branch would never be checked.
        assertTrue(count(" WHERE discontinued<>0") > 0);
        assertEquals(count(""), adapter.getCount());
        Cursor c = db.rawQuery("SELECT name, discontinued FROM products ORDER BY name", null);
        // The row index advances with the cursor, so the adapter must list products in the same
        // name order as this query.
        for (int i = 0; c.moveToNext(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.name);
            assertEquals(c.getString(0), name.getText().toString());
            assertEquals(c.getInt(1) != 0 ? Color.GRAY : Color.BLACK, name.getCurrentTextColor());
        }
        c.close();
    }

    @Test
    public void categoriesFoldFilterAndClear() {
        Products activity = Robolectric.setupActivity(Products.class);
        ListView categories = activity.findViewById(R.id.categories);
        ListView list = activity.findViewById(R.id.products);
        // Row count with every section folded, kept so the final click can be checked to restore
        // it.
        int folded = categories.getCount();
        int section = 0;
        while (!((ProductCategory) categories.getItemAtPosition(section)).section) section++;
        click(categories, section);
        assertTrue(categories.getCount() > folded);
        // The row after the section is one of its categories.
        ProductCategory category = (ProductCategory) categories.getItemAtPosition(section + 1);
        click(categories, section + 1);
        // A category's source is the value stored in products.category, so the list must shrink to
        // exactly those products.
        assertEquals(count(" WHERE category=?", category.source), list.getCount());
        // Row 0 acts as the no-filter entry: clicking it brings back every product.
        click(categories, 0);
        assertEquals(count(""), list.getCount());
        // Clicking the same section again folds it back to the original row count.
        click(categories, section);
        assertEquals(folded, categories.getCount());
    }

    @Test
    public void searchAndSort() {
        Products activity = Robolectric.setupActivity(Products.class);
        ListView list = activity.findViewById(R.id.products);
        EditText search = activity.findViewById(R.id.search);
        search.setText("a");
        assertEquals(count(" WHERE name LIKE '%a%'"), list.getCount());
        // After the sort menu item, the search filters on productId instead of name, as the two
        // counts show.
        shadowOf(activity).clickMenuItem(R.id.sort);
        search.setText("1");
        assertEquals(count(" WHERE productId LIKE '%1%'"), list.getCount());
        search.setText("");
        List<String> ids = new ArrayList<>();
        // Column 3 of the adapter's cursor is taken as productId; with an empty search, every
        // product must appear in productId order.
        for (int i = 0; i < list.getCount(); i++) ids.add(((Cursor) list.getItemAtPosition(i)).getString(3));
        assertEquals(column("SELECT productId FROM products ORDER BY productId"), ids);
    }

    @Test
    public void galleryShowsProductsAndCellOpensEditProduct() {
        Products activity = Robolectric.setupActivity(Products.class);
        GridView grid = activity.findViewById(R.id.grid);
        // The gallery item swaps views: the grid becomes visible, the list is hidden, and the grid
        // holds every product.
        shadowOf(activity).clickMenuItem(R.id.gallery);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.products).getVisibility());
        assertEquals(count(""), grid.getCount());
        click(grid, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProduct.class.getName(), started.getComponent().getClassName());
        assertEquals(grid.getItemIdAtPosition(1), started.getLongExtra("id", -1));
    }

    @Test
    public void rowOpensEditProductAndListRefreshesOnReturn() {
        Products activity = Robolectric.setupActivity(Products.class);
        ListView list = activity.findViewById(R.id.products);
        long id = list.getItemIdAtPosition(0);
        click(list, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProduct.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("id", -1));
        // The row is removed without going through the activity, so only a requery on return can
        // drop it from the list.
        db.delete("products", "_id=" + id, null);
        // RESULT_CANCELED is used on purpose: the list must refresh whatever result code comes
        // back.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(count(""), list.getCount());
        assertTrue(id != list.getItemIdAtPosition(0));
    }

    @Test
    public void editProductSavesOnPauseKeepingUnparsablePrice() {
        // A product that is not discontinued is chosen so that switching "ended" on shows up as a
        // change from 0 to 1.
        Cursor c = db.rawQuery("SELECT _id, price1 FROM products WHERE discontinued=0 LIMIT 1", null);
        c.moveToFirst();
        long id = c.getLong(0);
        double price1 = c.getDouble(1);
        c.close();
        ActivityController<EditProduct> controller = editProduct(id);
        EditProduct activity = controller.get();
        // Price-list labels: entry 0 edits the price column and entry 1 edits price1, as the
        // assertions below show.
        String[] lists = activity.getResources().getStringArray(R.array.price_lists);
        ((EditText) input(activity, activity.getString(R.string.name))).setText("Renamed");
        ((EditText) input(activity, lists[0])).setText("12.5");
        ((EditText) input(activity, lists[1])).setText("abc");
        ((EditText) input(activity, activity.getString(R.string.barcode))).setText("999");
        ((Switch) input(activity, activity.getString(R.string.ended))).setChecked(true);
        ((Spinner) input(activity, activity.getString(R.string.tax_rate))).setSelection(2);
        // Pausing triggers the save; the unparsable "abc" must leave price1 at its earlier value,
        // while "12.5" is stored as 12.5.
        controller.pause();
        c = db.rawQuery("SELECT name, price, price1, barcode, discontinued, taxCode FROM products WHERE _id=" + id, null);
        c.moveToFirst();
        assertEquals("Renamed", c.getString(0));
        assertEquals(12.5, c.getDouble(1), 1e-9);
        assertEquals(price1, c.getDouble(2), 1e-9);
        assertEquals("999", c.getString(3));
        assertEquals(1, c.getInt(4));
        assertEquals(TaxRate.findTaxCode(db, 2), c.getString(5));
        c.close();
    }

    @Test
    public void categorySpinnerLeavesSectionsOutAndMapsPositions() {
        // Names ending in '>' are sections and are left out of the spinner, which instead has one
        // extra leading entry, so name index n sits at spinner position n + 1.
        List<String> names = column("SELECT category FROM categories WHERE category NOT LIKE '%>' ORDER BY category");
        assertTrue(column("SELECT category FROM categories WHERE category LIKE '%>'").size() > 0);
        Cursor c = db.rawQuery("SELECT _id, category FROM products WHERE category IN"
                + " (SELECT category FROM categories WHERE category NOT LIKE '%>') LIMIT 1", null);
        c.moveToFirst();
        long id = c.getLong(0);
        String category = c.getString(1);
        c.close();
        ActivityController<EditProduct> controller = editProduct(id);
        Spinner spinner = input(controller.get(), controller.get().getString(R.string.category));
        assertEquals(names.size() + 1, spinner.getCount());
        assertEquals(names.indexOf(category) + 1, spinner.getSelectedItemPosition());
        // Picks a position that always differs from the current one: position 2 when the product's
        // category is the first name, and position 1 otherwise.
        int other = names.indexOf(category) == 0 ? 2 : 1;
        spinner.setSelection(other);
        controller.pause();
        assertEquals(names.get(other - 1), column("SELECT category FROM products WHERE _id=" + id).get(0));
        // A top-level category, which the spinner leaves out, is kept.
        String top = column("SELECT category FROM categories WHERE category LIKE '%>'").get(0);
        db.execSQL("UPDATE products SET category=? WHERE _id=?", new Object[] {top, id});
        editProduct(id).pause();
        assertEquals(top, column("SELECT category FROM products WHERE _id=" + id).get(0));
    }

    /** Answers the picker's content Uri with the DATA column MediaStore would give. */
    public static class Picked extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedJpegBecomesImageFileAndThumbnail() throws Exception {
        ImageCache.initialize(context);
        File jpeg = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Picked.path = jpeg.getPath();
        Robolectric.setupContentProvider(Picked.class, "picked");
        // Clears every thumbnail and, below, deletes the product's image file, so both results can
        // only come from the pick.
        db.execSQL("UPDATE products SET thumbnail=NULL");
        Cursor c = db.rawQuery("SELECT _id, productId FROM products LIMIT 1", null);
        c.moveToFirst();
        long id = c.getLong(0);
        File image = ImageCache.imageFile(c.getString(1));
        c.close();
        image.delete();
        ActivityController<EditProduct> controller = editProduct(id);
        shadowOf(controller.get()).clickMenuItem(R.id.pick);
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Simulates the picker returning the content Uri; the editor must resolve it through
        // Picked to the JPEG path.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/1")));
        controller.pause();
        // The stored image file must be as long as the picked JPEG, and a thumbnail blob must now
        // exist.
        assertEquals(jpeg.length(), image.length());
        c = db.rawQuery("SELECT thumbnail FROM products WHERE _id=" + id, null);
        c.moveToFirst();
        assertNotNull(c.getBlob(0));
        c.close();
    }

    @Test
    public void categoriesMemoSavedOnPause() {
        ActivityController<EditCategories> controller = Robolectric.buildActivity(EditCategories.class).setup();
        EditText memo = controller.get().findViewById(R.id.layout).findViewWithTag("text");
        // The memo initially holds the stored category names, one per line.
        assertEquals(TextUtils.join("\n", CategoryStore.loadCategoryNames(db)), memo.getText().toString());
        // Unsorted input with a blank line: after saving, the blank line is dropped and the names
        // come back as Alpha>, Alpha>Beta, Zeta.
        memo.setText("Zeta\nAlpha>\n\nAlpha>Beta");
        controller.pause();
        assertArrayEquals(new String[]{"Alpha>", "Alpha>Beta", "Zeta"}, CategoryStore.loadCategoryNames(db));
    }

    @Test
    public void shippersMemoSavedAndHelpOpensBrowser() {
        ActivityController<EditShippers> controller = Robolectric.buildActivity(EditShippers.class).setup();
        EditText memo = controller.get().findViewById(R.id.layout).findViewWithTag("text");
        assertEquals(TextUtils.join("\n", ShipperStore.loadShippers(db)), memo.getText().toString());
        memo.setText("Fast\n\nSlow");
        // Help is clicked before pausing; opening the Browser activity must not lose the memo,
        // which still saves Fast and Slow without the blank line.
        shadowOf(controller.get()).clickMenuItem(R.id.help);
        assertEquals(Browser.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        assertArrayEquals(new String[]{"Fast", "Slow"}, ShipperStore.loadShippers(db));
    }

    @Test
    public void taxRatesInOrderRowOpensEditTaxRateAndRefreshes() {
        // Replaces all tax rates so the display order is fully known.
        db.delete("taxRates", null, null);
        // Rows are seq, code, description, rate. The list shows B, C, A: seq 1 comes before seq 2,
        // and within seq 1 B (Beta) comes before C (Gamma).
        String[][] rates = {{"2", "A", "Alpha", "0.1"}, {"1", "C", "Gamma", "0.2"}, {"1", "B", "Beta", "0.05"}};
        for (String[] r : rates) {
            db.execSQL("INSERT INTO taxRates (seq, code, description, rate) VALUES (?, ?, ?, ?)", r);
        }
        EditTaxRates activity = Robolectric.setupActivity(EditTaxRates.class);
        ListView list = activity.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("B", ((TextView) row.findViewById(R.id.code)).getText().toString());
        // Rates are shown through AppUtils.formatPercent, so the expected text is built the same
        // way; cursor column 1 holds the code.
        assertEquals(AppUtils.formatPercent(0.05), ((TextView) row.findViewById(R.id.rate)).getText().toString());
        assertEquals("C", ((Cursor) list.getItemAtPosition(1)).getString(1));
        assertEquals("A", ((Cursor) list.getItemAtPosition(2)).getString(1));
        click(list, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTaxRate.class.getName(), started.getComponent().getClassName());
        assertEquals(list.getItemIdAtPosition(0), started.getLongExtra("id", -1));
        // Removing B behind the activity's back and returning must requery the list, leaving 2
        // rows.
        db.delete("taxRates", "code='B'", null);
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(2, list.getCount());
    }

    @Test
    public void editTaxRateSavesOnPauseAndDeletes() {
        long id = Long.parseLong(column("SELECT _id FROM taxRates LIMIT 1").get(0));
        Intent intent = new Intent(context, EditTaxRate.class).putExtra("id", id);
        ActivityController<EditTaxRate> controller = Robolectric.buildActivity(EditTaxRate.class, intent).setup();
        EditTaxRate activity = controller.get();
        ((EditText) input(activity, activity.getString(R.string.name))).setText("Renamed");
        ((EditText) input(activity, activity.getString(R.string.rate))).setText(AppUtils.formatPercent(0.125));
        controller.pause();
        TaxRate saved = new TaxRate(db, id);
        assertEquals("Renamed", saved.name);
        assertEquals(0.125, saved.rate, 1e-9);
        // Pausing both saves the rate and finishes the editor.
        assertTrue(activity.isFinishing());

        // A second editor for the same intent checks the delete menu item, which removes the row
        // and finishes.
        activity = Robolectric.buildActivity(EditTaxRate.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.del);
        assertEquals(0, column("SELECT _id FROM taxRates WHERE _id=" + id).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        About activity = Robolectric.setupActivity(About.class);
        // The expected version comes from the package manager and must be non-empty, so the check
        // cannot pass on blank text.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertTrue(version.length() > 0);
        assertEquals(context.getString(R.string.app_name),
                ((TextView) input(activity, activity.getString(R.string.name))).getText().toString());
        assertEquals(version, ((TextView) input(activity, activity.getString(R.string.about_version))).getText().toString());
    }

    @Test
    public void taxCodeAndSpinnerPositionRoundTrip() {
        // The adapter needs at least three entries so that more than one real tax position is
        // checked.
        android.widget.SimpleCursorAdapter adapter = AppUtils.createTaxRateAdapter(db, context);
        assertTrue(adapter.getCount() > 2);
        // Each position from 1 on maps to a code and back to the same position; the label from
        // TaxRate matches cursor column 1 of the adapter row.
        for (int p = 1; p < adapter.getCount(); p++) {
            String code = TaxRate.findTaxCode(db, p);
            assertEquals(p, TaxRate.findTaxRatePosition(db, code));
            assertEquals(((Cursor) adapter.getItem(p)).getString(1), new TaxRate(db, context, code).label);
        }
        // Position 0 is the no-tax entry: it maps to an empty code, and an empty or unknown code
        // maps back to position 0.
        assertEquals("", TaxRate.findTaxCode(db, 0));
        assertEquals(0, TaxRate.findTaxRatePosition(db, ""));
        assertEquals(0, TaxRate.findTaxRatePosition(db, "no such code"));
    }
}
