/*
 * Shows one order, found by its row id, as grouped sections for header, delivery, address, totals
 * and notes, and offers editing, sending, copying, invoice viewing and deletion from the options
 * menu. loadDetails reads the row and caches the order number, customer, price list, tax code and
 * discount in fields. The line editor, copy, delete and total queries then rely on those fields,
 * so loadDetails must run before any of them. Child screens return through onActivityResult, which
 * reloads the details. The menu variant is picked from the row's dirty flag, where 0 means sent.
 */
package com.ixverex.sales;

import common.BaseActivity;
import common.DetailBuilder;
import common.TaxRate;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.Date;

public class Order extends BaseActivity {

	private SQLiteDatabase database;
	private Context context;
	private Activity activity;
	
	private DetailBuilder detailBuilder;
	private LinearLayout container;
	
	/**
	 * Place of this order in the list adapter, passed on for swipe navigation between orders.
	 */
	private int position;
	
    /**
     * Primary key (_id) of the displayed orders row; distinct from orderNumber, which is the
     * orderId column that links the order's lines.
     */
    private long rowId;

    private int orderNumber;
    private String customerId;
    private int priceListIndex;
    private String taxCode;
    private double discount;
    
	/**
	 * Filled asynchronously by onReviewInfoReceived and reset to null at each send.
	 */
	private ReviewInfo reviewInfo;

	/**
	 * Creates a new order with the next order number and today's date, copies every other header
	 * column and all lines of the current order, then switches the screen to the copy. The counter
	 * stored under "orderId" is raised and saved first: with a stored 41 the copy gets 42 and 42
	 * is saved.
	 */
	private void copyOrder(MenuItem item) {
		
		ContentValues values = new ContentValues();
		int newOrderId = SettingsStore.getInt(database, "orderId") + 1;
		SettingsStore.putInt(database, "orderId", newOrderId);
		values.put("orderId", newOrderId);
		values.put("orderDate", DateFormat.format("yyyy-MM-dd", new Date()).toString());
		
		String id = Long.toString(rowId);
		// Limit "1" reads only the current row; the column positions read below follow this
		// projection.
		Cursor orderCursor = database.query("orders", new String[] {"customerId", "requiredDate", "priceList", "taxCode", "discount", "shipper", "freight", "shipName", "shipAddress", "shipCity", "shipRegion", "shipPostalCode", "shipCountry", "notes", "custom"}, "_id=?", new String[] {id}, null, null, null, "1");
		orderCursor.moveToFirst();
		values.put("customerId", orderCursor.getString(0));
		values.put("requiredDate", orderCursor.getString(1));
		values.put("priceList", orderCursor.getInt(2));
		values.put("taxCode", orderCursor.getString(3));
		values.put("discount", orderCursor.getDouble(4));
		values.put("shipper", orderCursor.getString(5));
		values.put("freight", orderCursor.getDouble(6));
		values.put("shipName", orderCursor.getString(7));
		values.put("shipAddress", orderCursor.getString(8));
		values.put("shipCity", orderCursor.getString(9));
		values.put("shipRegion", orderCursor.getString(10));
		values.put("shipPostalCode", orderCursor.getString(11));
		values.put("shipCountry", orderCursor.getString(12));
		values.put("notes", orderCursor.getString(13));
		values.put("custom", orderCursor.getString(14));
		orderCursor.close();

		long newRowId = database.insert("orders", null, values);
		if (newRowId == -1) {
			AppUtils.showAlert(this, R.string.order_not_copied);
			return;
		}
		
		// Lines are found by the current order number and re-keyed to the new number inside the
		// loop.
		Cursor c = database.query("orderDetails", new String[] {"productId", "unitPrice", "quantity", "discount", "taxCode", "taxRate", "custom", "source"}, "orderId=?", new String[] {Integer.toString(orderNumber)}, null, null, null);
		boolean status = c.moveToFirst();
		
		while (status) {

			values = new ContentValues();
			values.put("orderId", newOrderId);
			values.put("productId", c.getString(0));
			values.put("unitPrice", c.getDouble(1));
			values.put("quantity", c.getDouble(2));
			values.put("discount", c.getDouble(3));
			values.put("taxCode", c.getString(4));
			values.put("taxRate", c.getDouble(5));
			values.put("custom", c.getString(6));
			values.put("source", c.getInt(7));
			database.insert("orderDetails", null, values);
			
			status = c.moveToNext();
			
		}

		c.close();
        
		// Pointing rowId at the new row makes the reload show the copy, and refreshing the menu
		// picks the variant that matches the copy's dirty flag.
		rowId = newRowId;
		loadDetails();
		invalidateOptionsMenu();
		AppUtils.showShortToast(this, R.string.order_copied);
		
	}

	/**
	 * COUNT(*) yields one row even when there are no lines, so an empty order gives 0.
	 */
	private int countLines(int orderId) {
		
		Cursor c = database.rawQuery("SELECT COUNT(*) FROM orderDetails WHERE orderId=?", new String[] {Integer.toString(orderId)});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
		
	}
	
	/**
	 * Request code 0; onActivityResult reloads the details whatever the result.
	 */
	private void editHeader(MenuItem item) {
		
		Intent intent = new Intent(this, Header.class);
		intent.putExtra("id", rowId);
		startActivityForResult(intent, 0);
		
	}
	
	/**
	 * On success keeps the review info for sendOrder; otherwise logs the failure message under the
	 * given tag.
	 */
	private void onReviewInfoReceived(String title, Task<ReviewInfo> task) {

		if (task.isSuccessful()) {
			reviewInfo = task.getResult();
			return;
		}

		Log.e(title, task.getException().getMessage());
		
	}
	
	private void onReviewFlowFinished(String title, Task<Void> task) {
		
		Log.i(title, context.getString(R.string.request_finished));
		   
	}
	
	/**
	 * Sums quantity × unit price × (1 − line discount); 3 × 10.00 at discount 0.1 gives 27.00.
	 * SQLite TOTAL returns 0.0 for an order with no lines, where SUM would give null.
	 */
	private double netTotal(int id) {
		
		Cursor c = database.rawQuery("SELECT TOTAL(quantity * unitPrice * (1 - discount)) FROM orderDetails WHERE orderId=?", new String[] {Integer.toString(id)});
		c.moveToFirst();
		double total = c.getDouble(0);
		c.close();
		return total;
		
	}

	/**
	 * Hands the cached header values to the line editor, so loadDetails must have run first; the
	 * details reload when it returns.
	 */
	private void openLines(MenuItem item) {
		
		Intent intent = new Intent(this, Lines.class);
		intent.putExtra("orderId", orderNumber);
		intent.putExtra("priceList", priceListIndex);
		intent.putExtra("taxCode", taxCode);
		intent.putExtra("discount", discount);
		intent.putExtra("customerId", customerId);
		startActivityForResult(intent, 0);

	}

	/**
	 * Starts a review-info request, shows the send dialog for this order, and launches the in-app
	 * review only if reviewInfo has already been set by the time the dialog call returns.
	 */
	private void sendOrder(MenuItem item) {
		
		final ReviewManager reviewManager = ReviewManagerFactory.create(activity);

		Task<ReviewInfo> task = reviewManager.requestReviewFlow();
		reviewInfo = null;
		final String title = context.getString(R.string.send_order);

		task.addOnCompleteListener(completed -> onReviewInfoReceived(title, completed));
		
		SendOrderHelper.showSendDialog(database, activity, rowId, orderNumber, customerId);
		
		if (reviewInfo != null) {
			Task<Void> flowTask = reviewManager.launchReviewFlow(activity, reviewInfo);
			flowTask.addOnCompleteListener(completed -> onReviewFlowFinished(title, completed));
		}
		
	}

	/**
	 * dirty 0 marks a sent order, the same test loadDetails uses for the status row.
	 */
	private boolean isSent() {
		
		Cursor c = database.query("orders", new String[] {"dirty"}, "_id=?", new String[] {Long.toString(rowId)}, null, null, null, "1");
		c.moveToFirst();
		int dirty = c.getInt(0);
		c.close();
		return dirty == 0;
		
	}
	
	/**
	 * Multiplies the same discounted line amount by the line's taxRate, so a 27.00 line at rate
	 * 0.2 adds 5.40.
	 */
	private double taxTotal(int id) {
		
		Cursor c = database.rawQuery("SELECT TOTAL(quantity * unitPrice * (1 - discount) * taxRate) FROM orderDetails WHERE orderId=?", new String[] {Integer.toString(id)});
		c.moveToFirst();
		double total = c.getDouble(0);
		c.close();
		return total;
		
	}
	
	/**
	 * Renders the order as HTML, writes it to a temporary file and opens that file's URI in the
	 * in-app browser.
	 */
	private void viewInvoice(MenuItem item) {
		
		String invoice = OrderHtmlBuilder.buildOrderHtml(this, rowId);
		File file = AppUtils.createTempHtmlFile(invoice, "invoice");
		Uri uri = Uri.fromFile(file);
		Browser.open(this, uri.toString(), R.string.view);
		
	}
	
	/**
	 * Returns at once. Deletion happens only on confirmation, which removes the header and its
	 * lines by order number and closes the screen.
	 */
	public boolean deleteOrder(MenuItem item) {
		
		AlertDialog.Builder builder = AppUtils.createDeleteDialog(this, R.string.delete_order, String.format(getString(R.string.order_number), orderNumber), R.string.delete_order_message);
		
		builder.setPositiveButton(R.string.delete_now, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				
				String id = Integer.toString(orderNumber);
				database.delete("orders", "orderId=?", new String[] {id});
				database.delete("orderDetails", "orderId=?", new String[] {id});
				finish();
				
			}
		
		});

		builder.show();
		return true;
		
	}
	
	public void loadDetails() {
		
		// Cleared first so that each reload replaces the rows built earlier instead of appending
		// to them.
		container.removeAllViews();
		
		Cursor c = database.query("orders", new String[] {"orderId", "customerId", "type", "priceList", "taxCode", "discount", "dirty", "orderDate", "requiredDate", "shipper", "freight", "shipName", "shipAddress", "shipCity", "shipRegion", "shipPostalCode", "shipCountry", "notes", "custom"}, "_id=?", new String[] {Long.toString(rowId)}, null, null, null, "1");
		c.moveToFirst();
		
		detailBuilder.addSection(R.string.general);
		orderNumber = c.getInt(0);
		detailBuilder.addRow(R.string.order_id, Integer.toString(orderNumber));
		customerId = c.getString(1);
		detailBuilder.addRow(R.string.customer_id, customerId);
		int type = c.getInt(2);
		// Stored type and price list values are indexes into resource string arrays.
		detailBuilder.addRow(R.string.type, getResources().getStringArray(R.array.order_types)[type]);
		priceListIndex = c.getInt(3);
		detailBuilder.addRow(R.string.price_list, getResources().getStringArray(R.array.price_lists)[priceListIndex]);
		taxCode = c.getString(4);
		TaxRate taxRate = new TaxRate(database, this, taxCode);
		detailBuilder.addRow(R.string.tax_rate, taxRate.label);
		discount = c.getDouble(5);
		detailBuilder.addRow(R.string.discount, AppUtils.formatPercent(discount));
		detailBuilder.addRow(R.string.status, getString(c.getInt(6) == 0 ? R.string.sent : R.string.fresh));

		detailBuilder.addSection(R.string.delivery_details);
		detailBuilder.addRow(R.string.order_date, AppUtils.toDisplayDate(c.getString(7)));
		String requiredDate = c.getString(8);
		// An empty required date shows as not specified instead of being date-formatted.
		if (requiredDate.length() == 0) requiredDate = getString(R.string.not_specified); else requiredDate = AppUtils.toDisplayDate(requiredDate);
		detailBuilder.addRow(R.string.required_date, requiredDate);
		detailBuilder.addRow(R.string.shipper, c.getString(9));
		double freight = c.getDouble(10);
		detailBuilder.addRow(R.string.freight, AppUtils.formatCurrency(freight));
		
		detailBuilder.addSection(R.string.shipping_address);
		detailBuilder.addRow(R.string.name, c.getString(11));
		detailBuilder.addRow(R.string.address, c.getString(12));
		detailBuilder.addRow(R.string.city, c.getString(13));
		detailBuilder.addRow(R.string.region, c.getString(14));
		detailBuilder.addRow(R.string.postalCode, c.getString(15));
		detailBuilder.addRow(R.string.country, c.getString(16));

		detailBuilder.addSection(R.string.order_totals);
		double net = netTotal(orderNumber);
		double tax = taxTotal(orderNumber);
		detailBuilder.addTotal(R.string.lines, AppUtils.formatNumber(countLines(orderNumber)));
		detailBuilder.addTotal(R.string.net, AppUtils.formatCurrency(net));
		detailBuilder.addTotal(R.string.tax, AppUtils.formatCurrency(tax));
		detailBuilder.addTotal(R.string.freight, AppUtils.formatCurrency(freight));
		// The grand total is net + tax + freight; with 27.00, 5.40 and 4.00 it is 36.40.
		detailBuilder.addTotal(R.string.total, AppUtils.formatCurrency(net + tax + freight));
		detailBuilder.addSection(R.string.notes);
		// Literal backslash-n sequences stored in the notes become real line breaks.
		detailBuilder.addText(c.getString(17).replace("\\n", "\n"));
		detailBuilder.addCustomFields(c.getString(18), database, 0);
		// complete is called only after every section and row has been added.
		detailBuilder.complete();
		
		c.close();
		
	}

	public boolean showHelp(MenuItem item) {
		
		AppUtils.showHelp(this, "order");
		return true;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any return from the header or line editor reloads, so edits show immediately.
		loadDetails();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grouped_layout);

        database = DatabaseHelper.getDatabase(this);
		activity = this;
		context = this;
		
		// On first launch the row and list position come from the intent. After recreation they
		// come from the saved state, which after a copy holds the copy's row id.
		if (savedInstanceState == null) {
		    rowId = getIntent().getLongExtra("id", -1);
			position = getIntent().getIntExtra("position", -1);
		} else {
			rowId = savedInstanceState.getLong("id", -1);
			position = savedInstanceState.getInt("position", -1);
		}
		
		container = findViewById(R.id.layout);
		detailBuilder = new DetailBuilder(this, container);
		loadDetails();
		
		// Uses the list adapter that Orders keeps in a static field.
		AppUtils.setupSwipeNavigation(database, this, position, Orders.orderAdapter);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Sent orders get the restricted menu resource.
		int resource = isSent() ? R.menu.order_restricted : R.menu.order;
		getMenuInflater().inflate(resource, menu);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handler is called with a null item; none of them reads it.
		switch (item.getItemId()) {
			case R.id.edit:
				editHeader(null);
				return true;
			case R.id.lines:
				openLines(null);
				return true;
			case R.id.send:
				sendOrder(null);
				return true;
			case R.id.copy:
				copyOrder(null);
				return true;
			case R.id.view:
				viewInvoice(null);
				return true;
			case R.id.del:
				deleteOrder(null);
				return true;
			case R.id.help:
				showHelp(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putLong("id", rowId);
		outState.putInt("position", position);
		super.onSaveInstanceState(outState);
		
	}

}
