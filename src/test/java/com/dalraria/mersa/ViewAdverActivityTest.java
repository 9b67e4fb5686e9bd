package com.dalraria.mersa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ViewAdverActivityTest extends AppTest
{
	/**
	 * Only kindex and d2 vary between the saved adverts; the test expects a non-empty d2 to give
	 * two arrow views and an empty d2 to give none.
	 */
	static Adver store(int kindex, String d2)
	{
		Adver adver = new Adver();
		adver.kindex = kindex;
		adver.kname = "Carrot cake";
		// The page shows "::" as a line break, as the description check below expects.
		adver.des = "Fresh::Kept cool";
		adver.price = 120000;
		adver.d1 = "cake.png";
		adver.d2 = d2;
		Main.db.addAdver(adver);
		return adver;
	}

	static ViewAdverActivity open(int kindex)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAdverActivity.class);
		// ViewAdverActivity learns which advert to show from this extra key.
		intent.putExtra("extra_adver_index", kindex);
		return start(ViewAdverActivity.class, intent);
	}

	private static int icon(ViewAdverActivity activity)
	{
		// Robolectric records the resource each drawable was built from, so the test can tell the
		// filled and white bookmark icons apart.
		return shadowOf(((ImageView)activity.findViewById(R.id.img_bookmark)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void advertPageShowsRecordsBookmarksAndShares() throws Exception
	{
		startSite();
		store(104, "box.png");
		store(105, "");
		ViewAdverActivity activity = open(104);
		assertEquals("Carrot cake", ((TextView)activity.findViewById(R.id.txt_kname)).getText().toString());
		assertEquals("Fresh\nKept cool", ((TextView)activity.findViewById(R.id.txt_des)).getText().toString());
		assertEquals(2, ((LinearLayout)activity.findViewById(R.id.lin_arrow)).getChildCount());
		assertEquals(0, ((LinearLayout)open(105).findViewById(R.id.lin_arrow)).getChildCount());
		// A second visit to 104 must not add a row: the checks expect one row for 104 and two in
		// all, one per advert opened.
		open(104);
		assertEquals(1, Main.db.searchRecentVisit("where (adver_index='104')").size());
		assertEquals(2, Main.db.searchRecentVisit("").size());

		assertEquals(R.drawable.bookmark_white, icon(activity));
		// Each click flips the bookmark, first adding the row and the filled icon, then removing
		// both.
		activity.findViewById(R.id.img_bookmark).performClick();
		assertEquals(1, Main.db.takeCount("bookmark", "where (adver_index='104')"));
		assertEquals(R.drawable.bookmark, icon(activity));
		activity.findViewById(R.id.img_bookmark).performClick();
		assertEquals(0, Main.db.takeCount("bookmark", ""));
		assertEquals(R.drawable.bookmark_white, icon(activity));

		// Earlier activity starts are cleared, so the next started intent read is the share
		// chooser.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		activity.findViewById(R.id.img_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real share intent as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Main.MAIN_URL + "/?kindex=104"));

		// The QR code of the advert comes from the site and shows below the text.
		assertTrue(new File(Main.MEDIA_PATH + "/adver/104_qr.png").isFile());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_qr).getVisibility());
		// A non-null bitmap shows the downloaded PNG was decoded, not merely that the view was
		// made visible.
		assertNotNull(((BitmapDrawable)((ImageView)activity.findViewById(R.id.img_qr)).getDrawable()).getBitmap());
	}
}
