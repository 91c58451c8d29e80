/*
 * Holds one entry of the category list. It is either a built-in entry with a localized title at
 * depth 0, or a database category whose path text, split on ">", gives its depth and title. A
 * trailing ">" marks a section, a foldable header whose selected flag CategoryStore uses to show
 * or hide the deeper entries after it.
 */
package com.ixverex.sales;

import android.content.Context;

public class ProductCategory
{
	public enum CategoryType { ALL_CATEGORIES, ORDER_LINES, SPECIAL_PRICES, NORMAL_CATEGORY }
	public CategoryType type;
	public String title;
	public boolean section;
	public int depth;
	public boolean visible;
	public String source;
	public boolean selected;

	public ProductCategory(Context context, CategoryType type, int titleId)
	{
		this.type = type;
		title = context.getString(titleId);
		section = false;
		depth = 0;
		visible = true;
		source = null;
		selected = false;
	}

	public ProductCategory(String category)
	{
		type = CategoryType.NORMAL_CATEGORY;
		source = category;
		// Example: "Food>Fruit" gives depth 1 and title Fruit, while "Food>" splits into Food and
		// "", so it becomes a section titled Food at depth 0; only depth-0 entries start visible.
		String[] subcats = category.split(">", -1);
		depth = subcats.length - 1;
		title = subcats[depth];
		section = title.length() == 0;
		if(section) title = subcats[--depth];
		visible = (depth == 0);
		selected = false;
	}

	public int getIcon()
	{
		// Section icons follow the selected state, and every other entry uses the sub-section
		// icon.
		if(section)
			return selected ? R.drawable.alpha_section_selected : R.drawable.alpha_section;
		else
			return R.drawable.list_sub_section;
	}
}
