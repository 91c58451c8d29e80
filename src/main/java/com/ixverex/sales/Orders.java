/*
 * Lists orders joined to their customers' names under three tabs that show all, unsent or sent
 * orders, using the orders dirty flag where 0 means sent. Selecting a tab sets the SQL filter and
 * re-queries through refreshList. refreshList also runs after returning from an order, after bulk
 * deletion of sent orders and after loading sample data. A horizontal fling relaunches this
 * activity on the neighbouring tab. The cursor adapter is kept in a static field that the
 * single-order screen uses for swipe navigation, and new orders start by picking a customer whose
 * id comes back through onActivityResult.
 */
package com.ixverex.sales;

import common.ImageCache;
import common.ListActivityBase;
import common.Preferences;
import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

public class Orders extends ListActivityBase implements ActionBar.TabListener {

    private SQLiteDatabase database;
    /**
     * Static so Order can page through the same rows; replaced each time this activity is created.
     */
    public static SimpleCursorAdapter orderAdapter;

    private String filter;
    /**
     * Must match the three filters in onTabSelected and stay within the tab name and tag arrays.
     */
    private final int tabCount = 3;

    /**
     * The left outer join keeps orders whose customer row is absent; their name is null and shows
     * as not found.
     */
    private final String fromClause = "orders LEFT OUTER JOIN customers ON orders.customerId = customers.customerId";
    /**
     * orders._id supplies the _id column that CursorAdapter needs for row ids; each column's
     * position here is the index the view binder switches on.
     */
    private final String[] projection = new String[] {"orders._id", "dirty", "type", "orderId", "orderDate", "freight", "name"};
    /**
     * Unsent orders (dirty nonzero) come first, and within each group the highest order number
     * comes first.
     */
    private final String sortOrder = "dirty DESC, orderId DESC";

    /**
     * Ensures the permission request is made at most once per activity instance.
     */
    private boolean permissionRequested = false;

    /**
     * Request code 1 marks the customer picker, whose result creates the order.
     */
    public boolean addOrder(MenuItem item) {

        Intent intent = new Intent(this, Customers.class);
        intent.putExtra("order", true);
        startActivityForResult(intent, 1);
        return true;

    }

    public boolean deleteSentOrders(MenuItem item) {

        AlertDialog.Builder builder = AppUtils.createDeleteDialog(this, R.string.delete_sent_orders, getString(R.string.sent_orders), R.string.delete_sent_orders_message);

        builder.setPositiveButton(R.string.delete_now, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Lines are deleted first because their subquery finds sent orders through the
                // header rows; deleting the headers first would leave it matching nothing.
                database.delete("orderDetails", "orderId IN (SELECT orderId FROM orders WHERE dirty=0)", null);
                database.delete("orders", "dirty=0", null);
                refreshList();

            }

        });

        builder.show();
        return true;

    }

    private void promptSampleData() {

        // The flag is set before the dialog appears, so the offer is made once whether it is
        // accepted, declined or dismissed.
        boolean askedBefore = Preferences.getBoolean(this, "sampleData");
        if (askedBefore) return;
        Preferences.put(this, "sampleData", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.use_sample_data);
        builder.setMessage(R.string.sample_data_message);

        final Context context = this;

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The open database is closed and its file deleted before the bundled asset is
                // copied over it; a failed copy deletes the partial file.
                String path = database.getPath();
                DatabaseHelper.closeDatabase();
                File file = new File(path);
                file.delete();

                try {
                    InputStream stream = getAssets().open("vanguard.db");
                    if (!AppUtils.copyStreamToFile(stream, file)) file.delete();
                } catch (IOException e) {}
                // Reopened even when the copy failed, which leaves a new, empty database.
                database = DatabaseHelper.getDatabase(context);
                refreshList();

            }

        });

        builder.setNegativeButton(R.string.no, null);
        builder.show();

    }

    private void refreshList() {

        // Restore closes the database, so it is taken again.
        database = DatabaseHelper.getDatabase(this);
        Cursor c = database.query(fromClause, projection, filter, null, null, null, sortOrder);
        // changeCursor swaps in the new cursor and closes the old one.
        orderAdapter.changeCursor(c);
        orderAdapter.notifyDataSetChanged();

    }

    /**
     * Opens a server totals page with today's ISO date and the default locale appended. When
     * buildServerUrl returns null nothing is opened, yet the item still counts as handled.
     */
    public boolean showTotals(MenuItem item) {

        String url = AppUtils.buildServerUrl(database, this, "totals", true);
        if (url == null) return true;

        Date now = new Date();
        url += "&today=" + AppUtils.isoDateFormat.format(now);
        url += "&locale=" + Locale.getDefault().toString();
        Browser.open(this, url, R.string.history);
        return true;

    }

    private void requestAccountPermission() {

        if (permissionRequested) return;
        permissionRequested = true;

        // Collects only the permissions still denied and trims the array to that count, so with
        // GET_ACCOUNTS denied the request holds just that one.
        String[] permissions = new String[1];
        int index = 0;
        // When the permission is already held, the image cache starts at once.
        if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) permissions[index++] = Manifest.permission.GET_ACCOUNTS;
        if (index == 0) {
            ImageCache.initialize(this);
            return;
        }

        String[] actual = new String[index];
        for (int i = 0; i < index; i++) actual[i] = permissions[i];
        requestPermissions(actual, 0);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                finish();
                return;
            }
        }

        ImageCache.initialize(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Code 0 is a return from an order screen, refreshed to show edits, copies or deletions.
        // Code 1 is the customer picker, where a null intent means no customer came back.
        if (requestCode == 0) {

            refreshList();

        } else if (requestCode == 1) {

            if (intent == null) return;
            String customerId = intent.getStringExtra("customerId");
            Customer.createOrder(this, database, customerId);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.normal_list);
        getActionBar().setTitle(R.string.orders);

        String[] tabNames = getResources().getStringArray(R.array.order_tabs);
        String[] filters = getResources().getStringArray(R.array.order_tags);

        database = DatabaseHelper.getDatabase(this);
        requestAccountPermission();
        promptSampleData();

        // Both dirty and type bind to the icon view. SimpleCursorAdapter binds in this order, so
        // the binder records the sent style from dirty before the type icon, order number, date,
        // total and name are drawn with it.
        String[] from = new String[] {"dirty", "type", "orderId", "orderDate", "freight", "name"};
        int[] to = new int[] {R.id.icon, R.id.icon, R.id.orderId, R.id.orderDate, R.id.total, R.id.name};
        orderAdapter = new SimpleCursorAdapter(this, R.layout.order_row, null, from, to, 0);
        ListView listView = getListView();
        listView.setAdapter(orderAdapter);
        final String notFound = getString(R.string.not_found);

        // Indexed by the stored order type, 0 to 2.
        final int[] typeIcons = new int[] {R.drawable.out, R.drawable.in, R.drawable.cancel};

        orderAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            // Carry values from earlier columns of the same row to later ones: the style set by
            // dirty, and the order number read in column 3 for the total in column 5.
            private float alpha;
            private int typeface;
            private int orderId;

            @Override
            public boolean setViewValue(View v, Cursor c, int index) {

                switch (index) {

                    case 1:

                        // Sent rows draw in normal weight at 75% opacity; unsent rows draw bold
                        // and opaque.
                        boolean sent = c.getInt(index) == 0;
                        typeface = sent ? Typeface.NORMAL : Typeface.BOLD;
                        alpha = sent ? 0.75f : 1.0f;
                        return true;

                    case 2:

                        int type = c.getInt(index);
                        int resource = typeIcons[type];
                        ImageView image = (ImageView) v;
                        image.setImageResource(resource);
                        image.setAlpha(alpha);
                        return true;

                    case 3:

                        String orderIdText = Integer.toString(orderId = c.getInt(index));
                        TextView orderIdView = (TextView) v;
                        orderIdView.setText(orderIdText);
                        orderIdView.setTypeface(null, typeface);
                        return true;

                    case 4:

                        String dateText = AppUtils.toDisplayDate(c.getString(index));
                        TextView dateView = (TextView) v;
                        dateView.setText(dateText);
                        dateView.setTypeface(null, typeface);
                        return true;

                    case 5:

                        double freight = c.getDouble(index);
                        // Adds freight to the tax-inclusive line sum, so lines of 27.00 at tax 0.2
                        // plus 4.00 freight show 36.40. This runs one query for each bound row.
                        double total = totalWithTax(orderId) + freight;
                        String totalText = AppUtils.formatCurrency(total);
                        TextView totalView = (TextView) v;
                        totalView.setText(totalText);
                        totalView.setTypeface(null, typeface);
                        return true;

                    case 6:

                        String nameText = c.isNull(index) ? notFound : c.getString(index);
                        TextView nameView = (TextView) v;
                        nameView.setText(nameText);
                        nameView.setTypeface(null, typeface);
                        return true;

                    default:

                        return false;

                }

            }

        });

        final Activity activity = this;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(activity, Order.class);
                // id is the row's orders._id, which Order loads as its row id; position lets Order
                // swipe through this adapter.
                intent.putExtra("id", id);
                intent.putExtra("position", position);
                startActivityForResult(intent, 0);

            }

        });

        ActionBar bar = getActionBar();

        for (int tab = 0; tab < tabCount; tab++) {

            ActionBar.Tab barTab = bar.newTab();
            barTab.setText(tabNames[tab]);
            barTab.setTag(filters[tab]);
            barTab.setTabListener(this);
            bar.addTab(barTab);

        }

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A swipe relaunch passes the tab in the intent; recreation restores it from the saved
        // state.
        int tabPosition = savedInstanceState == null ? getIntent().getIntExtra("tab", 0) : savedInstanceState.getInt("tab");
        bar.setSelectedNavigationItem(tabPosition);

        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                float distanceX = e2.getX() - e1.getX();

                // A fling counts only with vertical drift of at most 250, horizontal travel of at
                // least 120 and horizontal speed of at least 200.
                if (Math.abs(e2.getY() - e1.getY()) > 250 ||
                    Math.abs(distanceX) < 120 ||
                    Math.abs(velocityX) < 200) {

                    return false;

                }

                int currentTab = getActionBar().getSelectedTab().getPosition();
                int nextTab = currentTab;

                // Flinging right (positive distance) moves to the previous tab and flinging left
                // to the next. At the first or last tab nextTab stays equal and nothing happens.
                // From tab 1, a distance of +300 gives tab 0.
                if (distanceX > 0 && currentTab > 0) nextTab--;
                else if (distanceX < 0 && currentTab < tabCount - 1) nextTab++;

                if (nextTab != currentTab) {

                    Intent intent = new Intent(activity, Orders.class);
                    intent.putExtra("tab", nextTab);
                    activity.startActivity(intent);

                    // Animations are chosen by direction before the current instance finishes,
                    // which leaves only the new one.
                    if (nextTab < currentTab) {
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }

                    activity.finish();

                }

                return true;

            }

            @Override
            public boolean onDown(MotionEvent e) {

                return true;

            }

        };

        final GestureDetector gestureDetector = new GestureDetector(this, listener);

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.orders, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.add:

                addOrder(null);
                return true;

            case R.id.totals:

                showTotals(null);
                return true;

            case R.id.del:

                deleteSentOrders(null);
                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

    private double totalWithTax(int id) {

        // Each discounted line amount is multiplied by (1 + taxRate), so net and tax come in one
        // sum; TOTAL gives 0.0 for an order with no lines.
        Cursor c = database.rawQuery("SELECT TOTAL(quantity * unitPrice * (1 - discount) * (1 + taxRate)) FROM orderDetails WHERE orderId=?", new String[] {Integer.toString(id)});
        c.moveToFirst();
        double total = c.getDouble(0);
        c.close();
        return total;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved so a recreated list opens on the same tab.
        int tabPosition = getActionBar().getSelectedTab().getPosition();
        outState.putInt("tab", tabPosition);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        int position = tab.getPosition();
        // Position 0 has no filter and shows all orders, 1 shows unsent and 2 shows sent; a null
        // selection queries all rows.
        filter = new String[] {null, "dirty<>0", "dirty=0"}[position];
        refreshList();

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

}
