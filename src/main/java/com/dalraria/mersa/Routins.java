/*
 * Static helpers used across the activities, with one piece of shared state: the cached typeface.
 * The font helpers load the asset once and push it down view trees. The network helpers either
 * build a URL-encoded form, post it to Main.SEND_URL and read the reply as UTF-8, or stream a
 * download straight into a file. The rest wrap intents for viewing and sharing, keyboard hiding,
 * dp conversion, and date or time text.
 */
package com.dalraria.mersa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * Static helpers shared by the activities: fonts, sizes, network, sharing and dates.
 */
public class Routins
{
	/**
	 * getTypeface fills this on first use and nothing clears it, so the first context's assets
	 * serve the rest of the process.
	 */
	private static Typeface typeface = null;

	/** The app's font, read from its assets once and shared by every view that sets it. */
	public static Typeface getTypeface(Context context)
	{
		if (typeface == null)
			typeface = Typeface.createFromAsset(context.getAssets(), Main.FONT_FARSI);
		return typeface;
	}

	public static void setFont(Context context, TextView view)
	{
		view.setTypeface(getTypeface(context));
	}

	/**
	 * Sets the typeface on every TextView in the tree under view.
	 */
	public static void applyTypeface(View view, Typeface typeface)
	{
		// Recursion goes to any depth through ViewGroups; views that are neither a TextView nor a
		// ViewGroup are left untouched.
		if (view instanceof TextView)
			((TextView)view).setTypeface(typeface);
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
				applyTypeface(group.getChildAt(i), typeface);
		}
	}

	public static View getParentView(View view)
	{
		// Gives the top view of the window the view is in, not its direct parent.
		return view.getRootView();
	}

	public static int dipToPixels(Context context, int dip)
	{
		// The result is rounded, not truncated: 3 dip at density 1.5 is 4.5, which rounds to 5
		// pixels.
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, and that counts as offline instead of throwing.
		return info != null && info.isConnected();
	}

	/**
	 * Posts the pairs as a UTF-8 form to Main.SEND_URL; returns the reply's text, or "" when the
	 * request fails.
	 */
	public static String sendData(List<NameValuePair> params)
	{
		try
		{
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params)
			{
				// An ampersand goes only between pairs, so one pair gives name=value and an empty
				// list gives an empty body.
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection)new URL(Main.SEND_URL).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// A status other than 200 yields the same empty string as an exception does, so
			// callers see an empty reply either way.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns -1. The bytes are collected first and decoded once, so a
			// multi-byte UTF-8 character split across two buffers stays intact.
			for (int n; (n = in.read(buffer)) > 0;)
				reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		}
		catch (Exception e)
		{
			Log.e("msg", "error", e);
			return "";
		}
	}

	/**
	 * Saves what url answers to path; a failed download leaves no file behind.
	 */
	public static void downloadFile(Context context, String url, String path)
	{
		File file = new File(path);
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			// On a status other than 200 nothing is opened for writing, so no file is created and
			// an existing file at path stays as it was.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		}
		catch (Exception e)
		{
			Log.e("msg", "error", e);
			// This also runs when the exception comes before the output stream opened; delete then
			// just returns false.
			file.delete();
		}
	}

	public static void showUrl(String url, Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Sends the advert's name, price and link, in the form FirstActivity opens, through a chooser.
	 */
	public static void shareAdver(Context context, Adver adver)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, adver.kname);
		// Example: kindex 105 named Carrot cake at price 2000 gives three lines: the name, then
		// 2000, then MAIN_URL followed by /?kindex=105.
		intent.putExtra(Intent.EXTRA_TEXT, adver.kname + "\n" + adver.price + "\n" + Main.MAIN_URL + "/?kindex=" + adver.kindex);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
	}

	public static void hideKeypad(Context context, View view)
	{
		InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was shown; the view only supplies the window token.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Today's date; form 1, the only one the callers use, is year/month/day.
	 */
	public static String takeDate(int form)
	{
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
		return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date());
	}

	/**
	 * Seconds as m:ss, e.g. 120 gives 2:00.
	 */
	public static String converNumberIntoTime(int seconds)
	{
		// %02d pads the seconds, so 119 gives 1:59. Minutes have no cap, so 3600 gives 60:00.
		return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
	}
}
