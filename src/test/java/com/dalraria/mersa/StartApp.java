/*
 * Drives the app's real start-up path under Robolectric and prints the home screen instead of
 * asserting on it. The launcher activity named for the package is started first. After
 * advance(3500), HomeActivity is started with the intent from started(HomeActivity.class). Its
 * header, advert rows and news line are then read back through their views and adapters.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does, against the stand-in site, and prints the home screen.
 * Left out of the plain test run: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTest
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		startSite();
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager, so whichever activity the manifest marks as
		// launcher is the one started.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start((Class<Activity>)Class.forName(launcher.getComponent().getClassName()), launcher);
		advance(3500);
		HomeActivity home = start(HomeActivity.class, started(HomeActivity.class));

		ListView list = (ListView)home.findViewById(R.id.listview_adver);
		// Position 0 is the header, because the list's adapter is a HeaderViewListAdapter; the
		// category grid and picture pager sit inside that header.
		View header = list.getAdapter().getView(0, null, list);
		GridView grid = (GridView)header.findViewById(R.id.listview_sublist);
		StringBuilder categories = new StringBuilder();
		// A separator goes in only once the builder holds text, so categories A and B print as "A,
		// B".
		for (Sublist sublist : ((SublistAdapter)grid.getAdapter()).sublist_array)
			categories.append(categories.length() == 0 ? "" : ", ").append(sublist.title);
		System.out.println("Header: " + ((ViewPager)header.findViewById(R.id.viewpager_image)).getAdapter().getCount()
				+ " pictures; categories: " + categories);
		System.out.println("Adverts:");
		for (AdverData row : ((AdverAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).adver_array)
			System.out.println("  " + row.title + "  " + row.price);
		// The news strip shows only once news is stored, so its text is read just when it is
		// visible.
		boolean ticker = home.findViewById(R.id.lin_news).getVisibility() == View.VISIBLE;
		System.out.println("News: " + (ticker ? ((TextView)home.findViewById(R.id.txt_news)).getText() : "(none stored yet)"));
	}
}
