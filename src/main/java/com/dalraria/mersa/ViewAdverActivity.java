/*
 * Shows one advert, chosen by the index passed in the intent, and records the visit in the
 * recent-visit table first. The advert row is read from Main.db and drives the image pager (one or
 * two pages), the dot indicators, the bookmark icon and the text views. After setup a background
 * DownloadImage task fetches the advert's QR image. Scrolling then moves the image container and
 * re-tints the header through onScrollChanged. onClick handles back, share and the bookmark
 * toggle. The context field is cleared in onDestroy so the background task can tell the activity
 * is gone.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class ViewAdverActivity extends Activity implements ObservableScrollView.OnScrollChangedListener {

	/**
	 * Intent extra holding the advert's kindex; a missing extra reads as 0.
	 */
	public static final String EXTRA_ADVER_INDEX = "extra_adver_index";
	
	/**
	 * Cleared in onDestroy; DownloadImage tests it for null so it does no work or view updates
	 * after the activity is destroyed.
	 */
	private Context context = this;
	private ViewPager view_pager;
	private LinearLayout lin_arrow, lin_head;
	/**
	 * Created only when there are at least two images, so it stays null for a single-image advert.
	 */
	private ImageView[] img_arrow;
	private View img_container;
	private ImagePagerAdapter adapter;
	private String[] image_array = null;
	/**
	 * current_position is the page whose dot is lit, starting at page 0; kindex is the advert key
	 * read from the intent.
	 */
	private int current_position = 0, kindex;
	private ObservableScrollView scrollview;
	private Adver adver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.view_adver_activity);
    	
    	kindex = getIntent().getIntExtra(EXTRA_ADVER_INDEX, 0);
    	
    	// Deleting before inserting keeps one recent_visit row per advert, with this visit as the
    	// newest row.
    	Main.db.runSql("delete from recent_visit where (adver_index='" + kindex + "')");

    	RecentVisit rv = new RecentVisit();
    	rv.adver_index = kindex;
    	Main.db.addRecentVisit(rv);
    	
    	// The advert must exist, because with no match get(0) throws.
    	adver = Main.db.searchAdver("where (kindex='" + kindex + "')").get(0);
    	
    	// The array has one slot, or two when d2 is non-empty, so an advert with d2 == "" gets a
    	// single pager page.
    	image_array = new String[1];
    	
    	if(adver.d2.length() > 0)
    		image_array = new String[2];
    		
    	image_array[0] = adver.d1;
    	if(adver.d2.length() > 0)
    		image_array[1] = adver.d2;
    	
    	adapter = new ImagePagerAdapter(ViewAdverActivity.this, image_array, "store");
		
		view_pager = (ViewPager)findViewById(R.id.viewpager_image);
		view_pager.setAdapter(adapter);
		
		view_pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Stops the enclosing scroll view from taking the touch stream so horizontal
		        // swipes reach the pager; returning false still lets the pager handle the event.
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return(false);
		    }
		});
		
		view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            // Repeated on every scroll step, because a parent may try to intercept again
	            // mid-swipe.
	            view_pager.getParent().requestDisallowInterceptTouchEvent(true);
	        }
	        
	        @Override
	        public void onPageSelected(int position) {
	        	
				if(image_array.length != 0) {
					// Moves the highlight from the previously lit dot to the new page, then
					// records the new page so the next change can clear it.
					img_arrow[current_position].setImageResource(R.drawable.circle_arrow);
					img_arrow[position].setImageResource(R.drawable.circle_arrow_light);
					current_position = position;
				}
			}
		});
		
		// The bookmark icon is filled when any bookmark row references this advert and hollow when
		// none does.
		int c = Main.db.takeCount("bookmark", "where (adver_index='" + adver.kindex + "')");
		if(c > 0)
			((ImageView)findViewById(R.id.img_bookmark)).setImageResource(R.drawable.bookmark);
		else
			((ImageView)findViewById(R.id.img_bookmark)).setImageResource(R.drawable.bookmark_white);
		
		((TextView)findViewById(R.id.txt_header_title)).setText(adver.kname);
		((TextView)findViewById(R.id.txt_kname)).setText(adver.kname);
		((TextView)findViewById(R.id.txt_des)).setText(adver.des.replace("::", "\n"));

		lin_arrow = (LinearLayout)findViewById(R.id.lin_arrow);
		
		// Dots are built only for two or more images; otherwise lin_arrow keeps its layout
		// visibility.
		if(image_array.length > 1) {
			
			lin_arrow.setVisibility(View.VISIBLE);
			
			// One params object is shared by every dot: 8dp square, with 2dp side margins and 5dp
			// top and bottom margins.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Routins.dipToPixels(context, 8), Routins.dipToPixels(context, 8));
			params.setMargins(Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5), Routins.dipToPixels(context, 2), Routins.dipToPixels(context, 5));
			
			img_arrow = new ImageView[image_array.length];
			
			for(int i=0; i<image_array.length; i++) {

				img_arrow[i] = new ImageView(ViewAdverActivity.this);
				// The first dot starts lit to match the pager's initial page 0.
				if(i == 0)
					img_arrow[i].setImageResource(R.drawable.circle_arrow_light);
				else
					img_arrow[i].setImageResource(R.drawable.circle_arrow);
				img_arrow[i].setLayoutParams(params);
				
				lin_arrow.addView(img_arrow[i]);
			}
		}
		
		lin_head = (LinearLayout)findViewById(R.id.lin_head);
		
		scrollview = (ObservableScrollView)findViewById(R.id.scroll_view);
		scrollview.setOnScrollChangedListener(this);
		
		img_container = findViewById(R.id.img_container);
		
		// The starting header gradient is black at alpha 187 fading to fully transparent, the same
		// colours onScrollChanged computes at y = 0.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.argb(187, 0, 0, 0), Color.argb(0, 0, 0, 0)});
		gd.setCornerRadius(0f);
		lin_head.setBackgroundDrawable(gd);
		
		DisplayMetrics display_metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display_metrics);
		int w = display_metrics.widthPixels;
		// The QR view's height is set to the screen width in pixels.
		findViewById(R.id.img_qr).getLayoutParams().height = w;
		findViewById(R.id.img_qr).requestLayout();
		
		DownloadImage di = new DownloadImage();
		// doInBackground never reads the 0 argument.
		di.execute(0);
		
		// Applies the app typeface to the view tree that contains the pager.
		Routins.applyTypeface(Routins.getParentView(view_pager), Routins.getTypeface(ViewAdverActivity.this));
    }
    
    @Override
    public void onDestroy() {
    	context = null;
    	super.onDestroy();
    }

	/**
	 * Ignores the incoming y and rereads the scroll view's offset, clamped to 0..212 so the colour
	 * maths stays in range.
	 */
	@Override
	public void onScrollChanged(int x, int y) {

		y = scrollview.getScrollY();
		
		if(y > 212)
			y = 212;
		
		if(y < 0)
			y = 0;
		
		// The indicator dots hide once the page has scrolled more than 30px.
		if(y > 30)
			lin_arrow.setVisibility(View.INVISIBLE);
		else
			lin_arrow.setVisibility(View.VISIBLE);
		
		// parallax for the image, header gradient darkens toward its tint as the page scrolls
		img_container.setTranslationY(y*0.5f);
		
		// Each channel scales linearly with y over 0..212, toward (142,41,41) with both alphas
		// reaching 255. For y = 106 this gives red 71, green and blue 20, opacity1 34 + 187 = 221
		// and opacity2 127 (integer division truncates).
		int red_color = y * 142 / 212;
		int green_color = y * 41 / 212;
		int blue_color = y * 41 / 212;
		int opacity1 = y * 68 / 212;
		opacity1 += 187;
		int opacity2 = y * 255 / 212;
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.argb(opacity1, red_color, green_color, blue_color), Color.argb(opacity2, red_color, green_color, blue_color)});
		gd.setCornerRadius(0f);
		lin_head.setBackgroundDrawable(gd);
	}
	
    /**
     * Dispatches on the clicked view's id. The two share ids both send the current advert.
     */
    public void onClick(View v) {
		
		if (v.getId() == R.id.img_back) {
			onBackPressed();
    	} else if (v.getId() == R.id.img_share) {
    		Routins.shareAdver(this.context, adver);
		} else if (v.getId() == R.id.img_bookmark) {
			
			// Toggles the bookmark: with no row it adds one and fills the icon, otherwise it
			// deletes every row for this advert and shows the hollow icon.
			int c = Main.db.takeCount("bookmark", "where (adver_index='" + adver.kindex + "')");
			if (c == 0) {
				Bookmark b = new Bookmark();
				b.adver_index = adver.kindex;
				Main.db.addBookmark(b);

				((ImageView) findViewById(R.id.img_bookmark)).setImageResource(R.drawable.bookmark);
			} else if (c > 0) {
				Main.db.runSql("delete from bookmark where (adver_index='" + adver.kindex + "')");
				((ImageView) findViewById(R.id.img_bookmark)).setImageResource(R.drawable.bookmark_white);
			}
		} else if(v.getId() == R.id.lin_share) {
			Routins.shareAdver(this.context, adver);
		}
	}

	/**
	 * Loads the advert's QR bitmap off the UI thread, downloading it once into the media cache
	 * when the file is absent.
	 */
	private class DownloadImage extends AsyncTask<Integer, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Integer... input) {

			Bitmap bitmap = null;

			if (context != null) {

				// The cached file is named by kindex, so a later view of the same advert decodes
				// it without using the network.
				File f = new File(Main.MEDIA_PATH + "/adver/" + adver.kindex + "_qr.png");
				if (!f.exists()) {
					// When there is no file and no network, nothing is fetched, the bitmap stays
					// null and the QR view keeps its layout visibility.
					if (Routins.isNetworkAvailable(context))
						Routins.downloadFile(context, "http://www.pastry-shop.example/phpqrcode-master/index.php?data=" + adver.kindex, f.getAbsolutePath());
				}

				if (f.exists())
					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Shows and fills the QR view only when the activity is still alive and a bitmap was
			// decoded.
			if (context != null) {
				if (result != null) {
					findViewById(R.id.img_qr).setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.img_qr)).setImageBitmap(result);
				}
			}
		}
	}
}
