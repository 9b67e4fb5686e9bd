/*
 * Holds app-wide constants and static state: server addresses, storage paths under external
 * storage, saved user settings and one shared TableMain. onCreate clears the previous crash log,
 * installs the crash handler unless is_test is set, then calls initializeApp. That call creates
 * the media folders, replaces db with a freshly opened TableMain and loads user_index,
 * password_code and mobile from SharedPreferences.
 */
package com.dalraria.mersa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Main extends Application
{
	public static final String SEND_URL = "http://www.confectionery.example/server.php";
	public static final String MAIN_URL = "http://www.confectionery.example";
	public static boolean is_test = true;
	public static final String NEWLINE = "\n";
	public static final String SEPARATOR = "~";
	public static final String COMMA = "::";
	public static final String FONT_FARSI = "farsi.ttf";
	public static final String APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/mersa";
	public static final String MEDIA_PATH = APP_PATH + "/media";
	public static String last_download = "";
	/**
	 * These keep Java defaults (0 and null) until initializeApp reads them, which then falls back
	 * to 0 and empty strings when nothing is stored.
	 */
	public static int user_index;
	public static String password_code;
	public static String mobile;
	public static final String SETTINGS = "settings";
	public static final String USER_INDEX = "user_index";
	public static final String PASSWORD_CODE = "password_code";
	public static final String MOBILE = "mobile";
	public static TableMain db;

	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
	{
		public void uncaughtException(Thread thread, Throwable ex)
		{
			String s = ex.toString();
			StackTraceElement[] st = null;
			// The message comes from ex itself but the frames from its cause when there is one;
			// each frame is appended as file>>method>>line.
			if (ex.getCause() != null)
				st = ex.getCause().getStackTrace();
			else
				st = ex.getStackTrace();

			for (int i = 0; i < st.length; i++)
				s += "\n\n" + st[i].getFileName() + ">>" + st[i].getMethodName() + ">>" + st[i].getLineNumber();

			try
			{
				//*** create file
				File file = new File(APP_PATH + "/error.txt");
				file.createNewFile();

				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
				out.write(s);
				out.close();
			}
			catch (Exception e)
			{
				Log.e("msg", "error", e);
			}

			// Ends the process once the log is written or its failure logged.
			System.exit(0);
		}
	};

	@Override
	public void onCreate()
	{
		// Removing the old log at start means an error.txt found later was written after this
		// start.
		File file = new File(APP_PATH + "/error.txt");
		if (file.exists())
			file.delete();

		if (!is_test)
			Thread.setDefaultUncaughtExceptionHandler(handler);

		db = new TableMain(getBaseContext());
		db.open();

		// initializeApp closes the db just opened and opens a new one with the given context.
		initializeApp(this);

		super.onCreate();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		// Leaves db null; initializeApp opens it again.
		db.close();
		db = null;

		handler = null;
	}

	public static void initializeApp(Context context)
	{
		createAppMediaFolders();

		if (db != null)
			db.close();
		db = new TableMain(context);
		db.open();

		//*** get values
		SharedPreferences sh = context.getSharedPreferences(SETTINGS, MODE_PRIVATE);
		user_index = sh.getInt(USER_INDEX, 0);
		password_code = sh.getString(PASSWORD_CODE, "");
		mobile = sh.getString(MOBILE, "");
	}

	public static void createAppMediaFolders()
	{
		//*** app path
		File o = new File(APP_PATH);
		if (!o.exists())
			o.mkdirs();

		//*** media path
		o = new File(MEDIA_PATH);
		if (!o.exists())
			o.mkdirs();

		//*** adver path
		o = new File(MEDIA_PATH + "/adver");
		if (!o.exists())
			o.mkdirs();

		// A .nomedia file tells the Android media scanner to skip the folder; it is written only
		// if absent, and a failure is logged, not thrown.
		File o2 = new File(o.getAbsolutePath(), ".nomedia");
		try
		{
			if (!o2.exists())
			{
				FileOutputStream noMediaOutStream = new FileOutputStream(o2);
				noMediaOutStream.write(0);
				noMediaOutStream.close();
			}
		}
		catch (Exception e)
		{
			Log.e("msg", "error", e);
		}

		//*** news path
		o = new File(MEDIA_PATH + "/news");
		if (!o.exists())
			o.mkdirs();

		o2 = new File(o.getAbsolutePath(), ".nomedia");
		try
		{
			if (!o2.exists())
			{
				FileOutputStream noMediaOutStream = new FileOutputStream(o2);
				noMediaOutStream.write(0);
				noMediaOutStream.close();
			}
		}
		catch (Exception e)
		{
			Log.e("msg", "error", e);
		}
	}

	public static void showToast(Activity activity, String msg)
	{
		View toast_root = activity.getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(activity.getBaseContext());
		toast.setView(toast_root);

		// Messages over 40 characters stay up longer: 41 characters gives LENGTH_LONG, 40 gives
		// LENGTH_SHORT.
		if (msg.length() > 40)
			toast.setDuration(Toast.LENGTH_LONG);
		else
			toast.setDuration(Toast.LENGTH_SHORT);

		TextView tx = (TextView) toast.getView().findViewById(R.id.txt_toast);
		tx.setText(msg);
		Routins.applyTypeface(Routins.getParentView(toast.getView()), Routins.getTypeface(activity.getBaseContext()));
		toast.show();
	}
}
