/*
 * Splash screen that reveals its background, logo and link text in turn, then opens HomeActivity
 * and finishes after 3.5 seconds. A VIEW intent whose kindex query value names a stored advert
 * opens ViewAdverActivity at once instead. Taps on the logo or background skip the wait, and a tap
 * on the link opens a web page.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

public class FirstActivity extends Activity
{
	private Context context = null;
	/**
	 * The delayed steps below run on the thread that created this handler, so they may touch
	 * views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.first_activity);
		// All delays count from onCreate: background at 500 ms, logo at 600 ms, link at 2000 ms,
		// leave at 3500 ms.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// onDestroy clears context, so a step that fires after the activity is gone does
				// nothing.
				if (context != null)
				{
					findViewById(R.id.img_back).setVisibility(View.VISIBLE);
					findViewById(R.id.img_back).startAnimation(AnimationUtils.loadAnimation(context, R.anim.img_back));
				}
			}
		}, 500);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (context != null)
				{
					findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
					findViewById(R.id.img_logo).startAnimation(AnimationUtils.loadAnimation(context, R.anim.img_logo));
				}
			}
		}, 600);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (context != null)
				{
					findViewById(R.id.txt_link).setVisibility(View.VISIBLE);
					findViewById(R.id.txt_link).startAnimation(AnimationUtils.loadAnimation(context, R.anim.txt_link));
				}
			}
		}, 2000);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (context != null)
				{
					Intent intent = new Intent(context, HomeActivity.class);
					startActivity(intent);
					// Finishing removes the splash from the back stack, so Back from home does not
					// return here.
					finish();
				}
			}
		}, 3500);
		Routins.applyTypeface(Routins.getParentView(findViewById(R.id.txt_link)), Routins.getTypeface(this));

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action))
		{
			Uri uri = intent.getData();
			// Handles a VIEW link that carries a kindex query parameter; a value that is not an
			// integer opens nothing more.
			String value = uri.getQueryParameter("kindex");
			// A missing or empty value leaves the normal splash timeline running.
			if (value != null && value.length() != 0)
			{
				int kindex;
				try
				{
					kindex = Integer.valueOf(value);
				}
				catch (NumberFormatException e)
				{
					return;
				}
				// The parsed integer goes into the query, so kindex=42 becomes where
				// (kindex='42'); the advert opens only if at least one row matches.
				if (Main.db.searchAdver("where (kindex='" + kindex + "')").size() > 0)
				{
					Intent intent_ViewAdverActivity = new Intent(context, ViewAdverActivity.class);
					intent_ViewAdverActivity.putExtra(ViewAdverActivity.EXTRA_ADVER_INDEX, kindex);
					startActivity(intent_ViewAdverActivity);
					// Ends the splash, so that its timer does not open home over the advert.
					finish();
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Cleared before the superclass call, so pending delayed steps see null and skip.
		context = null;

		super.onDestroy();
	}

	/**
	 * Taps on logo or background go home at once, without waiting for the timer.
	 */
	public void onClick(View v)
	{
		if (v.getId() == R.id.txt_link)
		{
			Routins.showUrl("http://www.sweetshop.example", context);
		}
		else if (v.getId() == R.id.img_logo || v.getId() == R.id.img_back)
		{
			Intent intent = new Intent(context, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
