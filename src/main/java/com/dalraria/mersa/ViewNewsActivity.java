/*
 * Shows one news item read from the local database by the index passed in the intent. The title
 * and description are set at once. Each of the two image views starts hidden and gets its own
 * DownloadImage task when its file name is non-empty. Each task decodes the file from the news
 * media folder, downloading it there first when it is absent and the network is up, and reveals
 * its view only when a bitmap results.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class ViewNewsActivity extends Activity {
	
	public static final String EXTRA_NEWS_INDEX = "extra_news_index";
	
	private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		
    	int kindex = getIntent().getIntExtra(EXTRA_NEWS_INDEX, 0);
    	
    	setContentView(R.layout.view_news_activity);
    	
    	// The news row must exist, because with no match get(0) throws.
    	News n = Main.db.searchNews("where (kindex='" + kindex + "')").get(0);
    	
    	((TextView)findViewById(R.id.txt_title)).setText(n.note);
    	((TextView)findViewById(R.id.txt_desc)).setText(n.des);
    	
    	// Hidden so an item without images, or whose images fail to load, leaves no empty space.
    	findViewById(R.id.img_d1).setVisibility(View.GONE);
    	findViewById(R.id.img_d3).setVisibility(View.GONE);
    	
    	if(n.d1.length() > 0) {
    		DownloadImage d = new DownloadImage((ImageView)findViewById(R.id.img_d1));
	        d.execute(n.d1);
    	}
    	
    	if(n.d3.length() > 0) {
    		DownloadImage d = new DownloadImage((ImageView)findViewById(R.id.img_d3));
	        d.execute(n.d3);
    	}
    	
    	Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(ViewNewsActivity.this));
    }
    
    public void onClick(View v) {
		
		if(v.getId() == R.id.img_back) {
			onBackPressed();
    	}
	}
    
/**
 * One task per image view; the view passed in receives the decoded bitmap.
 */
private class DownloadImage extends AsyncTask<String, Integer, Bitmap> {

	private ImageView im;
	
	public DownloadImage(ImageView im) {
		this.im = im;
	}
	
	@Override
	protected Bitmap doInBackground(String... names) {
		
		Bitmap bitmap = null;
		
		File f = new File(Main.MEDIA_PATH + "/news/" + names[0]);
		// Rejects names whose resolved path leaves the news folder, for example "../x.png", and
		// returns null.
		if(!isInsideFolder(new File(Main.MEDIA_PATH + "/news"), f))
			return null;
		if(f.exists())
			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		else {
			if(Routins.isNetworkAvailable(context)) {
				// Decodes right after the download; if the download produced no readable file,
				// decodeFile yields null and the view stays hidden.
				Routins.downloadFile(context, "http://www.pastry-shop.example/images/news/" + names[0], f.getAbsolutePath());
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			}
		}
		
		return bitmap;
	}

	private boolean isInsideFolder(File folder, File f) {
		try {
			// Adding the separator stops a sibling folder such as "news2" from passing the prefix
			// test.
			String base = folder.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		
		if(context != null) {
			if(result != null) {
				im.setImageBitmap(result);
				im.setVisibility(View.VISIBLE);
			}
		}
	}
}
}
