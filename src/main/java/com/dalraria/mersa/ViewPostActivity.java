/*
 * Fetches a news item from the server instead of the local database and shows its title and
 * description. The background task posts action=view and the index through Routins.sendData and
 * parses a '~'-separated reply into a News. A progress view is shown before the request and hidden
 * when the result arrives.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ViewPostActivity extends Activity {
	
	/**
	 * Same key string as ViewNewsActivity.EXTRA_NEWS_INDEX; a missing extra reads as 0.
	 */
	public static final String EXTRA_NEWS_INDEX = "extra_news_index";
	
	private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		
    	
    	setContentView(R.layout.view_post_activity);
    	
    	int kindex = getIntent().getIntExtra(EXTRA_NEWS_INDEX, 0);
    	
    	DownloadNews d = new DownloadNews();
    	d.execute(kindex);
    	
    	Routins.applyTypeface(Routins.getParentView(findViewById(R.id.img_back)), Routins.getTypeface(ViewPostActivity.this));
    }
    
    public void onClick(View v) {
		
		if(v.getId() == R.id.img_back) {
			onBackPressed();
    	}
	}
    
    
private class DownloadNews extends AsyncTask<Integer, Integer, News> {

	@Override
	protected News doInBackground(Integer... kindex) {
		
		News n = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "view"));
		params.add(new BasicNameValuePair("kindex", String.valueOf(kindex[0])));

		// An empty reply means no item, and n stays null.
		String server_result = Routins.sendData(params);
		
		if(server_result.length() > 0) {
			// Expects at least six fields, led by "news". For example,
			// "news~T~A::B~x.png~y.png~12" yields note "T", des "A\nB" and kindex 12.
			String[] line = server_result.split("~");
			if(line[0].equals("news")) {
				n = new News();
				n.note = line[1];
				n.des = line[2];
				n.d1 = line[3];
				n.d3 = line[4];
				n.kindex = Integer.valueOf(line[5]);
				
    			// "::" in the reply marks a line break.
    			n.des = n.des.replace("::", "\n");
			}
		}
		
		return n;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground starts.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final News n) {
		
		if(context != null) {
			
			// The progress view is hidden whatever the result; on a null News the text views keep
			// their layout text.
			findViewById(R.id.progress).setVisibility(View.GONE);
			
			if(n != null) {
				((TextView)findViewById(R.id.txt_title)).setText(n.note);
				((TextView)findViewById(R.id.txt_desc)).setText(n.des);
			}
		}
	}
}
}
