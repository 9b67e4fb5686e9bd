/*
 * Base class for the Robolectric tests. Before each test it sends AsyncTask work to one background
 * thread while counting the tasks still outstanding, resets the download marker and turns the
 * network off. After each test it stops the site server and wipes Main.APP_PATH. settle drains the
 * main looper and that counter together, so start returns only after an activity's background work
 * and the UI updates posted from it are done. Tests that need the network call startSite first.
 */
package com.dalraria.mersa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import site.SiteServer;

/**
 * Starts activities as the app does and waits for their AsyncTasks, which run one at a time on a
 * real thread, as the app's own serial executor runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	/**
	 * Shared by all tests in the process. It rises on submit and falls in finally, so a task that
	 * throws still counts as finished.
	 */
	private static final AtomicInteger pending = new AtomicInteger();
	/**
	 * One thread keeps the tasks in submission order, one at a time.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	protected SiteServer site;

	@Before
	public void countTasks()
	{
		// Every AsyncTask execution lands here. The counter rises before the task is queued, so
		// settle never sees zero while a task is waiting.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			pending.incrementAndGet();
			worker.execute(() -> {
				try
				{
					task.run();
				}
				finally
				{
					pending.decrementAndGet();
				}
			});
		});
		Main.last_download = "";
		// Offline until a test starts the stand-in site, so that no request leaves this machine.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	@After
	public void stopSiteAndClearMedia() throws Exception
	{
		if (site != null)
			site.stop();
		// Main.APP_PATH outlives the test that fixed it; the next start makes its folders anew.
		try (Stream<Path> files = Files.walk(Paths.get(Main.APP_PATH)))
		{
			// Reverse order puts children before their parents, so each folder is already empty
			// when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	protected void startSite() throws Exception
	{
		site = SiteServer.start();
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Runs the main looper until no task is pending and nothing is due. */
	protected static void settle()
	{
		// 1000 rounds with 10 ms sleeps give background work about ten seconds before the test
		// fails.
		for (int i = 0; i < 1000; i++)
		{
			// done is read before idling, because results posted to the looper can queue new
			// tasks. The loop ends only when the counter was zero both before and after the looper
			// ran and nothing is still queued.
			boolean done = pending.get() == 0;
			shadowOf(Looper.getMainLooper()).idle();
			if (done && pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		fail("tasks still running");
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	protected static void advance(int ms)
	{
		// Moves the paused main looper's clock forward and runs everything that falls due in that
		// span; it does not wait for background tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static <T extends Activity> T start(Class<T> type)
	{
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The intent of the activity the app started last, checked for its class. */
	protected static Intent started(Class<?> type)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each call consumes one recorded start. With none recorded the intent is null, and the
		// component lookup throws.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
