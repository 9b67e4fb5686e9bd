/*
 * Drives HomeActivity against the site server or offline, and asserts both on the list's adapter
 * and on the rows the app wrote through Main.db. The helpers unwrap the header-wrapped adapter,
 * read view text, and filter the server's recorded form posts by their action field. The tests
 * cover advert paging and caching, the offline fallback, sign-up and news replacement, the header
 * pager and category grid, the news ticker, the drawer menu links, and the bookmark and
 * recent-visit lists with their delete buttons.
 */
package com.dalraria.mersa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends AppTest
{
	private static ListView list(HomeActivity activity)
	{
		return (ListView)activity.findViewById(R.id.listview_adver);
	}

	private static AdverAdapter adverts(HomeActivity activity)
	{
		// With a header present the ListView wraps the adapter, so the wrapped adapter is taken;
		// otherwise the adapter is cast directly.
		ListAdapter adapter = list(activity).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		return (AdverAdapter)adapter;
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private List<Map<String, String>> requests(String action)
	{
		// Each recorded request is a map of form fields, and the action field tells advert,
		// sign-up and news calls apart.
		return site.requests.stream().filter(form -> action.equals(form.get("action"))).collect(Collectors.toList());
	}

	private static Intent home()
	{
		return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
	}

	@Test
	public void homeListLoadsPagesStoresRowsAndIcons() throws Exception
	{
		startSite();
		HomeActivity activity = start(HomeActivity.class);
		AdverAdapter adapter = adverts(activity);
		// The first page holds 30 rows, and every one of them is also stored in the adver table.
		assertEquals(30, adapter.getCount());
		assertEquals(30, Main.db.takeCount("adver", ""));
		for (AdverData row : adapter.adver_array)
		{
			// Each row's d1 names a picture that must now sit in the adver media folder, and the
			// row's icon must already be decoded.
			assertTrue(row.d1, new File(Main.MEDIA_PATH + "/adver/" + row.d1).isFile());
			assertTrue(row.icon != null);
		}
		// The first page is requested with kindex 0.
		assertEquals("0", requests("adver").get(0).get("kindex"));

		// The last row's kindex becomes the cursor for the next page, which must bring only lower,
		// older kindex values.
		int cursor = adapter.adver_array.get(29).kindex;
		ListView list = list(activity);
		list.setSelection(list.getCount() - 1);
		// Scrolling to the bottom asks for the next page. Each round sleeps for real so the
		// background thread can work, then advances the clock so the looper delivers the results.
		// It stops once 40 rows arrive or after 200 rounds.
		for (int i = 0; i < 200 && adapter.getCount() < 40; i++)
		{
			Thread.sleep(10);
			advance(20);
		}
		// Past the catalogue's end an empty page comes back, and the list asks for no more.
		for (int i = 0; i < 20; i++)
		{
			settle();
			advance(20);
		}
		// After the empty page the request count must stay the same through a further second.
		int asked = requests("adver").size();
		advance(1000);
		settle();
		assertEquals(asked, requests("adver").size());
		assertEquals(String.valueOf(cursor), requests("adver").get(1).get("kindex"));
		assertEquals(40, adapter.getCount());
		// Rows 30 to 39 all come from the second page, so each is older than the cursor.
		for (int i = 30; i < 40; i++)
			assertTrue(adapter.adver_array.get(i).kindex < cursor);
		assertEquals(40, Main.db.takeCount("adver", ""));
	}

	@Test
	public void homeListOfflineShowsCachedRowsOrSaysSo() throws Exception
	{
		// Offline with an empty table, the no-adverts text is shown.
		HomeActivity activity = start(HomeActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_adver).getVisibility());
		// Twelve rows, kindex 101 to 112, are stored. Offline only 10 are shown, highest first, so
		// row 0 is 112.
		for (int kindex = 101; kindex <= 112; kindex++)
			ViewAdverActivityTest.store(kindex, "");
		// A picture downloaded earlier is read from the adver folder, under the name it was saved as.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(Main.MEDIA_PATH + "/adver/cake.png"));
		activity = start(HomeActivity.class);
		assertEquals(10, adverts(activity).getCount());
		assertEquals(112, adverts(activity).adver_array.get(0).kindex);
		// The width matches the 40-pixel image written above, so the icon was decoded from the
		// cached file.
		assertEquals(40, adverts(activity).adver_array.get(0).icon.getWidth());
		assertEquals(View.GONE, activity.findViewById(R.id.txt_no_adver).getVisibility());
	}

	@Test
	public void signUpOnceAndReplaceNews() throws Exception
	{
		startSite();
		// A kind 1 news row with kindex 999 that the first start must remove.
		News stale = new News();
		stale.kindex = 999;
		stale.kind = "1";
		Main.db.addNews(stale);
		start(HomeActivity.class);
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		// Sign-up stores the password code both in Main and in the settings preferences, together
		// with the user index 1 the server returns.
		assertFalse(Main.password_code.isEmpty());
		assertEquals(Main.password_code, settings.getString("password_code", ""));
		assertEquals(1, settings.getInt("user_index", 0));
		assertTrue(Main.db.searchNews("where (kindex='999')").isEmpty());
		// The server's news replaces the table: three rows of kind 1 and three pictures of kind
		// images.
		assertEquals(3, Main.db.searchNews("where (kind='1')").size());
		assertEquals(3, Main.db.searchNews("where (kind='images')").size());

		((Main)RuntimeEnvironment.getApplication()).onCreate();
		// The application's onCreate has just reloaded the settings. A single signup request after
		// two starts shows that a stored code skips sign-up.
		start(HomeActivity.class);
		assertEquals(1, requests("signup").size());
		assertEquals(4, requests("news").size());
	}

	@Test
	public void headerShowsNewsPicturesAndOpensCategories() throws Exception
	{
		startSite();
		// The header is checked on a second start, after the first start has stored the news.
		start(HomeActivity.class);
		HomeActivity activity = start(HomeActivity.class);
		ListView list = list(activity);
		// Position 0 of the wrapped adapter is the header; settle lets its picture downloads
		// finish.
		View header = list.getAdapter().getView(0, null, list);
		settle();
		assertEquals(3, ((ViewPager)header.findViewById(R.id.viewpager_image)).getAdapter().getCount());
		assertTrue(new File(Main.MEDIA_PATH + "/news/banner3.png").isFile());
		LinearLayout dots = (LinearLayout)header.findViewById(R.id.lin_arrow);
		assertEquals(3, dots.getChildCount());
		// Only the first dot uses the light drawable, marking the page on show.
		for (int i = 0; i < 3; i++)
			assertEquals(i == 0 ? R.drawable.circle_arrow_light : R.drawable.circle_arrow,
					shadowOf(((ImageView)dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		((GridView)header.findViewById(R.id.listview_sublist)).performItemClick(null, 2, 2);
		// Clicking grid position 2 opened the list with sublist 3, so categories are numbered from
		// one.
		assertEquals(3, started(HomeActivity.class).getIntExtra("sublist", 0));
	}

	@Test
	public void categoryListShowsOnlyItsAdverts() throws Exception
	{
		startSite();
		// The sublist extra limits the list to that category and is sent to the server with the
		// advert request.
		HomeActivity activity = start(HomeActivity.class, home().putExtra("sublist", 3));
		assertEquals(10, adverts(activity).getCount());
		for (AdverData row : adverts(activity).adver_array)
			assertEquals(3, Main.db.searchAdver("where (kindex='" + row.kindex + "')").get(0).sublist);
		assertEquals("3", requests("adver").get(0).get("sublist"));
	}

	@Test
	public void newsTickerRotatesAndOpensTheItem() throws Exception
	{
		startSite();
		start(HomeActivity.class);
		HomeActivity activity = start(HomeActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_news).getVisibility());
		assertEquals("Holiday opening hours", text(activity, R.id.txt_news));
		// The ticker moves to the next item every 6000 ms.
		advance(6000);
		assertEquals("Free delivery over 500,000", text(activity, R.id.txt_news));
		advance(6000);
		assertEquals("New saffron cakes this week", text(activity, R.id.txt_news));
		activity.findViewById(R.id.lin_news_content).performClick();
		// The started intent is given to a real ViewNewsActivity to check what it shows.
		ViewNewsActivity news = start(ViewNewsActivity.class, started(ViewNewsActivity.class));
		assertEquals("New saffron cakes this week", text(news, R.id.txt_title));
		assertTrue(text(news, R.id.txt_desc).contains("\nOrder by noon"));
		assertEquals(View.VISIBLE, news.findViewById(R.id.img_d1).getVisibility());
		assertEquals(View.VISIBLE, news.findViewById(R.id.img_d3).getVisibility());
		// Kept where the next opening looks for them.
		assertTrue(new File(Main.MEDIA_PATH + "/news/banner1.png").isFile());
	}

	@Test
	public void drawerMenuPostsComeFromTheSite() throws Exception
	{
		startSite();
		HomeActivity activity = start(HomeActivity.class);
		// Each item passes a fixed post index, and the title comes from the site's reply, so a
		// wrong index shows up as a wrong title.
		int[] items = {R.id.st6, R.id.st7, R.id.st8};
		int[] posts = {31, 30, 66};
		String[] titles = {"About us", "Contact us", "How to order"};
		ViewPostActivity post = null;
		for (int i = 0; i < items.length; i++)
		{
			activity.findViewById(items[i]).performClick();
			Intent intent = started(ViewPostActivity.class);
			assertEquals(posts[i], intent.getIntExtra("extra_news_index", 0));
			post = start(ViewPostActivity.class, intent);
			assertEquals(titles[i], text(post, R.id.txt_title));
		}
		assertEquals("Pick your products, sign in with your mobile and confirm the basket.\nWe call you to arrange delivery.", text(post, R.id.txt_desc));
	}

	@Test
	public void drawerMenuOpensListsInviteAndChannel()
	{
		HomeActivity activity = start(HomeActivity.class);
		DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
		activity.findViewById(R.id.img_settings).performClick();
		// The drawer does not slide by itself here: computeScroll and clock steps drive it until
		// it reports open, for at most 100 frames.
		for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.RIGHT); i++)
		{
			drawer.computeScroll();
			advance(16);
		}
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

		activity.findViewById(R.id.st2).performClick();
		assertEquals(HomeActivity.ACTION_SHOW_BOOKMARK, started(HomeActivity.class).getStringExtra("action"));
		activity.findViewById(R.id.st3).performClick();
		assertEquals(HomeActivity.ACTION_SHOW_RECENT_VISIT, started(HomeActivity.class).getStringExtra("action"));
		activity.findViewById(R.id.st4).performClick();
		// Sharing goes through a chooser, so the real intent is in the chooser's EXTRA_INTENT.
		Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.invite_description)));

		// With no app that handles the channel link, the tap starts nothing. Once a handler is
		// registered, the same tap opens the link.
		activity.findViewById(R.id.st5).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Open";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_channel")), chat);
		activity.findViewById(R.id.st5).performClick();
		assertEquals("tg", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	/**
	 * Shared body for the bookmark and recent-visit lists. Three adverts are stored and two are
	 * marked, and the list must show just those two behind a back button. Row 0 shares kindex 103,
	 * so 103 comes before 101.
	 */
	private void listShowsAndDeletes(String action, String table, IntConsumer add, int empty_text)
	{
		for (int kindex = 101; kindex <= 103; kindex++)
			ViewAdverActivityTest.store(kindex, "");
		add.accept(101);
		add.accept(103);
		HomeActivity activity = start(HomeActivity.class, home().putExtra("action", action));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_back).getVisibility());
		ListView list = list(activity);
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("?kindex=103"));
		// Each pass deletes row 0 and counts what remains, first 1 and then 0, in both the adapter
		// and the table.
		for (int left = 1; left >= 0; left--)
		{
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(View.VISIBLE, row.findViewById(R.id.lin_options).getVisibility());
			row.findViewById(R.id.img_delete).performClick();
			assertEquals(left, list.getAdapter().getCount());
			assertEquals(left, Main.db.takeCount(table, ""));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_adver).getVisibility());
		assertEquals(activity.getString(empty_text), text(activity, R.id.txt_no_adver));
	}

	@Test
	public void bookmarksListShowsAndDeletes()
	{
		listShowsAndDeletes(HomeActivity.ACTION_SHOW_BOOKMARK, "bookmark", kindex -> {
			Bookmark bookmark = new Bookmark();
			bookmark.adver_index = kindex;
			Main.db.addBookmark(bookmark);
		}, R.string.no_bookmark);
	}

	@Test
	public void recentVisitsListShowsAndDeletes()
	{
		listShowsAndDeletes(HomeActivity.ACTION_SHOW_RECENT_VISIT, "recent_visit", kindex -> {
			RecentVisit visit = new RecentVisit();
			visit.adver_index = kindex;
			Main.db.addRecentVisit(visit);
		}, R.string.no_recent_visit);
	}
}
