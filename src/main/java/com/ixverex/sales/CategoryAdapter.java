/*
 * Feeds the category list from the static state in CategoryStore. A list position counts only
 * shown rows, so it is turned into an index in the full category array through CategoryStore's
 * visible index table. Each row shows the title and an icon indented by depth. toggleSection flips
 * a section's selection in the store, which recomputes visibility, and notifyDataSetChanged then
 * makes the list re-query the count and the rows.
 */
package com.ixverex.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class CategoryAdapter extends BaseAdapter implements ListAdapter
{
	private final LayoutInflater inflater;

	CategoryAdapter(Context context)
	{
		super();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return CategoryStore.getVisibleCount();
	}

	@Override
	public ProductCategory getItem(int position)
	{
		return CategoryStore.getCategory(CategoryStore.getVisibleIndex(position));
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the index in the full category array, so it stays with one category even when
		// folding sections moves its position.
		return CategoryStore.getVisibleIndex(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Recycled rows are reused as they are; every view they hold is overwritten below, so no
		// stale title, icon or indent remains.
		if(row == null)
			row = inflater.inflate(R.layout.category_row, null);

		ProductCategory category = CategoryStore.getCategory(CategoryStore.getVisibleIndex(position));

		TextView text = (TextView)row.findViewById(R.id.title);
		text.setText(category.title);

		ImageView icon = (ImageView)row.findViewById(R.id.icon);
		icon.setImageResource(category.getIcon());
		
		// The left padding grows with depth, using the layout's right padding as the step; e.g.
		// right padding 8 at depth 2 gives left padding 16, and depth 0 gives none.
		int padding = icon.getPaddingRight();
		icon.setPadding(category.depth * padding, 0, padding, 0);

		return row;
	}

	/** Folds or expands the row when it is a section; false for any other row. */
	boolean toggleSection(int position)
	{
		if(!getItem(position).section) return false;
		CategoryStore.toggleSelected(CategoryStore.getVisibleIndex(position));
		notifyDataSetChanged();
		return true;
	}
}
