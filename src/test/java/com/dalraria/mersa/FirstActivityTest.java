/*
 * Checks the splash screen's timing and links. With frames paused, the clock is stepped to one
 * millisecond before each reveal time and then exactly to it, showing that the background, logo
 * and link appear at 500, 600 and 2000 ms and that home opens at 3500 ms. Other tests tap through
 * early, or open an advert from a link only when its kindex belongs to a stored row.
 */
package com.dalraria.mersa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

public class FirstActivityTest extends AppTest
{
	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	private static void waitUntil(long time)
	{
		// The target must lie ahead of the current uptime; the span is cast to int because the
		// spans here are small.
		advance((int)(time - SystemClock.uptimeMillis()));
	}

	@Test
	public void splashRevealsItsViewsThenOpensHome()
	{
		// Paused, Robolectric's frames no longer move the clock on by the length of the fade-ins.
		ShadowChoreographer.setPaused(true);
		// Taken before start, so every reveal time is measured from just before the activity was
		// created.
		long created = SystemClock.uptimeMillis();
		FirstActivity activity = start(FirstActivity.class, LAUNCHER);
		int[] ids = {R.id.img_back, R.id.img_logo, R.id.txt_link};
		int[] shown_at = {500, 600, 2000};
		for (int i = 0; i < ids.length; i++)
		{
			waitUntil(created + shown_at[i] - 1);
			assertEquals(View.INVISIBLE, activity.findViewById(ids[i]).getVisibility());
			waitUntil(created + shown_at[i]);
			assertEquals(View.VISIBLE, activity.findViewById(ids[i]).getVisibility());
		}
		waitUntil(created + 3499);
		// One millisecond early, nothing has been started yet.
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitUntil(created + 3500);
		started(HomeActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapsSkipTheWaitOrOpenTheSite()
	{
		FirstActivity activity = start(FirstActivity.class, LAUNCHER);
		activity.findViewById(R.id.txt_link).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.sweetshop.example", browser.getDataString());
		activity.findViewById(R.id.img_logo).performClick();
		started(HomeActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void advertLinkOpensOnlyAStoredAdvert()
	{
		Adver adver = new Adver();
		adver.kindex = 105;
		adver.kname = "Carrot cake";
		// The row goes into the database before the link opens, because only stored adverts are
		// accepted.
		Main.db.addAdver(adver);
		ActivityController<FirstActivity> link = Robolectric.buildActivity(FirstActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(Main.MAIN_URL + "/?kindex=105"))).setup();
		assertEquals(105, started(ViewAdverActivity.class).getIntExtra(ViewAdverActivity.EXTRA_ADVER_INDEX, 0));
		// The system ends the finishing splash; home must not open over the advert.
		assertTrue(link.get().isFinishing());
		// Destroying the splash must cancel its pending start of home; the 3500 ms advance then
		// shows that nothing fired.
		link.pause().stop().destroy();
		advance(3500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// 106 is not stored and cake is not a number, so neither link opens anything.
		for (String kindex : new String[] {"106", "cake"})
		{
			start(FirstActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Main.MAIN_URL + "/?kindex=" + kindex)));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}
}
