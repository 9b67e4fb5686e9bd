/*
 * Checks the application class. At start it must create the database tables, create the media
 * folders with .nomedia markers, and load the user settings, which default to 0 and empty strings.
 * An upgrade must clear the tables, the settings and the advert pictures. A crash handler,
 * installed only when is_test is false, writes the exception and its stack to error.txt under
 * APP_PATH and ends the process.
 */
package com.dalraria.mersa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends AppTest
{
	@Test
	public void startOpensTablesAndMediaFoldersWithNoSettings()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
		Set<String> tables = new HashSet<>();
		// Reads the table names straight from sqlite_master, SQLite's catalogue, through the open
		// read handle.
		Cursor cursor = Main.db.db_read.rawQuery("select name from sqlite_master where type='table'", null);
		while (cursor.moveToNext())
			tables.add(cursor.getString(0));
		cursor.close();
		assertTrue(tables.toString(), tables.containsAll(Set.of("news", "adver", "user", "bookmark", "recent_visit")));
		assertTrue(new File(Main.MEDIA_PATH + "/adver/.nomedia").isFile());
		assertTrue(new File(Main.MEDIA_PATH + "/news/.nomedia").isFile());
		assertEquals(0, Main.user_index);
		assertEquals("", Main.password_code);
		assertEquals("", Main.mobile);
	}

	@Test
	public void startReadsStoredSettings()
	{
		Main app = (Main)RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the onCreate right after it reads the new values.
		app.getSharedPreferences("settings", 0).edit().putInt("user_index", 7).putString("password_code", "c0de").putString("mobile", "09121234567").commit();
		// Calling onCreate directly reloads the static fields from the preferences.
		app.onCreate();
		assertEquals(7, Main.user_index);
		assertEquals("c0de", Main.password_code);
		assertEquals("09121234567", Main.mobile);
	}

	@Test
	public void upgradeEmptiesTablesSettingsAndAdverPictures() throws Exception
	{
		Main.db.addAdver(new Adver());
		Main.password_code = "c0de";
		File picture = new File(Main.MEDIA_PATH + "/adver/cake.png");
		assertTrue(picture.createNewFile());
		// media/sublist and media/temp are not there.
		Main.db.onUpgrade(Main.db.db_write, 1, 2);
		assertEquals(0, Main.db.takeCount("adver", ""));
		// After the upgrade the stored password_code is an empty string, not missing.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("password_code", null));
		assertFalse(picture.exists());
	}

	@Test
	public void crashIsReportedToErrorFileOnlyWhenNotTesting() throws Exception
	{
		Main app = (Main)RuntimeEnvironment.getApplication();
		assertTrue(Main.is_test);
		// is_test is cleared only for this onCreate, so that the crash handler gets installed, and
		// is set again right after.
		Main.is_test = false;
		app.onCreate();
		Main.is_test = true;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler is kept in a local and the default is cleared, so a handler that ends the
		// process is not left installed for later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The report ends the process: the exit is turned into an exception here.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken", new RuntimeException("cause")));
			fail("the process did not end");
		}
		catch (SecurityException e)
		{
			// The handler passes status 0 to System.exit.
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			System.setSecurityManager(null);
		}
		File report = new File(Main.APP_PATH + "/error.txt");
		String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		// The report starts with the exception line and a blank line, then stack frames written as
		// file>>method>>.
		assertTrue(text, text.startsWith("java.lang.IllegalStateException: broken\n\nMainTest.java>>crashIsReportedToErrorFileOnlyWhenNotTesting>>"));
		app.onCreate();
		// A fresh start deletes the report.
		assertFalse(report.exists());
	}
}
