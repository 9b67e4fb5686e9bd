/*
 * Renders each AdverData in the public adver_array as one list row, filling title, price, icon,
 * bookmark state and an optional bar of share and delete buttons. Callers put items into
 * adver_array directly, and getCount, getItem and getView read that list on each call. New rows
 * are inflated once and keep their looked-up child views in an AdverHolder stored as the view tag,
 * so recycled rows skip the lookups. Every visual field is set again on each bind, so a recycled
 * row shows nothing from the item it showed before.
 */
package com.dalraria.mersa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdverAdapter extends BaseAdapter
{
	/**
	 * Positions given to getItem and getView index straight into this list, so it must match what
	 * the list view was last told about.
	 */
	public List<AdverData> adver_array = new ArrayList<AdverData>(0);
	private Context context = null;
	private LayoutInflater inflater = null;

	public AdverAdapter(Context cntx)
	{
		context = cntx;
		// The inflater is fetched once here and reused for every new row.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return adver_array.size();
	}

	@Override
	public Object getItem(int position)
	{
		return adver_array.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it changes when items are inserted or removed ahead of a
		// row.
		return position;
	}

	@Override
	public View getView(int position, View view_recycle, ViewGroup parent)
	{
		AdverData adver = adver_array.get(position);

		AdverHolder holder = null;
		// A null view means there is nothing to recycle, so a row is built and its children are
		// looked up once.
		if (view_recycle == null)
		{
			holder = new AdverHolder();
			// Inflating with a null parent leaves the row's root layout parameters to the list
			// view.
			view_recycle = inflater.inflate(R.layout.adver_row, null);
			holder.lin_options = (LinearLayout)view_recycle.findViewById(R.id.lin_options);
			holder.lin_options_line_top = (LinearLayout)view_recycle.findViewById(R.id.lin_options_line_top);
			holder.lin_options_line_bottom = (LinearLayout)view_recycle.findViewById(R.id.lin_options_line_bottom);
			holder.txt_title = (TextView)view_recycle.findViewById(R.id.txt_title);
			holder.txt_price = (TextView)view_recycle.findViewById(R.id.txt_price);
			holder.img_icon = (ImageView)view_recycle.findViewById(R.id.img_icon);
			holder.img_share = (ImageView)view_recycle.findViewById(R.id.img_share);
			holder.img_delete = (ImageView)view_recycle.findViewById(R.id.img_delete);
			holder.img_bookmark = (ImageView)view_recycle.findViewById(R.id.img_bookmark);
			// Fonts are set only on new rows, since a recycled row keeps the font it already has.
			Routins.setFont(context, holder.txt_title);
			Routins.setFont(context, holder.txt_price);
			view_recycle.setTag(holder);
		}
		else
		{
			// A recycled view always comes from this adapter, so its tag is the holder set above.
			holder = (AdverHolder)view_recycle.getTag();
		}

		holder.txt_title.setText(adver.title);
		holder.txt_price.setText(adver.price);
		// Both branches set an image, so a recycled row never keeps the previous item's bitmap.
		if (adver.icon != null)
			holder.img_icon.setImageBitmap(adver.icon);
		else
			holder.img_icon.setImageResource(R.drawable.pic_large);
		if (adver.bookmark == true)
			holder.img_bookmark.setImageResource(R.drawable.bookmark);
		else
			holder.img_bookmark.setImageResource(R.drawable.bookmark_border);
		// The options bar and its lines are hidden first, so a recycled row shown before with
		// options does not keep them when this item has show_options false.
		holder.lin_options.setVisibility(View.GONE);
		holder.lin_options_line_top.setVisibility(View.GONE);
		holder.lin_options_line_bottom.setVisibility(View.GONE);
		if (adver.show_options == true)
		{
			holder.lin_options.setVisibility(View.VISIBLE);
			holder.lin_options_line_top.setVisibility(View.VISIBLE);
			holder.lin_options_line_bottom.setVisibility(View.VISIBLE);
			// A null listener clears the one a recycled row may still hold from an earlier item.
			if (adver.delete_callback != null)
				holder.img_delete.setOnClickListener(adver.delete_callback);
			else
				holder.img_delete.setOnClickListener(null);
			if (adver.share_callback != null)
				holder.img_share.setOnClickListener(adver.share_callback);
			else
				holder.img_share.setOnClickListener(null);
		}

		return view_recycle;
	}

	private class AdverHolder
	{
		LinearLayout lin_options_line_top = null;
		LinearLayout lin_options_line_bottom = null;
		LinearLayout lin_options = null;
		TextView txt_title = null;
		TextView txt_price = null;
		ImageView img_bookmark = null;
		ImageView img_icon = null;
		ImageView img_delete = null;
		ImageView img_share = null;
	}
}
