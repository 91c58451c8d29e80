/*
 * Supplies the product list and gallery adapters for order entry, choosing which products to show
 * from a filter mode, category and search text. queryProducts builds a query for the current mode
 * with columns aliased to fixed names and positions that both view binders read by index.
 * setupLineAdapter resolves the price column, stores the order context in static fields and
 * restores the filter state before opening the cursor. The quantities map is read while rows bind,
 * so it must be set before either adapter is used. Tapping a list row's quantity or arrow adds the
 * product to the order, and tapping a gallery cell opens Line for that product.
 */
package com.ixverex.sales;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import common.ImageCache;
import common.LineAdapter;

import java.io.File;
import java.util.HashMap;

/** Provides a list of products to choose from. */
public class ProductListFragment extends CursorListFragment
{
	private Lines lines;
	/** Currently selected category, if any. */
	private static String category;
	/**
	 * A column expression taken from the price_fields array and placed straight into the query's
	 * price column.
	 */
	public static String priceField;
	public static String customerId;
	public static int orderId;
	public static double defaultPrice;
	/**
	 * Keyed by productId; a key being present marks the product as already on the order.
	 */
	public static HashMap<String, Double> quantities;
	public static String customerName;
	/**
	 * Must be non-null before queryProducts runs; saved and restored as an ordinal.
	 */
	static ProductCategory.CategoryType filterMode;
	private LineGallery gallery;

	/**
	 * Returns a cursor for the product list.
	 * @return A product list cursor, or null if no products should be displayed.
	 */
	@Override
	protected Cursor queryProducts()
	{
		// The same column is both the LIKE target and the sort key, so the search matches
		// whichever column the list is sorted by.
		String field = sortById ? "products.productId" : "products.name";
		String table;
		String selection;
		String price;
		String[] selectionArgs = null;
		switch (filterMode)
		{
		/** Normal price list for an order, limited to the selected category. */
		case NORMAL_CATEGORY:
			price = priceField;
			table = "products";
			// A null searchText means no search; otherwise it is bound as the LIKE pattern exactly
			// as given.
			if (searchText == null)
			{
				selection = "category=? AND discontinued=0";
				selectionArgs = new String[] {category};
			}
			else
			{
				selection = field + " LIKE ? AND category=? AND discontinued=0";
				selectionArgs = new String[] {searchText, category};
			}
			break;
		/** Special prices available for a customer. */
		case SPECIAL_PRICES:
			table = "specialPrices INNER JOIN products ON specialPrices.productId = products.productId";
			price = "specialPrices.price";
			if (searchText == null)
			{
				selection = "customerId=?";
				selectionArgs = new String[] {customerId};
			}
			else
			{
				selection = field + " LIKE ? AND customerId=?";
				selectionArgs = new String[] {searchText, customerId};
			}
			break;
		/** Products on the current order. */
		case ORDER_LINES:
			// This mode ignores searchText and lists every line of the current order.
			table = "orderDetails INNER JOIN products ON orderDetails.productId = products.productId";
			price = "orderDetails.unitPrice";
			selection = "orderId=?";
			selectionArgs = new String[] {Integer.toString(orderId)};
			break;
		/** Normal price list for an order, across all categories. */
		case ALL_CATEGORIES:
			price = priceField;
			table = "products";
			if (searchText == null)
				selection = "discontinued=0";
			else
			{
				selection = field + " LIKE ? AND discontinued=0";
				selectionArgs = new String[]{searchText};
			}
			break;
		/** Any other mode shows no products. */
		default:
			return null;
		}
		// Every mode yields the same positions: 0 _id, 1 name, 2 productId, 3 price, 4 thumbnail,
		// 5 quantity, 6 arrow; the last two are constant 0 placeholders that give the binder
		// columns for those views.
		String[] fields = {"products._id AS _id", "products.name AS name",
				"products.productId AS productId", price + " AS price", "products.thumbnail AS thumbnail",
				"0 AS quantity", "0 AS arrow"};
		return database.query(table, fields, selection, selectionArgs, null, null, field, "10000");
	}

	@Override
	protected void saveState(Bundle savedInstanceState)
	{
		super.saveState(savedInstanceState);
		savedInstanceState.putString("category", category);
		// Stored as an ordinal under "tag", and setupLineAdapter reads it back with values()[...],
		// so reordering CategoryType constants would change what is restored.
		savedInstanceState.putInt("tag", filterMode.ordinal());
	}

	public LineAdapter setupLineAdapter(SQLiteDatabase database, Lines lines, Bundle savedInstanceState,
			int priceField, String customerId, int orderId, String customerName, double defaultPrice)
	{
		super.restoreState(savedInstanceState);
		if (savedInstanceState == null)
		{
			category = null;
			filterMode = ProductCategory.CategoryType.ALL_CATEGORIES;
		}
		else
		{
			category = savedInstanceState.getString("category");
			filterMode = ProductCategory.CategoryType.values()[savedInstanceState.getInt("tag")];
		}
		this.lines = lines;
		// The priceField argument is an index into price_fields; the resolved string is a column
		// expression that queryProducts uses.
		ProductListFragment.priceField = lines.getResources().getStringArray(R.array.price_fields)[priceField];
		ProductListFragment.customerId = customerId;
		ProductListFragment.orderId = orderId;
		ProductListFragment.customerName = customerName;
		ProductListFragment.defaultPrice = defaultPrice;

		initDatabase(database);
		String[] fields = {"name", "productId", "price", "thumbnail", "quantity", "arrow"};
		int[] to = {R.id.name, R.id.productId, R.id.price, R.id.icon, R.id.quantity, R.id.plus};
		adapter = new LineAdapter(lines, R.layout.line_row, cursor, fields, to, 1, 2);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			// Cached from columns 2 and 3 of the current row so columns 5 and 6 of that same row
			// can bind click handlers; this depends on the fields array binding columns in
			// ascending order.
			private String productId;
			private double price;

			@Override
			public boolean setViewValue(View v, Cursor cursor, int column)
			{
				boolean bind = true;
				switch (column)
				{
					case 2:
						productId = cursor.getString(2);
						((TextView) v).setText(productId);
						break;
					case 3:
						price = cursor.getDouble(3);
						((TextView) v).setText(AppUtils.formatCurrency(price));
						break;
					case 4:
						ImageView imageView = (ImageView) v;
						if (cursor.isNull(4))
						{
							// A null thumbnail removes the icon from the layout entirely rather
							// than leaving an empty space.
							imageView.setVisibility(View.GONE);
						}
						else
						{
							byte[] buffer = cursor.getBlob(4);
							Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageBitmap(bitmap);
						}
						break;
					case 5:
						Double quantityDouble = quantities.get(productId);
						// The quantity is shown only for products present in quantities; other
						// rows get empty text.
						String quantityText = quantityDouble == null ? "" : AppUtils.formatNumber(quantityDouble);
						TextView textView = (TextView) v;
						textView.setText(quantityText);
						bindLineClick(textView, productId, price);
						break;
					case 6:
						ImageView arrowView = (ImageView) v;
						bindLineClick(arrowView, productId, price);
						break;
					default:
						// Returning false for the remaining columns lets the adapter bind them
						// itself, here the name.
						bind = false;
				}
				return bind;
			}
		});
		return adapter;
	}

	public SimpleCursorAdapter setupGalleryAdapter(SQLiteDatabase database,
			LineGallery lineGallery)
	{
		initDatabase(database);
		gallery = lineGallery;
		String[] fields = {"productId"};
		int[] to = {R.id.layout};
		adapter = new LineAdapter(lineGallery, R.layout.gallery_cell, cursor, fields, to, 1, 2);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View v, Cursor cursor, int column)
			{
				boolean bind = false;
				// The gallery binds only the productId column, which is mapped to the whole cell
				// layout.
				if (column == 2)
				{
					String productId = cursor.getString(2);
					ImageView imageView = (ImageView) v.findViewById(R.id.image);
					TextView textView = (TextView) v.findViewById(R.id.text);
					View show = imageView;
					View hide = textView;
					int background;
					// The red background marks products already on the order.
					if (quantities.containsKey(productId))
						background = R.drawable.background_image_red;
					else
						background = R.drawable.background_image;
					File file = ImageCache.imageFile(productId);
					// With a cached image the image view is shown; otherwise the name is shown and
					// the roles of the two views swap.
					if (file.exists())
					{
						ImageCache.loadImage(imageView, file);
						show.setBackgroundResource(background);
					}
					else
					{
						// No cached image: show the product name instead
						textView.setText(cursor.getString(1));
						hide.setBackgroundResource(background);
						hide = imageView;
						show = textView;
					}
					show.setVisibility(View.VISIBLE);
					// Column 0 is the _id alias; the id and the row position go to Line when the
					// cell is tapped.
					bindOpenLine(show, cursor.getLong(0), cursor.getPosition());
					hide.setVisibility(View.GONE);
					bind = true;
				}
				return bind;
			}
		});
		return adapter;
	}

	public static void setSelectedCategory(String categoryName)
	{
		category = categoryName;
	}

	private void bindLineClick(View v, final String productId, final double price)
	{
		// productId and price are captured at bind time, so the click adds the product in this row
		// even after the binder's fields move on to later rows.
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				lines.addProduct(productId, price, false);
				refresh();
			}
		});
	}

	public static void setFilterMode(int ordinal)
	{
		// ordinal must be a valid CategoryType ordinal, otherwise values()[ordinal] throws
		// ArrayIndexOutOfBoundsException.
		filterMode = ProductCategory.CategoryType.values()[ordinal];
	}

	private void bindOpenLine(View v, final long id, final int position)
	{
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Starts Line from the gallery activity with request code 0, passing the product
				// row id and its list position.
				Intent intent = new Intent(gallery, Line.class);
				intent.putExtra("id", id);
				intent.putExtra("position", position);
				gallery.startActivityForResult(intent, 0);
			}
		});
	}
}
