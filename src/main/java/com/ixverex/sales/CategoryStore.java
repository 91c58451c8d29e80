/*
 * Keeps one shared, static list of product categories flattened into an array, plus a table of
 * which entries are currently shown. populate must run first: it reads the names from the
 * database, puts the built-in entries before them and builds the visible table, and until then the
 * getters fail on null arrays. toggleSelected flips a section, then reruns updateVisibility and
 * updateVisibleIndexes in that order, since the table is built from the visible flags.
 * saveCategoryNames writes names back to the same table.
 */
package com.ixverex.sales;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CategoryStore
{
	private static ProductCategory[] categories;
	private static int[] visibleIndexes;
	private static int visibleCount;

	public static String[] loadCategoryNames(SQLiteDatabase db)
	{
		// The visibility pass treats the entries after a section as nested in it, so this order
		// decides what each section folds.
		Cursor cursor = db.rawQuery("SELECT category FROM categories ORDER BY category", null);
		int count = cursor.getCount();
		String[] categories = new String[count];
		int i = 0;
		for(boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext())
			categories[i++] = cursor.getString(0);
		cursor.close();
		return categories;
	}

	public static void populate(Context context, boolean special)
	{
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String[] prodCats = loadCategoryNames(db);

		// One built-in entry, or three when special adds order lines and special prices; e.g. 5
		// names with special gives 8 slots.
		int catCount = prodCats.length + (special ? 3 : 1);
		categories = new ProductCategory[catCount];
		int i = 0;
		categories[i++] = new ProductCategory(context, ProductCategory.CategoryType.ALL_CATEGORIES, R.string.all_products);
		if(special)
		{
			categories[i++] = new ProductCategory(context, ProductCategory.CategoryType.ORDER_LINES, R.string.order_lines);
			categories[i++] = new ProductCategory(context, ProductCategory.CategoryType.SPECIAL_PRICES, R.string.special_prices);
		}
		for(String category: prodCats)
			categories[i++] = new ProductCategory(category);

		// i equals categories.length here, so the table has room even when every category is
		// visible.
		visibleIndexes = new int[i];
		updateVisibleIndexes();
	}

	public static void updateVisibleIndexes()
	{
		int count = 0;
		int num_cats = categories.length;
		for(int i = 0 ; i < num_cats ; i++)
		{
			if(categories[i].visible)
				visibleIndexes[count++] = i;
		}
		visibleCount = count;
	}

	public static void updateVisibility()
	{
		int count = categories.length;
		// parent_selected[d] holds whether the latest section at depth d is selected, and an entry
		// at depth n is shown only if slots 0 to n-1 all are. Example: a selected section at depth
		// 0 followed by an unselected one at depth 1 shows that depth-1 section but hides the
		// depth-2 entries after it.
		boolean parent_selected[] = new boolean[100]; // Max depth is 99
		for(int i = 0 ; i < count ; i++)
		{
			ProductCategory category = categories[i];
			boolean visible = true;
			int depth = category.depth;
			for(int j = 0 ; j < depth ; j++)
			{
				// Visible only when every enclosing section is selected
				visible = visible && parent_selected[j];
			}
			category.visible = visible;
			// Entries that are not sections leave the array alone, so the entries after them still
			// follow the enclosing section's state.
			if(category.section) parent_selected[depth] = category.selected;
		}
	}

	public static void toggleSelected(int position)
	{
		ProductCategory category = categories[position];
		category.selected = !category.selected;
		updateVisibility();
		updateVisibleIndexes();
	}

	public static void saveCategoryNames(SQLiteDatabase db, String[] categories)
	{
		// Replaces the whole table: every row is deleted first, then each non-empty name is
		// inserted and empty ones are skipped.
		db.delete("categories", null, null);
		for(String category: categories)
		{
			if(category.length() > 0)
			{
				ContentValues values = new ContentValues();
				values.put("category", category);
				db.insert("categories", null, values);
			}
		}
	}

	public static ProductCategory getCategory(int index)
	{
		return categories[index];
	}

	public static int getVisibleCount()
	{
		return visibleCount;
	}

	/**
	 * position should be below getVisibleCount(); slots past it may hold indexes left over from an
	 * earlier pass.
	 */
	public static int getVisibleIndex(int position)
	{
		return visibleIndexes[position];
	}
}
