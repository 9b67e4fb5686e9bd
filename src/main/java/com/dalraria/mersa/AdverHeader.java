/*
 * Builds the header of a list of adverts: an image pager over up to ten news images with a row of
 * position dots, and a two-column grid of four fixed sublist shortcuts. Everything is set up once
 * in the constructor, which reads Main.db and needs the context to be an Activity. Touch and
 * scroll listeners stop parent views from taking swipes that belong to the pager. current_position
 * tracks which dot is bright, so each page change dims the old dot and lights the new one. A tap
 * on a grid cell opens HomeActivity with that cell's kindex as the sublist extra.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class AdverHeader extends LinearLayout
{
	/**
	 * Index of the dot that is lit now, starting at the first page.
	 */
	private int current_position = 0;
	private Context context = null;
	private String[] image_array = null;
	private ViewPager view_pager = null;
	private ImageView[] img_arrow = null;
	private LinearLayout lin_arrow = null;
	private ImagePagerAdapter adapter = null;
	private SublistAdapter sublist_adapter = null;

	public AdverHeader(Context cntx, AttributeSet attrs)
	{
		super(cntx, attrs);

		context = cntx;
		inflate(getContext(), R.layout.adver_header, this);

		// Takes at most ten rows of kind images, highest kindex first, and keeps only each row's
		// d1 as the image to show.
		List<News> news_array = Main.db.searchNews("where (kind='images') order by kindex desc limit 0,10");
		image_array = new String[news_array.size()];
		for (int i = 0; i < news_array.size(); i++)
		{
			News news = news_array.get(i);
			image_array[i] = news.d1;
		}
		adapter = new ImagePagerAdapter(context, image_array, "news");
		view_pager = (ViewPager)findViewById(R.id.viewpager_image);
		view_pager.setAdapter(adapter);
		// Asking the parent not to intercept keeps horizontal swipes on the pager when the header
		// sits inside a scrolling list; returning false lets the pager handle the touch itself.
		view_pager.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionevent)
			{
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return(false);
			}
		});       
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
			@Override
			public void onPageScrolled(int position, float position_offset, int position_offset_pixels)
			{
				// Repeated on every scroll step, so the parent stays blocked for the whole swipe.
				view_pager.getParent().requestDisallowInterceptTouchEvent(true);
			}
			@Override
			public void onPageSelected(int position)
			{
				if (image_array.length != 0)
				{
					// Dims the dot of the page left, lights the new one, then records it for the
					// next change.
					img_arrow[current_position].setImageResource(R.drawable.circle_arrow);
					img_arrow[position].setImageResource(R.drawable.circle_arrow_light);
					current_position = position;
				}
			}
		});

		lin_arrow = (LinearLayout)findViewById(R.id.lin_arrow);
		// Dots are built only for two or more images, and the first starts lit to match page 0.
		if (image_array.length > 1)
		{
			lin_arrow.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams_arrow = new LinearLayout.LayoutParams(Routins.dipToPixels(context, 8), Routins.dipToPixels(context, 8));
			layoutParams_arrow.setMargins(Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5), Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5));
			img_arrow = new ImageView[image_array.length];
			for (int i = 0; i < image_array.length; i++)
			{
				img_arrow[i] = new ImageView(context);
				if (i == 0)
					img_arrow[i].setImageResource(R.drawable.circle_arrow_light);
				else
					img_arrow[i].setImageResource(R.drawable.circle_arrow);
				img_arrow[i].setLayoutParams(layoutParams_arrow);
				lin_arrow.addView(img_arrow[i]);
			}
		}

		sublist_adapter = new SublistAdapter(context);
		Sublist sublist = null;

		// The four cells are fixed, with kindex 1 to 4 in grid order, so the click handler can map
		// a position to a sublist by reading the item's kindex.
		sublist = new Sublist();
		sublist.kindex = 1;
		sublist.title = context.getString(R.string.sublist1);
		sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.sublist1);
		sublist_adapter.sublist_array.add(sublist);

		sublist = new Sublist();
		sublist.kindex = 2;
		sublist.title = context.getString(R.string.sublist2);
		sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.sublist2);
		sublist_adapter.sublist_array.add(sublist);

		sublist = new Sublist();
		sublist.kindex = 3;
		sublist.title = context.getString(R.string.sublist3);
		sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.sublist3);
		sublist_adapter.sublist_array.add(sublist);

		sublist = new Sublist();
		sublist.kindex = 4;
		sublist.title = context.getString(R.string.sublist4);
		sublist.icon = BitmapFactory.decodeResource(getResources(), R.drawable.sublist4);
		sublist_adapter.sublist_array.add(sublist);

		GridView listview_sublist = (GridView)findViewById(R.id.listview_sublist);
		listview_sublist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int index = sublist_adapter.sublist_array.get(position).kindex;
				Intent intent = new Intent(context, HomeActivity.class);
				intent.putExtra(HomeActivity.EXTRA_SUBLIST, index);
				context.startActivity(intent);
			}
		});
		listview_sublist.setAdapter(sublist_adapter);
		int items_per_row = 2;
		// With four cells and two per row this is 4 / 2 = 2 rows.
		double rows_count = Math.ceil(sublist_adapter.getCount() / items_per_row);
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screen_width = metrics.widthPixels;
		// Each row is taken as a square cell half the screen wide plus 40 dp and 1 dp; on a 1080
		// px screen where these give 120 and 3 px, the height is 2 × (120 + 3 + 540) = 1326 px, so
		// the grid shows every row without scrolling.
		int listview_height = (int)(rows_count * (Routins.dipToPixels(context, 40) + Routins.dipToPixels(context, 1) + (screen_width / items_per_row)));
		ViewGroup.LayoutParams params = listview_sublist.getLayoutParams();
		params.height = listview_height;
		listview_sublist.setLayoutParams(params);
		listview_sublist.requestLayout();

		// The typeface is applied to the grid's parent, so it covers the header's other text as
		// well.
		Routins.applyTypeface(Routins.getParentView(listview_sublist), Routins.getTypeface(context));
	}
}
