/*
 * Builds one HTML page for an order by reading the order, its customer, its detail lines and,
 * depending on settings, the tax rates and custom fields from SQLite, then appending markup to a
 * static StringBuilder. buildOrderHtml sets the static context and html fields first. Every helper
 * then writes through openTag, closeTag and write into that same buffer, so the helpers only work
 * during a build. The buffer, the context and the row-shading flag are shared static state, so
 * builds must run one at a time.
 */
package com.ixverex.sales;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/** Generates an HTML representation for an order. */
public class OrderHtmlBuilder
{
	public enum SectionStyle {AUTOMATIC, SPECIAL, MANUAL, BANDING}

	/**
	 * Row-shading flag that startAlternateRow flips before each row; it is reset to true at the
	 * line-item header so the first detail row comes out unshaded.
	 */
	private static boolean alternateRow;
	/**
	 * Read by writeResource to resolve header labels; holds the context of the latest build.
	 */
	private static Context context;
	private static StringBuilder html;

	/**
	 * Builds a complete HTML page for the order whose _id is rowId. It reads that order, its
	 * customer, its detail lines and, depending on settings, the tax rates and custom fields.
	 */
	public static String buildOrderHtml(Context context, long rowId)
	{
		// Must be set before the first writeHeaderCell call, because writeResource reads this
		// static field rather than the parameter.
		OrderHtmlBuilder.context = context;
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);
		// A fresh buffer on every call, so nothing from a previous order leaks into this page.
		html = new StringBuilder();
		openTag("html");
		openTag("head");
		openTag("meta http-equiv='Content-Type' content='text/html; charset=utf-8' /");
		openTag("meta name='viewport' content='width=device-width, initial-scale=1.0' /");
		closeTag("head");
		openTag("body style='-webkit-text-size-adjust: none;'");

		writeStyledTag("style", "type='text/css'",
				"body, th, td, center {font-size:10pt; font-family:Arial, Helvetica, sans-serif;}");

		Cursor orders = database.query("orders",
				new String[] {"orderId", "customerId", "type", "orderDate", "requiredDate", "shipper", "freight",
						"shipName", "shipAddress", "shipCity", "shipRegion", "shipPostalCode", "shipCountry", "notes",
						"custom"},
				"_id=?", new String[] {Long.toString(rowId)}, null, null, null, "1");
		// Columns are read by their position in the projection above: 0 orderId, 1 customerId, 2
		// type, 3 and 4 the dates, 5 shipper, 6 freight, 7 to 12 the ship-to fields, 13 notes, 14
		// custom.
		orders.moveToFirst();
		int type = orders.getInt(2);
		String[] orderTypes = context.getResources().getStringArray(R.array.order_types1);
		openTag("center");
		// The stored type is used directly as an index into the order_types1 string array to pick
		// the page title.
		writeStyledTag("h2", "style='color: #999999;'", orderTypes[type]);
		closeTag("center");
		// The stored header holds literal backslash-n pairs; turning them into real newlines lets
		// writeBlock split the text into separate lines.
		writeBlock(SettingsStore.getString(database, "header").replace("\\n", "\n"),
				SettingsStore.getFlag(database, "header_html"), true);
		openTag("br /");

		int orderId = orders.getInt(0);
		String id = Integer.toString(orderId);
		openTag("table width='100%' border='0' cellspacing='0' cellpadding='2'");
		openTag("tr");
		writeHeaderCell("th", "align='right'", R.string.order_id1);
		writeElement("td", id);
		writeHeaderCell("th", "align='right'", R.string.order_date1);
		writeElement("td", AppUtils.toDisplayDate(orders.getString(3)));
		closeTag("tr");
		openTag("tr");
		writeHeaderCell("th", "align='right'", R.string.customer_id1);
		writeElement("td", orders.getString(1));
		writeHeaderCell("th", "align='right'", R.string.required_date1);
		writeElement("td", AppUtils.toDisplayDate(orders.getString(4)));
		closeTag("tr");
		openTag("tr");
		writeHeaderCell("th", "align='right'", R.string.shipper1);
		writeCell("td", "colspan='3'", orders.getString(5));
		closeTag("tr");
		closeTag("table");

		// Ship-to fields are projection columns 7 to 12, shipName through shipCountry, so field 0
		// reads column 7.
		String[] shipTo = new String[6];
		for (int field = 0; field < 6; field++)
			shipTo[field] = orders.getString(7 + field);
		String customerId = orders.getString(1);
		double freight = orders.getDouble(6);
		String invoiceNotes = orders.getString(13);
		String custom = orders.getString(14);
		// Every order value needed later has been copied into locals, so the cursor can be closed
		// before the other queries run.
		orders.close();

		Cursor customers = database.query("customers",
				new String[] {"name", "address", "city", "region", "postalCode", "country"},
				"customerId=?", new String[] {customerId}, null, null, null, "1");
		String[] billTo = new String[6];
		if (customers.moveToFirst())
		{
			for (int i = 0; i < 6; i++)
				billTo[i] = customers.getString(i);
		}
		else
		{
			// With no matching customer, the bill-to fields become empty strings, because
			// compactNonEmpty and countNonEmpty call length() on all six entries.
			for (int i = 0; i < 6; i++)
				billTo[i] = "";
		}
		customers.close();

		openTag("br /");
		openTag("table width='100%' cellspacing='0' cellpadding='2' style='border:1px solid gray'");
		openTag("tr bgcolor='#e8e8e8'");
		writeHeaderCell("th", "align='left'", R.string.bill_to1);
		writeHeaderCell("th", "align='left'", R.string.ship_to1);
		closeTag("tr");
		// Compaction moves non-empty address lines to the front so neither column shows gaps; e.g.
		// {"Acme","","Paris","","",""} becomes {"Acme","Paris","","","",""}.
		billTo = compactNonEmpty(billTo);
		shipTo = compactNonEmpty(shipTo);
		int lines = countNonEmpty(billTo);
		// The table gets as many rows as the longer address; with 3 bill-to and 5 ship-to lines it
		// prints 5 rows, and the shorter column gets empty cells.
		lines = Math.max(countNonEmpty(shipTo), lines);
		for (int line = 0; line < lines; line++)
		{
			openTag("tr");
			writeElement("td", billTo[line]);
			writeElement("td", shipTo[line]);
			closeTag("tr");
		}
		closeTag("table");

		openTag("br /");
		openTag("table width='100%' border='0' cellspacing='0' cellpadding='2' class='pyjamas'");

		openTag("tr bgcolor='#e8e8e8'");
		// Starting at true means the first startAlternateRow flips the flag to false, so the first
		// detail row is plain and the rows after it alternate.
		alternateRow = true;
		writeHeaderCell("th", "align='left'", R.string.ref1);
		writeHeaderCell("th", "align='left'", R.string.description1);
		writeHeaderCell("th", "align='right'", R.string.price1);
		// Unlabelled header above the source column, keeping the header at the same eight columns
		// as each detail row.
		writeRawCell("td", "&nbsp;");
		writeHeaderCell("th", "align='right'", R.string.qty1);
		writeHeaderCell("th", "align='right'", R.string.disc1);
		writeHeaderCell("th", "align='right'", R.string.total1);
		// Unlabelled header above the tax-code column.
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		String[] sources = context.getResources().getStringArray(R.array.sources);

		boolean taxSummary = SettingsStore.getFlag(database, "tax_summary");
		String[] fields = {"T1.productId", "name", "unitPrice", "source", "quantity", "discount", "T1.taxCode",
				"taxRate"};
		// Order of the detail lines as configured in the settings
		int sortOrder = SettingsStore.getInt(database, "sortOrder");
		String orderBy;
		// The setting is an ordinal of SortKey. Any constant other than PRODUCT_ID and ROWID
		// sorts by product name.
		switch (SettingsStore.SortKey.values()[sortOrder])
		{
		case PRODUCT_ID:
			orderBy = "T1.productId ASC";
			break;
		case ROWID:
			orderBy = "T1._id ASC";
			break;
		default:
			orderBy = "name ASC";
			break;
		}
		// The outer join keeps detail lines whose product is missing from products; their name
		// column is null and is shown as the not_found text.
		Cursor detailsQuery = database.query("orderDetails AS T1 LEFT OUTER JOIN products AS T2 ON T1.productId = T2.productId",
				fields, "orderId=?", new String[] {id}, null, null, orderBy, null);
		boolean validPosition = detailsQuery.moveToFirst();
		String notFoundStr = context.getString(R.string.not_found);
		double net = 0.0d;
		double taxTotal = 0.0d;
		double totalQuantity = 0.0d;
		while (validPosition)
		{
			startAlternateRow();

			writeElement("td", detailsQuery.getString(0));
			String name = detailsQuery.isNull(1) ? notFoundStr : detailsQuery.getString(1);
			writeElement("td", name);

			double price = detailsQuery.getDouble(2);
			writeCell("td", "align='right'", AppUtils.formatCurrency(price));

			// The stored source is an index into the sources string array.
			writeElement("td", sources[detailsQuery.getInt(3)]);

			double quantity = detailsQuery.getDouble(4);
			totalQuantity += quantity;
			writeCell("td", "align='right'", AppUtils.formatNumber(quantity));

			double discount = detailsQuery.getDouble(5);
			writeCell("td", "align='right'", AppUtils.formatPercent(discount));

			// Discount is a fraction; e.g. quantity 3, price 10.00 and discount 0.1 give 3 * 10 *
			// 0.9 = 27.00.
			double value = quantity * price * (1.0d - discount);
			writeCell("td", "align='right'", AppUtils.formatCurrency(value));

			// The tax code is printed only when the tax summary is on, so each line can be matched
			// against the rate table printed below.
			writeRawCell("td", taxSummary ? detailsQuery.getString(6) : "&nbsp;");
			closeTag("tr");
			net += value;
			// Tax is summed line by line at each line's rate; a 27.00 line at rate 0.2 adds 5.40.
			taxTotal += value*detailsQuery.getDouble(7);

			validPosition = detailsQuery.moveToNext();
		}
		detailsQuery.close();

		// The totals rows carry on the shading from where the detail rows stopped; colspan 6 spans
		// the first six columns, so each amount lands in the total column.
		startAlternateRow();
		writeStyledTag("td", "colspan='6'", "&nbsp;");
		writeRawCell("td", "<hr />");
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		startAlternateRow();
		writeHeaderCell("th", "colspan='6' align='right'", R.string.net1);
		writeCell("td", "align='right'", AppUtils.formatCurrency(net));
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		startAlternateRow();
		writeHeaderCell("th", "colspan='6' align='right'", R.string.tax1);
		writeCell("td", "align='right'", AppUtils.formatCurrency(taxTotal));
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		startAlternateRow();
		writeHeaderCell("th", "colspan='6' align='right'", R.string.freight1);
		writeCell("td", "align='right'", AppUtils.formatCurrency(freight));
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		startAlternateRow();
		writeStyledTag("td", "colspan='6'", "&nbsp;");
		writeRawCell("td", "<hr />");
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		startAlternateRow();
		writeHeaderCell("th", "colspan='6' align='right'", R.string.total1);
		// Grand total is net plus tax plus freight; e.g. 27.00 + 5.40 + 4.00 = 36.40.
		writeCell("td", "align='right'", AppUtils.formatCurrency(net + taxTotal + freight));
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		startAlternateRow();
		writeHeaderCell("th", "colspan='6' align='right'", R.string.qty1);
		writeCell("td", "align='right'", AppUtils.formatNumber(totalQuantity));
		writeRawCell("td", "&nbsp;");
		closeTag("tr");

		closeTag("table");

		if (taxSummary)
		{
			openTag("br /");
			openTag("br /");
			openTag("table cellspacing='0' cellpadding='2'");
			openTag("tr");
			writeHeaderCell("th", "align='left'", R.string.code1);
			writeHeaderCell("th", "align='left'", R.string.description1);
			writeHeaderCell("th", "align='right'", R.string.rate1);
			closeTag("tr");

			// Lists every tax rate in seq order, not only the codes used on this order.
			Cursor taxQuery = database.query("taxRates", new String[] {"code", "description", "rate"},
					null, null, null, null, "seq");
			boolean more = taxQuery.moveToFirst();
			while (more)
			{
				openTag("tr");
				writeElement("td", taxQuery.getString(0));
				writeElement("td", taxQuery.getString(1));
				double rate = taxQuery.getDouble(2);
				writeCell("td", "align='right'", AppUtils.formatPercent(rate));
				closeTag("tr");
				more = taxQuery.moveToNext();
			}
			closeTag("table");
			taxQuery.close();
		}

		if (SettingsStore.getFlag(database, "print_custom"))
		{
			// Custom values are separated by '|', and limit -1 keeps trailing empty values so
			// positions stay aligned with the fields; an empty string gives null, and every field
			// then shows its default.
			String[] values = custom.length() == 0 ? null : custom.split("\\|", -1);
			Cursor sectionQuery = database.query("custom", new String[] {"type", "name", "vals"},
					"section=0", null, null, null, "seq");
			// Position in values; it advances only for field types 1, 2 and 3, because type 0 rows
			// are headings with no stored value.
			int index = 0;
			boolean more = sectionQuery.moveToFirst();
			openTag("br /");
			openTag("table border='0' cellspacing='0' cellpadding='2'");
			while (more)
			{
				int fieldType = sectionQuery.getInt(0);
				String label = sectionQuery.getString(1);
				switch (fieldType)
				{
				case 0:
					openTag("tr");
					openTag("td colspan='2'");
					writeElement("i", label);
					closeTag("td");
					closeTag("tr");
					break;
				case 1:
					// The vals column is a comma list and the stored value indexes it; e.g. vals
					// "Red,Green,Blue" with stored "2" shows Blue, and with no stored values the
					// first option is shown.
					String[] valueList = sectionQuery.getString(2).split(",");
					String valueText;
					if (values == null)
						valueText = valueList[0];
					else
						valueText = valueList[Integer.parseInt(values[index++])];
					openTag("tr");
					writeCell("th", "align='right'", label);
					writeElement("td", valueText);
					closeTag("tr");
					break;
				case 2:
					boolean check;
					if (values == null)
						check = false;
					else
						check = !values[index++].equals("0");
					int resource = check ? R.string.yes : R.string.no;
					valueText = context.getString(resource);
					openTag("tr");
					writeCell("th", "align='right'", label);
					writeElement("td", valueText);
					closeTag("tr");
					break;
				case 3:
					String text;
					if (values == null)
						text = "";
					else
						text = values[index++];
					openTag("tr");
					writeCell("th", "align='right'", label);
					writeElement("td", text);
					closeTag("tr");
					break;
				}
				more = sectionQuery.moveToNext();
			}
			closeTag("table");
			sectionQuery.close();
		}

		if (SettingsStore.getFlag(database, "print_on_invoice") && invoiceNotes.length() > 0)
		{
			openTag("br /");
			openTag("br /");
			// Notes are always escaped and never centred, unlike the header and footer.
			writeBlock(invoiceNotes.replace("\\n", "\n"), false, false);
		}

		openTag("br /");
		openTag("br /");
		// The footer gets the same newline handling and HTML switch as the header.
		writeBlock(SettingsStore.getString(database, "footer").replace("\\n", "\n"),
				SettingsStore.getFlag(database, "footer_html"), true);

		closeTag("body");
		closeTag("html");
		return html.toString();
	}

	/**
	 * Flips the shading flag and opens a row that is grey when the flag is true; the caller must
	 * close the tr.
	 */
	private static void startAlternateRow()
	{
		alternateRow ^= true;
		if (alternateRow)
			openTag("tr bgcolor='#e8e8e8'");
		else
			openTag("tr");
	}

	/**
	 * With isHtml true the source is written as is, and center is ignored. Otherwise each line is
	 * escaped and followed by <br />.
	 */
	private static void writeBlock(String source, boolean isHtml, boolean center)
	{
		if (isHtml)
		{
			write(source);
		}
		else
		{
			if (center)
				openTag("center");
			// String.split drops trailing empty strings, so "a\n\n" yields only "a" and a single
			// br.
			for (String line : source.split("\n"))
			{
				writeEscaped(line);
				openTag("br /");
			}
			if (center)
				closeTag("center");
		}
	}

	private static void writeElement(String element, String value)
	{
		openTag(element);
		writeEscaped(value);
		closeTag(element);
	}

	private static void writeHeaderCell(String element, String properties, int textResource)
	{
		openTag(element + ' ' + properties);
		writeResource(textResource);
		closeTag(element);
	}

	private static void writeCell(String element, String properties, String value)
	{
		openTag(element + ' ' + properties);
		writeEscaped(value);
		closeTag(element);
	}

	/**
	 * Expects exactly six non-null entries and returns a new array with the non-empty ones first,
	 * in their original order, padded with empty strings.
	 */
	private static String[] compactNonEmpty(String[] array)
	{
		String[] compacted = new String[6];
		int j = 0;
		for (int i = 0; i < 6; i++)
			if (array[i].length() > 0)
				compacted[j++] = array[i];
		for (; j < 6; j++)
			compacted[j] = "";
		return compacted;
	}

	/**
	 * Writes the value without escaping, for markup such as &nbsp; or <hr />.
	 */
	private static void writeRawCell(String element, String value)
	{
		openTag(element);
		write(value);
		closeTag(element);
	}

	private static void writeStyledTag(String element, String properties, String value)
	{
		openTag(element + ' ' + properties);
		write(value);
		closeTag(element);
	}

	/**
	 * Applied to a compacted array, the count equals the index of the first empty entry, which is
	 * why it can bound the row loop.
	 */
	private static int countNonEmpty(String[] array)
	{
		int count = 0;
		for (int i = 0; i < 6;i++)
			if (array[i].length() > 0)
				count++;
		return count;
	}

	private static void openTag(String tag)
	{
		// Writes the tag text as given, attributes included, so passing "br /" yields the
		// self-closing "<br />".
		write('<' + tag + '>');
	}

	private static void closeTag(String tag)
	{
		// Callers pass only the element name here, never its attributes.
		openTag('/' + tag);
	}

	private static void write(String text)
	{
		html.append(text);
	}

	private static void writeResource(int resource)
	{
		write(context.getString(resource));
	}

	private static void writeEscaped(String text)
	{
		// TextUtils.htmlEncode makes characters such as < and & in database text display literally
		// instead of being parsed as markup.
		write(TextUtils.htmlEncode(text));
	}
}
