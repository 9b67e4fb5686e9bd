/*
 * Shows a list of adverts in one of three modes chosen by the launching intent: the default feed,
 * optionally filtered by a sublist number, recent visits, or bookmarks. Each mode first fills the
 * adapter from the local database through createAdver. In default mode, DownloadAdver tasks then
 * fetch pages from the server, store them locally and append them, and each appended row starts a
 * DownloadAdverIcon task that fills in its bitmap by list position. UpdateTask runs alongside to
 * get sign-up credentials and refresh cached news. Setting context to null in onDestroy tells the
 * news runnable, the tasks and createAdver to stop.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HomeActivity extends Activity {

	/**
	 * Its adver_array is shared by the UI thread and the background tasks, and icon tasks address
	 * rows by their index in it.
	 */
	private AdverAdapter adapter_adver = null;
	private ListView listview_adver = null;
	private AdverHeader adver_header;
	private Handler handler = new Handler();
	/**
	 * Every started page download is recorded here so onDestroy can cancel it; entries are never
	 * removed.
	 */
	private List<AsyncTask<Integer,Integer,List<AdverData>>> adver_task_array = new ArrayList<AsyncTask<Integer,Integer,List<AdverData>>>();
	/**
	 * Every started icon download is recorded here for cancellation in onDestroy.
	 */
	private List<AsyncTask<Integer,Integer,Bitmap>> image_task_array = new ArrayList<AsyncTask<Integer,Integer,Bitmap>>();
	/**
	 * Used both for building intents and as an alive flag: it is null once onDestroy has run.
	 */
	private Context context = this;
	private TextView txt_news = null;
	private View lin_news = null;
	private View lin_news_content = null;
	/**
	 * Filled in onCreate only in default mode, with kind 1 news; it stays empty in the other
	 * modes.
	 */
	private List<News> news = new ArrayList<News>(0);
	private Animation pull_in_from_bottom = null;
	private Animation pull_out_to_top = null;
	/**
	 * Starts at -1 so the first ticker run increments it to index 0.
	 */
	private int news_counter = -1;
	/**
	 * Guards against overlapping page downloads; set in doInBackground and cleared in
	 * onPostExecute.
	 */
	private boolean is_loading = false;

	/**
	 * Zero means the unfiltered list with AdverHeader; 1 to 4 choose a header title.
	 */
	private int sublist;
	private String action;

	public static final String EXTRA_SUBLIST = "sublist";
	public static final String EXTRA_ACTION = "action";
	public static final String ACTION_DEFAULT = "default";
	public static final String ACTION_SHOW_RECENT_VISIT = "show_recent_visit";
	public static final String ACTION_SHOW_BOOKMARK = "show_bookmark";

	// Rotates the news ticker to the next item every six seconds while the activity is alive
	private Runnable runnable_news = new Runnable() {
		public void run() {
			if(context != null) {
				if(news.size() > 0) {
					news_counter++;
					if(news_counter >= news.size())
						news_counter = 0;
					// On the first tick the bar is still GONE, so it is only shown; later ticks
					// first animate the old text out.
					if(lin_news.getVisibility() == View.GONE) {
						lin_news.setVisibility(View.VISIBLE);
					} else if(lin_news.getVisibility() == View.VISIBLE) {
						txt_news.startAnimation(pull_out_to_top);
						txt_news.setVisibility(View.GONE);
					}
					// The tag carries the news kindex so onClick on lin_news_content can open that
					// item.
					lin_news_content.setTag(news.get(news_counter).kindex);
					txt_news.setText(news.get(news_counter).note);
					txt_news.setVisibility(View.VISIBLE);
					txt_news.startAnimation(pull_in_from_bottom);
				} else {
					lin_news.setVisibility(View.GONE);
				}
				// Re-posts itself only while context is non-null, so the loop ends after
				// onDestroy.
				handler.postDelayed(this, 6000); 
			}
		}
	};	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		
		Intent intent = getIntent();
		// A missing extra gives sublist 0, the unfiltered list.
		sublist = intent.getIntExtra(EXTRA_SUBLIST, 0);
		action = intent.getStringExtra(EXTRA_ACTION);
		if(action == null)
			action = ACTION_DEFAULT;

		LinearLayout lin_header = (LinearLayout)findViewById(R.id.lin_header);
		View view_header = getLayoutInflater().inflate(R.layout.header, null);
		lin_header.addView(view_header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		listview_adver = (ListView)findViewById(R.id.listview_adver);	

		if(action.equals(ACTION_DEFAULT)) {
			// Only the unfiltered default list gets a header, added as not selectable; this also
			// makes the ListView wrap the adapter in a HeaderViewListAdapter, which the notify
			// calls below rely on.
			if(sublist == 0) {
				adver_header = new AdverHeader(this, null);
				listview_adver.addHeaderView(adver_header, null, false);
			} else if(sublist != 0) {
				// Values other than 1 to 4 leave the title empty.
				String sublist_title = "";
				if(sublist == 1)
					sublist_title = getString(R.string.sublist1);
				if(sublist == 2)
					sublist_title = getString(R.string.sublist2);
				if(sublist == 3)
					sublist_title = getString(R.string.sublist3);
				if(sublist == 4)
					sublist_title = getString(R.string.sublist4);
				TextView txt_header_title = (TextView)findViewById(R.id.txt_header_title);
				txt_header_title.setText(sublist_title);
			}
		}

		adapter_adver = new AdverAdapter(this);
		if(action.equals(ACTION_DEFAULT)) {
			String para = "";
			if(sublist != 0)
				para = "where (sublist='"+sublist+"')";
			List<Adver> adver = Main.db.searchAdver(para+" order by kindex desc limit 0,10");
			for(int i=0; i<adver.size(); i++) {
				AdverData data = createAdver(adver.get(i));
				adapter_adver.adver_array.add(data);
			}
			// The empty message shows here only when offline; online, a downloaded page hides it
			// again in onPostExecute.
			if(adapter_adver.adver_array.size() == 0 && Routins.isNetworkAvailable(context) == false) {
				findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
			}
		} else if(action.equals(ACTION_SHOW_RECENT_VISIT)) {
			findViewById(R.id.img_settings).setVisibility(View.GONE);
			findViewById(R.id.img_back).setVisibility(View.VISIBLE);
			TextView txt_header_title = (TextView)findViewById(R.id.txt_header_title);
			txt_header_title.setText(R.string.setting_recent_visit);
			TextView txt_no_adver = (TextView)findViewById(R.id.txt_no_adver);
			txt_no_adver.setText(R.string.no_recent_visit);
			// The ten newest visits, each mapped to its cached advert by adver_index.
			final List<RecentVisit> recent_visit = Main.db.searchRecentVisit("order by kindex desc limit 0,10");
			for(int i=0; i<recent_visit.size(); i++) {
				final Adver adver = Main.db.searchAdver("where (kindex='"+recent_visit.get(i).adver_index+"')").get(0);
				AdverData data = createAdver(adver);
				// Rows in this mode are flagged with show_options and given share and delete
				// callbacks.
				data.show_options = true;
				data.share_callback = new OnClickListener() {
					public void onClick(View view) {
						Routins.shareAdver(context, adver);
					}
				};
				data.delete_callback = new OnClickListener() {
					public void onClick(View view) {
						// Deletes the database row, removes the first adapter entry with the same
						// kindex, and refreshes; this mode has no header, so getAdapter returns
						// the AdverAdapter itself.
						Main.db.runSql("delete from recent_visit where (adver_index='"+adver.kindex+"')");
						for(int i=0; i<adapter_adver.adver_array.size(); i++) {
							if(adapter_adver.adver_array.get(i).kindex == adver.kindex) {
								adapter_adver.adver_array.remove(i);
								break;
							}
						}
						if(adapter_adver.adver_array.size() == 0) {
							findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
						}
						((BaseAdapter)listview_adver.getAdapter()).notifyDataSetChanged();
					}
				};
				adapter_adver.adver_array.add(data);
			}
			if(adapter_adver.adver_array.size() == 0) {
				findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
			}
		} else if(action.equals(ACTION_SHOW_BOOKMARK)) {
			findViewById(R.id.img_settings).setVisibility(View.GONE);
			findViewById(R.id.img_back).setVisibility(View.VISIBLE);
			TextView txt_header_title = (TextView)findViewById(R.id.txt_header_title);
			txt_header_title.setText(R.string.setting_bookmark);
			TextView txt_no_adver = (TextView)findViewById(R.id.txt_no_adver);
			txt_no_adver.setText(R.string.no_bookmark);
			// Mirrors the recent-visit branch, but reads and deletes bookmark rows.
			final List<Bookmark> bookmark = Main.db.searchBookmark("order by kindex desc limit 0,10");
			for(int i=0; i<bookmark.size(); i++) {
				final Adver adver = Main.db.searchAdver("where (kindex='"+bookmark.get(i).adver_index+"')").get(0);
				AdverData data = createAdver(adver);
				data.show_options = true;
				data.share_callback = new OnClickListener() {
					public void onClick(View view) {
						Routins.shareAdver(context, adver);
					}
				};
				data.delete_callback = new OnClickListener() {
					public void onClick(View view) {
						Main.db.runSql("delete from bookmark where (adver_index='"+adver.kindex+"')");
						for(int i=0; i<adapter_adver.adver_array.size(); i++) {
							if(adapter_adver.adver_array.get(i).kindex == adver.kindex) {
								adapter_adver.adver_array.remove(i);
								break;
							}
						}
						if(adapter_adver.adver_array.size() == 0) {
							findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
						}
						((BaseAdapter)listview_adver.getAdapter()).notifyDataSetChanged();
					}
				};
				adapter_adver.adver_array.add(data);
			}
			if(adapter_adver.adver_array.size() == 0) {
				findViewById(R.id.txt_no_adver).setVisibility(View.VISIBLE);
			}
		}
		listview_adver.setAdapter(adapter_adver);
		listview_adver.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the header, position 1 maps to adver_array index 0 and the header itself
				// gives -1, which is ignored.
				int index = position;
				// The default list carries a header view at position 0
				if(action.equals(ACTION_DEFAULT) && sublist == 0)
					index--;
				if(index >= 0) {
					int adver_index = adapter_adver.adver_array.get(index).kindex;
					Intent intent = new Intent(context, ViewAdverActivity.class);
					intent.putExtra(ViewAdverActivity.EXTRA_ADVER_INDEX, adver_index);
					startActivity(intent);
				}
			}
		});
		
		if(action.equals(ACTION_DEFAULT)) {

			listview_adver.setOnScrollListener(new OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {				
					// Load the next page when the user nears the end of the list
					if(totalItemCount >= 30 && (firstVisibleItem+visibleItemCount) >= (totalItemCount - 20)) {
						DownloadAdver task = new DownloadAdver(false);
						task.execute(0);
						adver_task_array.add(task);
					}
				}			
			});		

			pull_in_from_bottom = AnimationUtils.loadAnimation(context, R.anim.pull_in_from_bottom);
			pull_out_to_top = AnimationUtils.loadAnimation(context, R.anim.pull_out_to_top);
			txt_news = (TextView)findViewById(R.id.txt_news);
			lin_news = findViewById(R.id.lin_news);
			lin_news_content = findViewById(R.id.lin_news_content);
			// The runnable is posted only when news exists, so with none the ticker loop never
			// starts.
			news = Main.db.searchNews("where (kind='1') order by kindex desc");
			if(news.size() > 0) {
				handler.post(runnable_news);
			}			
		}

        // The typeface is applied to the list's parent view.
        Typeface typeface = Routins.getTypeface(this);
       	Routins.applyTypeface(Routins.getParentView(listview_adver), typeface);        		

		if(Routins.isNetworkAvailable(this) == true) {
			// Runs on every creation while online, in all three modes.
			UpdateTask task = new UpdateTask();
			task.execute(0);
			if(action.equals(ACTION_DEFAULT)) {
				// Refresh the cached list from the server once per day
				if(Main.last_download.equals(Routins.takeDate(1)) == false) {
					Main.last_download = Routins.takeDate(1);
					// Clearing the cached rows first makes the download start from kindex 0,
					// because DownloadAdver uses the last row's kindex as its cursor.
					adapter_adver.adver_array.clear();
					if(sublist == 0) {
						// With the header present, the ListView's adapter is a
						// HeaderViewListAdapter, so the notify goes to the wrapped adapter.
						BaseAdapter home_adapter = (BaseAdapter)((HeaderViewListAdapter)listview_adver.getAdapter()).getWrappedAdapter();
						home_adapter.notifyDataSetChanged();
					}	else {
						((BaseAdapter)listview_adver.getAdapter()).notifyDataSetChanged();
					}
					// Passing true shows the progress view for this first page.
					DownloadAdver adver_task = new DownloadAdver(true);
					adver_task.execute(0);
					adver_task_array.add(adver_task);
				}
			}
		}
	}

	public void onDestroy() {
		// Cleared first so tasks still running see null and stop. cancel(false) lets a running
		// doInBackground finish, but onPostExecute is then not called.
		context = null;
		for(int i=0; i<adver_task_array.size(); i++) {
			if(adver_task_array.get(i) != null) {
				adver_task_array.get(i).cancel(false);
			}
		}
		for(int i=0; i<image_task_array.size(); i++) {
			if(image_task_array.get(i) != null) {
				image_task_array.get(i).cancel(false);
			}
		}		
		super.onDestroy();
	}

	/**
	 * Dispatches by view id among header, drawer, news and settings entries.
	 */
	public void onClick(View view) {
		if(view.getId() == R.id.img_back) {
			onBackPressed();
		} else if(view.getId() == R.id.img_settings) {
			DrawerLayout drawer_layout = (DrawerLayout)findViewById(R.id.drawer_layout);
			drawer_layout.openDrawer(Gravity.RIGHT);
		} else if(view.getId() == R.id.lin_news_content) {
			// Reads the kindex tag set by runnable_news.
			int news_index = (Integer)findViewById(R.id.lin_news_content).getTag();
			Intent intent = new Intent(context, ViewNewsActivity.class);
			intent.putExtra(ViewNewsActivity.EXTRA_NEWS_INDEX, news_index);
			startActivity(intent);
		} else if(view.getId() == R.id.st1 || view.getId() == R.id.img_basket) {
			// Opens sign-in only when no mobile number is stored; otherwise the click does
			// nothing.
			if(Main.mobile.length() == 0) {
				Intent intent = new Intent(context, SigninActivity.class);
				startActivity(intent);
			}
		} else if(view.getId() == R.id.st2) {
			// Opens a new instance of this activity in bookmark mode; with no sublist extra it
			// gets sublist 0.
			Intent intent = new Intent(context, HomeActivity.class);
			intent.putExtra(EXTRA_ACTION, ACTION_SHOW_BOOKMARK);
			startActivity(intent);
		} else if(view.getId() == R.id.st3) {
			Intent intent = new Intent(context, HomeActivity.class);
			intent.putExtra(EXTRA_ACTION, ACTION_SHOW_RECENT_VISIT);
			startActivity(intent);
		} else if(view.getId() == R.id.st4) {
			// Builds a plain-text invite and lets the user pick an app from a chooser.
			Intent sendIntent = new Intent();	
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_title));
			sendIntent.setType("*/*");
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_description)+"\n"+"https://cafebazaar.ir/app/com.dalraria.mersa");
			context.startActivity(Intent.createChooser(sendIntent, ""));
		} else if(view.getId() == R.id.st5) {
			String channel_name = "example_channel";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("tg://resolve?domain="+channel_name));
			// Starts the viewer only if some installed app resolves the URI, so no
			// ActivityNotFoundException is raised.
			if(i.resolveActivity(getPackageManager()) != null){
				startActivity(i);
			}
		} else if(view.getId() == R.id.st6) {
			// Opens a fixed post by its index.
			Intent intent = new Intent(context, ViewPostActivity.class);
			intent.putExtra(ViewPostActivity.EXTRA_NEWS_INDEX, 31);
			startActivity(intent);
		} else if(view.getId() == R.id.st7) {
			Intent intent = new Intent(context, ViewPostActivity.class);
			intent.putExtra(ViewPostActivity.EXTRA_NEWS_INDEX, 30);
			startActivity(intent);
		} else if(view.getId() == R.id.st8) {
			Intent intent = new Intent(context, ViewPostActivity.class);
			intent.putExtra(ViewPostActivity.EXTRA_NEWS_INDEX, 66);
			startActivity(intent);
		}
	}

	/**
	 * Runs on a background thread: registers a user when no password code is stored, then replaces
	 * the cached news of kinds 1 and images.
	 */
	private class UpdateTask extends AsyncTask<Integer,Integer,Boolean> {
		protected Boolean doInBackground(Integer... input) {
			boolean result = true;
			if(Routins.isNetworkAvailable(getBaseContext()) == false) {
				result = false;
			} else {
				// The reply is split on '~' as "signup~code~index"; saving it in SharedPreferences
				// lets later launches skip this request.
				if(Main.password_code.length() == 0) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("action", "signup"));
					String server_response = Routins.sendData(params);
					if(server_response.length() > 0) {
						String[] line = server_response.split("~");
						if(line[0].equals("signup")) {
							Main.password_code = line[1];
							Main.user_index = Integer.valueOf(line[2]);
							SharedPreferences settings = getSharedPreferences(Main.SETTINGS, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(Main.PASSWORD_CODE, Main.password_code); 
							editor.putInt(Main.USER_INDEX, Main.user_index); 	
							editor.commit();						
						}
					}
				}

				// The reply has one row per line with '~' fields, and only rows starting with
				// "news" are kept. Old kind 1 rows are deleted only when the reply is non-empty,
				// so a failed request keeps the cache. "::" in des becomes a newline.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "news"));
				params.add(new BasicNameValuePair("kind", "1"));
				String server_result = Routins.sendData(params);
				if(server_result.length() > 0) {
					Main.db.runSql("delete from news where (kind='1')");
					String[] row = server_result.split("\n");
					for(int i=0; i<row.length; i++) {
						String[] line = row[i].split("~");
						if(line[0].equals("news")) {
							News news = new News();
							news.note = line[1];
							news.des = line[2];
							news.d1 = line[3];
							news.d3 = line[4];
							news.kind = line[5];
							news.kindex = Integer.valueOf(line[6]);
							news.des = news.des.replace("::", "\n");
							Main.db.addNews(news);
						}
					}
				}

				// Same refresh for the images kind.
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "news"));
				params.add(new BasicNameValuePair("kind", "images"));
				server_result = Routins.sendData(params);
				if(server_result.length() > 0) {
					Main.db.runSql("delete from news where (kind='images')");
					String[] row = server_result.split("\n");
					for(int i=0; i<row.length; i++) {
						String[] line = row[i].split("~");
						if(line[0].equals("news")) {
							News news = new News();
							news.note = line[1];
							news.des = line[2];
							news.d1 = line[3];
							news.d3 = line[4];
							news.kind = line[5];
							news.kindex = Integer.valueOf(line[6]);
							news.des = news.des.replace("::", "\n");
							Main.db.addNews(news);
						}
					}
				}				
			} 
			return result;
		}
	}

	/**
	 * Fetches the page of adverts that follows the last loaded row, caches it and appends it to
	 * the list.
	 */
	private class DownloadAdver extends AsyncTask<Integer,Integer,List<AdverData>> {
		private boolean show_progress = false;

		public DownloadAdver(boolean show_progress) {
			this.show_progress = show_progress;
		}

		protected List<AdverData> doInBackground(Integer... input) {
			List<AdverData> result = new ArrayList<AdverData>(0);
			// Returns null when the activity is gone or another load is running; onPostExecute
			// treats null as nothing to add.
			if(context == null) {
				result = null;
			} else if(is_loading == true) {
				result = null;
			} else {
				is_loading = true;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "adver"));
				// The cursor is the last row's kindex, or 0 for an empty list; if the last row's
				// kindex is 120, the request sends kindex=120 with the sublist.
				int kindex = 0;
				if(adapter_adver.adver_array.size() > 0)
					kindex = adapter_adver.adver_array.get(adapter_adver.adver_array.size() - 1).kindex;
				params.add(new BasicNameValuePair("kindex", String.valueOf(kindex)));
				params.add(new BasicNameValuePair("sublist", String.valueOf(sublist)));
				String server_result = Routins.sendData(params);
				if(server_result.length() > 0) {
					String[] row = server_result.split("\n");
					Adver adver = new Adver();
					for(int i=0; i<row.length; i++) {
						// Checked for each row so a destroyed activity stops early with null.
						if(context == null) {
							result = null;
							break;
						}
						String[] line = row[i].split("~");
						// Each "adver" row has thirteen '~' fields, kindex last. Deleting before
						// adding keeps one cached row per kindex across repeated downloads.
						if(line[0].equals("adver")) {
							adver = new Adver();
							adver.kname = line[1];
							adver.des = line[2];
							adver.price = Integer.valueOf(line[3]);
							adver.sublist = Integer.valueOf(line[4]);
							adver.d1 = line[5];
							adver.d2 = line[6];
							adver.data1 = line[7];
							adver.data2 = line[8];
							adver.data3 = line[9];
							adver.data4 = line[10];
							adver.data5 = line[11];
							adver.kindex = Integer.valueOf(line[12]);
							AdverData data = createAdver(adver);
							result.add(data);
							Main.db.runSql("delete from adver where (kindex='"+adver.kindex+"')");
							Main.db.addAdver(adver);
						}
					}
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread before doInBackground.
		 */
		protected void onPreExecute() {
			if(show_progress == true) {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}		

		protected void onPostExecute(List<AdverData> result) {
			if(context != null) {
				if(show_progress == true) {
					findViewById(R.id.progress).setVisibility(View.GONE);
				}
				// Cleared on the UI thread so the next scroll can request another page.
				is_loading = false;
				// An empty page leaves the list untouched, so that its layout asks for no further page.
				if(result != null && result.size() > 0) {
					for(int i=0; i<result.size(); i++) {
						adapter_adver.adver_array.add(result.get(i));
						// The icon task gets the index just added: if the list held 10 rows, the
						// new row is 10.
						DownloadAdverIcon task = new DownloadAdverIcon(adapter_adver.adver_array.size() - 1);
						task.execute(0);
						image_task_array.add(task);
					}
					findViewById(R.id.txt_no_adver).setVisibility(View.GONE);
					if(sublist == 0) {
						BaseAdapter home_adapter = (BaseAdapter)((HeaderViewListAdapter)listview_adver.getAdapter()).getWrappedAdapter();
						home_adapter.notifyDataSetChanged();
					} else {
						((BaseAdapter)listview_adver.getAdapter()).notifyDataSetChanged();
					}
				}
			}
		}		
	}

	/**
	 * Loads one row's image, from the file cache or the server, and sets it on the row at
	 * position.
	 */
	private class DownloadAdverIcon extends AsyncTask<Integer,Integer,Bitmap> {
		private int position;

		public DownloadAdverIcon(int position) {
			this.position = position;
		}

		protected Bitmap doInBackground(Integer... input) {
			Bitmap result = null;
			if(context != null && Routins.isNetworkAvailable(context) == true) {
				// A null from adverImageFile for names outside the image folder loads nothing; an
				// existing file skips the download before decoding.
				File img = adverImageFile(adapter_adver.adver_array.get(position).d1);
				if(img != null) {
					if(img.exists() == false) {
						String url = "http://www.sweetshop.example/images/store/" + adapter_adver.adver_array.get(position).d1;
						Routins.downloadFile(context, url, img.getAbsolutePath());
					}
					result = BitmapFactory.decodeFile(img.getAbsolutePath());
				}
			}
			return result;
		}

		protected void onPreExecute() {
			super.onPreExecute();			
		}		

		protected void onPostExecute(Bitmap result) {
			if(context != null && result != null) {
				// The header check decides which adapter to notify, as in the other tasks.
				adapter_adver.adver_array.get(position).icon = result;
				if(sublist == 0) {
					BaseAdapter home_adapter = (BaseAdapter)((HeaderViewListAdapter)listview_adver.getAdapter()).getWrappedAdapter();
					home_adapter.notifyDataSetChanged();
				}
				else 
					((BaseAdapter)listview_adver.getAdapter()).notifyDataSetChanged();
			}
		}		
	}	

	/**
	 * Resolves name under MEDIA_PATH/adver. Comparing canonical paths with a trailing separator
	 * rejects names like "../x" and siblings like "adver2/x"; an IOException or a rejected name
	 * returns null.
	 */
	private File adverImageFile(String name) {
		File base = new File(Main.MEDIA_PATH+"/adver");
		File file = new File(base, name);
		try {
			String base_path = base.getCanonicalPath() + File.separator;
			if(file.getCanonicalPath().startsWith(base_path))
				return file;
		} catch(IOException e) {
		}
		return null;
	}

	/**
	 * Returns null once context is null. Icon order: the advert's own bitmap, else the default
	 * drawable when d1 is empty, else the cached file, else the default. The bookmark flag is set
	 * from the bookmark table count. The price is grouped in English format, so 1500000 becomes
	 * "1,500,000".
	 */
	private AdverData createAdver(Adver adver) {
		AdverData data = null;
		if(context == null)
			data = null;
		else {
			data = new AdverData();
			if(adver.icon != null) {
				data.icon = adver.icon;
			} else {
				if(adver.d1.length() == 0) {
					data.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic_large);
				} else if(adver.d1.length() > 0) {
					File img = adverImageFile(adver.d1);
					if(img != null && img.exists() == true) {
						data.icon = BitmapFactory.decodeFile(img.getAbsolutePath());
					} else {
						data.icon = BitmapFactory.decodeResource(getResources(), R.drawable.pic_large);
					}
				}
			}
			if(Main.db.takeCount("bookmark", "where (adver_index='"+adver.kindex+"')") > 0) {
				data.bookmark = true;
			}
			data.kindex = adver.kindex;
			data.d1 = adver.d1;
			data.title = adver.kname;
			data.price = NumberFormat.getInstance(Locale.ENGLISH).format(adver.price);
		}
		return data;
	}
}
