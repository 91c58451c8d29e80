/*
 * Robolectric tests that drive the product-line screens against the database that SampleData.use
 * opens before each test. The screens covered are Lines with its category list, product list,
 * search, sort and scanner dialog, the LineGallery grid and the single-product Line screen. The
 * static ProductListFragment query and CategoryStore folding are tested directly. Most tests build
 * Lines for order 1002 through lines(), read rows back from the adapters with rows(), and check
 * orderDetails directly with quantity() or OrdersTest.query. query() writes ProductListFragment's
 * static fields itself, and being static they stay set after that test ends.
 */
package com.ixverex.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import common.ImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: Lines, adding lines, the scanner, LineGallery and Line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinesTest {

    /**
     * Application context of the Robolectric environment; it builds the intents and is passed to
     * SampleData.use and ImageCache.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Handle from SampleData.use, reassigned before every test and used to read and change
     * orderDetails behind the screens.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test works on the handle SampleData.use returns at that
        // point.
        db = SampleData.use(context);
    }

    /** Lines for order 1002 (customer C002, price list 1, discount 5%, tax code not specified), as Order opens it. */
    private Lines lines() {
        // taxCode is empty, which is why the scanner test expects the product's own tax code on a
        // new line rather than the order's.
        Intent intent = new Intent(context, Lines.class).putExtra("orderId", 1002).putExtra("priceList", 1)
                .putExtra("taxCode", "").putExtra("discount", 0.05).putExtra("customerId", "C002");
        // setup() runs create, start and resume, so the category and product lists are filled when
        // the activity is returned.
        return Robolectric.buildActivity(Lines.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        // The cast is unchecked, so the id must name a TextView inside the row.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of view id in each row of the list. */
    private static List<String> rows(ViewGroup list, int id) {
        // Category and product lists are ListViews and the gallery is a GridView; any other
        // ViewGroup fails this cast.
        ListAdapter adapter = list instanceof ListView ? ((ListView) list).getAdapter() : ((GridView) list).getAdapter();
        List<String> values = new ArrayList<>();
        // Each row is built afresh with a null convertView, so the values reflect the adapter's
        // data now, not a recycled view.
        for (int i = 0; i < adapter.getCount(); i++) values.add(text(adapter.getView(i, null, list), id));
        return values;
    }

    private static ListView products(Activity lines) {
        // The product list uses the platform's list id rather than an app id.
        return lines.findViewById(android.R.id.list);
    }

    /** The quantity of a product on order 1002, or null without a line. */
    private Double quantity(String productId) {
        // Reads the table directly, bypassing the activities, so it sees only what the screens
        // have actually saved.
        Cursor c = db.rawQuery("SELECT quantity FROM orderDetails WHERE orderId=1002 AND productId=?", new String[] {productId});
        // A missing row gives null, not 0, which lets tests tell a removed line from one at zero.
        Double value = c.moveToFirst() ? c.getDouble(0) : null;
        c.close();
        return value;
    }

    private static void clickCategory(Activity lines, String title) {
        ListView list = lines.findViewById(R.id.categories);
        // Titles are looked up among the rows currently shown, so a subcategory such as Tools can
        // be clicked only after its section, Hardware, is open.
        int position = rows(list, R.id.title).indexOf(title);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void linesShowsCategoriesAndProducts() {
        Lines lines = lines();
        ListView categories = lines.findViewById(R.id.categories);
        assertEquals(List.of("All products", "Order lines", "Special prices", "Garden", "Hardware", "Paint"), rows(categories, R.id.title));
        // Sorted by name, discontinued P008 left out; price list 1 (price1) and the order's quantities.
        ListView products = products(lines);
        assertEquals(List.of("P001", "P002", "P003", "P007", "P006", "P005", "P009", "P004"), rows(products, R.id.productId));
        // Position 4 in name order is P006; its price is price list 1's and its quantity is order
        // 1002's line.
        View row = products.getAdapter().getView(4, null, products);
        assertEquals(AppUtils.formatCurrency(1.35), text(row, R.id.price));
        assertEquals("10", text(row, R.id.quantity));

        clickCategory(lines, "Hardware");
        // Opening a section inserts its subcategories right after it, so Fasteners and Tools
        // appear and the list grows from 6 rows to 8.
        assertEquals(List.of("All products", "Order lines", "Special prices", "Garden", "Hardware", "Fasteners", "Tools", "Paint"), rows(categories, R.id.title));
        clickCategory(lines, "Tools");
        // Choosing the subcategory narrows the products to it.
        assertEquals(List.of("P001", "P002", "P003"), rows(products, R.id.productId));
        clickCategory(lines, "Hardware");
        // A second click on Hardware folds it again, back to the six rows.
        assertEquals(6, categories.getAdapter().getCount());
    }

    @Test
    public void searchByNameOrIdAndSort() {
        Lines lines = lines();
        EditText search = lines.findViewById(R.id.search);
        // The match ignores case: "screw" finds "Screwdriver set" and "Wood screws".
        search.setText("screw");
        assertEquals(List.of("Screwdriver set", "Wood screws 4x40 (200)"), rows(products(lines), R.id.name));
        // While sorted by name the search looks at names, so an id prefix finds nothing; after the
        // sort toggle the same text matches ids.
        search.setText("P00");
        assertEquals(0, products(lines).getAdapter().getCount());
        shadowOf(lines).clickMenuItem(R.id.sort);
        // Id order, with discontinued P008 still left out.
        assertEquals(List.of("P001", "P002", "P003", "P004", "P005", "P006", "P007", "P009"), rows(products(lines), R.id.productId));
        search.setText("");
        // Sort is a toggle, so a second click returns to name order, where Claw hammer comes
        // first.
        shadowOf(lines).clickMenuItem(R.id.sort);
        assertEquals("Claw hammer", rows(products(lines), R.id.name).get(0));
    }

    @Test
    public void addingLinesUpdatesTheOrder() {
        // Opens the order whose row id is 2, the one the queries below check as order 1002.
        Activity order = Robolectric.buildActivity(Order.class, new Intent(context, Order.class).putExtra("id", 2L)).setup().get();
        shadowOf(order).clickMenuItem(R.id.lines);
        // Reuses the intent Order built for Lines, so this test runs with Order's own extras
        // rather than those of lines().
        Intent intent = shadowOf(order).getNextStartedActivityForResult().intent;
        Lines lines = Robolectric.buildActivity(Lines.class, intent).setup().get();

        // A tap on the quantity of P009 (not on the order) adds a line; the plus of P006 adds one more.
        ListView products = products(lines);
        // In name order position 6 is P009 and position 4 is P006.
        products.getAdapter().getView(6, null, products).findViewById(R.id.quantity).performClick();
        products.getAdapter().getView(4, null, products).findViewById(R.id.plus).performClick();
        assertEquals("1", text(products.getAdapter().getView(6, null, products), R.id.quantity));
        assertEquals("11", text(products.getAdapter().getView(4, null, products), R.id.quantity));
        // Reads the new line's stored fields: quantity 1 from the single tap and discount 0.05
        // from the order.
        Cursor c = db.rawQuery("SELECT unitPrice, quantity, discount, taxCode, taxRate, source FROM orderDetails WHERE orderId=1002 AND productId='P009'", null);
        assertTrue(c.moveToFirst());
        // The order's tax code and rate (S) and the list as the source.
        assertEquals("17.1 1 0.05 S 0.2 0", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5));
        c.close();
        // P006 had 10 on the order, and one press of plus makes 11.
        assertEquals(Double.valueOf(11), quantity("P006"));

        // Back on Order: 4 lines, net 40.185 + 16.245 + 1.2825, tax 5.472 + 3.249.
        lines.finish();
        // Hands Lines' result code back as the reply to Order's request, which is what makes Order
        // show the new totals below.
        shadowOf(order).receiveResult(intent, shadowOf(lines).getResultCode(), null);
        List<String> texts = new ArrayList<>();
        collect(order.findViewById(R.id.layout), texts);
        // Labels and values are collected in layout order, so each value is the text just after
        // its label.
        assertEquals("4", texts.get(texts.indexOf("Lines") + 1));
        assertEquals(AppUtils.formatCurrency(57.71), texts.get(texts.indexOf("Net") + 1));
        // Net 57.7125 plus tax 8.721 gives 66.4335, shown as 66.43.
        assertEquals(AppUtils.formatCurrency(66.43), texts.get(texts.indexOf("Total") + 1));
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first walk; EditTexts and buttons are TextViews, so their text is collected too.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void scannerAddsAndSetsQuantities() {
        Lines lines = lines();
        // Shows only the order's lines, so the list is the one checked after the dialog closes.
        clickCategory(lines, "Order lines");
        shadowOf(lines).clickMenuItem(R.id.scan);
        // Runs posted main-thread work so the scan dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText data = dialog.findViewById(R.id.data);
        EditText typed = dialog.findViewById(R.id.quantity);
        // The same dialog and OK button serve every scan below; the dialog stays open between
        // them.
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // P009's barcode adds a line; P006 by product id gets one more, then the typed 5.
        data.setText("5012345000097\n");
        // The trailing newline ends a scan, so the code is looked up and the line added at once,
        // without OK.
        assertEquals("White emulsion 5L", text(dialog.getWindow().getDecorView(), R.id.name));
        assertEquals(Double.valueOf(1), quantity("P009"));
        // With no order tax code the product's (R), and the scanner as the source.
        assertEquals("R 0.05 2", OrdersTest.query(db, "SELECT taxCode, taxRate, source FROM orderDetails WHERE orderId=1002 AND productId='P009'"));
        data.setText("P006\n");
        // An existing line gets one more, and the new quantity, 11, is put in the typed field.
        assertEquals("11", typed.getText().toString());
        typed.setText("5");
        ok.performClick();
        // OK replaces the quantity with the typed value instead of adding to it.
        assertEquals(Double.valueOf(5), quantity("P006"));
        // After OK the quantity field is cleared for the next scan.
        assertEquals("", typed.getText().toString());

        // An unknown code blanks the fields, and OK then leaves P001 alone; 0 removes the line.
        data.setText("P001\n");
        // Remembers P001's quantity after its scan, so the OK after the unknown code can be shown
        // not to touch it.
        Double p001 = quantity("P001");
        data.setText("nothing\n");
        assertEquals("", text(dialog.getWindow().getDecorView(), R.id.name));
        assertEquals("", typed.getText().toString());
        typed.setText("7");
        ok.performClick();
        assertEquals(p001, quantity("P001"));
        data.setText("P009\n");
        typed.setText("0");
        ok.performClick();
        // A typed 0 deletes the line instead of storing a zero quantity.
        assertEquals(null, quantity("P009"));

        // Closing refreshes the order's lines, and P009 is gone.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // P009 is gone and the rest stay in name order; P006 at position 3 shows the typed 5.
        assertEquals(List.of("P001", "P003", "P007", "P006"), rows(products(lines), R.id.productId));
        assertEquals("5", text(products(lines).getAdapter().getView(3, null, products(lines)), R.id.quantity));
    }

    @Test
    public void specialPricesAddSpecialLines() {
        // Takes P007 off the order first, so the tap adds a fresh line rather than raising an
        // existing one.
        db.delete("orderDetails", "orderId=1002 AND productId='P007'", null);
        Lines lines = lines();
        clickCategory(lines, "Special prices");
        products(lines).getAdapter().getView(0, null, products(lines)).findViewById(R.id.quantity).performClick();
        // The special price 5 replaces the list's 5.85, and source 1 marks a special-price line,
        // against 0 for the list and 2 for the scanner.
        assertEquals("5 1", OrdersTest.query(db, "SELECT unitPrice, source FROM orderDetails WHERE orderId=1002 AND productId='P007'"));
    }

    @Test
    public void galleryCellsAndLine() throws Exception {
        Lines lines = lines();
        shadowOf(lines).clickMenuItem(R.id.gallery);
        // The gallery is built from the intent Lines started for a result.
        LineGallery gallery = Robolectric.buildActivity(LineGallery.class, shadowOf(lines).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = gallery.findViewById(R.id.grid);
        // Cells follow the same name order as the product list.
        assertEquals("Claw hammer", rows(grid, R.id.text).get(0));
        // P006 (on the order) is red, P001 plain.
        View tomato = grid.getAdapter().getView(4, null, grid).findViewById(R.id.text);
        // getCreatedFromResId tells which drawable resource the cell background was loaded from.
        assertEquals(R.drawable.background_image_red, shadowOf(tomato.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_image, shadowOf(grid.getAdapter().getView(0, null, grid).findViewById(R.id.text).getBackground()).getCreatedFromResId());

        // An image file, as Dropbox's Expand leaves it, shows in the cell and on Line.
        ImageCache.initialize(context);
        // imageFile gives the path the cache uses for a product id; a small JPEG written there is
        // enough for the cell.
        try (OutputStream out = new FileOutputStream(ImageCache.imageFile("P006"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A newly built cell picks up the file, so the image is looked up when the cell view is
        // made.
        assertNotNull(((ImageView) grid.getAdapter().getView(4, null, grid).findViewById(R.id.image)).getDrawable());

        tomato.performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // A tapped cell passes the product's row id and its grid position to Line.
        assertEquals(6L, intent.getLongExtra("id", 0));
        assertEquals(4, intent.getIntExtra("position", 0));
        Line line = Robolectric.buildActivity(Line.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        collect(line.findViewById(R.id.layout), texts);
        // Line shows P006's id, name, list price and the order's quantity.
        assertTrue(texts.containsAll(List.of("P006", "Tomato seeds", AppUtils.formatCurrency(1.35), "10")));
    }

    @Test
    public void lineSavesOnPauseAndSwipes() {
        // Lines for order 1002 and a LineGallery are built first; Line is then opened with a
        // hand-made intent rather than a gallery tap.
        lines();
        Robolectric.buildActivity(LineGallery.class).setup();
        // P001 (position 0, not on the order): a quantity adds the line, an empty one removes it.
        Intent intent = new Intent(context, Line.class).putExtra("id", 1L).putExtra("position", 0);
        ActivityController<Line> controller = Robolectric.buildActivity(Line.class, intent).setup();
        // Line's quantity is the first EditText found depth-first in its layout.
        EditText quantity = editText(controller.get().findViewById(R.id.layout));
        quantity.setText("2");
        // Pausing saves: the typed 2 reaches orderDetails without any button.
        controller.pause();
        assertEquals(Double.valueOf(2), quantity("P001"));
        controller.resume();
        quantity.setText("");
        controller.pause();
        // An empty quantity deletes the line and also drops P001 from ProductListFragment's static
        // quantity map.
        assertEquals(null, quantity("P001"));
        assertFalse(ProductListFragment.quantities.containsKey("P001"));

        // A finger moving left opens the next product (P002) in place of this one.
        controller.resume();
        View scrollView = controller.get().findViewById(R.id.scrollView);
        // Down at x 300 and up at x 50 with no move between makes a 250-pixel drag to the left.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 100, 0));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(2L, next.getLongExtra("id", 0));
        assertEquals(1, next.getIntExtra("position", 0));
        // Line finishes itself so the next product replaces it rather than stacking on it.
        assertTrue(controller.get().isFinishing());
    }

    /** "productId price" rows of queryProducts for order 1002, customer C002, price list 1. */
    private List<String> query(ProductCategory.CategoryType mode, String category, String search, boolean byId) {
        // Static fields set as Lines would set them for order 1002; they stay set after this
        // helper returns.
        ProductListFragment.priceField = "price1";
        ProductListFragment.customerId = "C002";
        ProductListFragment.orderId = 1002;
        // The filter mode is passed as the enum's ordinal.
        ProductListFragment.setFilterMode(mode.ordinal());
        ProductListFragment.setSelectedCategory(category);
        ProductListFragment fragment = new ProductListFragment();
        fragment.database = db;
        fragment.searchText = search;
        fragment.sortById = byId;
        // Column 2 of the cursor is read as the product id and column 3 as the price.
        Cursor c = fragment.queryProducts();
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(2) + " " + c.getDouble(3));
        c.close();
        return rows;
    }

    @Test
    public void queryProductsFilterModes() {
        // The order's lines at their line prices; a search does not narrow them.
        assertEquals(List.of("P003 5.4", "P007 5.85", "P006 1.35"), query(ProductCategory.CategoryType.ORDER_LINES, null, "%x%", false));
        // The customer's special prices, searched by name.
        assertEquals(List.of("P007 5.0", "P006 1.0"), query(ProductCategory.CategoryType.SPECIAL_PRICES, null, null, false));
        // Search text is a SQL LIKE pattern, and callers supply the % wildcards themselves.
        assertEquals(List.of("P006 1.0"), query(ProductCategory.CategoryType.SPECIAL_PRICES, null, "%seed%", false));
        // A category at the list's price without discontinued P008; by id, searched by id.
        assertEquals(List.of("P006 1.35", "P007 5.85"), query(ProductCategory.CategoryType.NORMAL_CATEGORY, "Garden", null, true));
        // With sortById, "%7" matches ids ending in 7.
        assertEquals(List.of("P007 5.85"), query(ProductCategory.CategoryType.NORMAL_CATEGORY, "Garden", "%7", true));
    }

    private static List<String> visibleTitles() {
        List<String> titles = new ArrayList<>();
        // Visible positions map to indexes in the full category array, so folded rows are skipped.
        for (int i = 0; i < CategoryStore.getVisibleCount(); i++) titles.add(CategoryStore.getCategory(CategoryStore.getVisibleIndex(i)).title);
        return titles;
    }

    @Test
    public void subcategoriesShowWhenEveryEnclosingSectionIsOpen() {
        // A trailing '>' marks a section, and the title is the part after the last inner '>':
        // "A>B>" gives B at depth 1, not visible at first.
        ProductCategory section = new ProductCategory("A>B>");
        assertEquals("B 1 true false", section.title + " " + section.depth + " " + section.section + " " + section.visible);
        // A>, A>B> and A>B>C form a three-level chain; D is a plain top-level category.
        CategoryStore.saveCategoryNames(db, new String[] {"A>", "A>B>", "A>B>C", "", "D"});
        CategoryStore.populate(context, false);
        assertEquals(List.of("All products", "A", "D"), visibleTitles());
        // Index 1 is A, after "All products" at 0; these indexes count every category, shown or
        // not.
        CategoryStore.toggleSelected(1);
        assertEquals(List.of("All products", "A", "B", "D"), visibleTitles());
        CategoryStore.toggleSelected(2);
        assertEquals(List.of("All products", "A", "B", "C", "D"), visibleTitles());
        // B, now open, uses the selected-section icon.
        assertEquals(R.drawable.alpha_section_selected, CategoryStore.getCategory(2).getIcon());
        // Folding A hides C too, though B stays open.
        CategoryStore.toggleSelected(1);
        assertEquals(List.of("All products", "A", "D"), visibleTitles());
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText, or null when there is none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
