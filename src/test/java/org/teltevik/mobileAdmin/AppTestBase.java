/*
 * Gives each Robolectric test a fresh stub admin server that keeps its files in a temporary
 * folder, plus the app's shared preferences. It also has helpers to go offline, check the next
 * started activity and wait for background work. The server starts before every test and stops
 * after it, so tests never share its state.
 */
package org.teltevik.mobileAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teltevik.mobileAdmin.stubs.AdminServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs each test in the app's host with the server of stubs/ on the app's base address. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected SharedPreferences pref;
	protected AdminServer server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("WMC_MOBILE", 0);
		// The folder comes from the TemporaryFolder rule, which JUnit deletes after each test, so
		// stored uploads do not carry over into the next test.
		server = new AdminServer(tmp.newFolder("server"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void offline() {
		// A null active network makes MainActivity.networkStatus return 0, which is what the app
		// treats as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected Intent nextStarted(Class<?> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected String string(int id) {
		return app.getResources().getString(id);
	}

	/** Waits until the AsyncTasks started so far have run, then runs what they posted. */
	protected static void finishAsyncTasks() throws InterruptedException {
		// The first idle runs queued main-thread work so that it can start its tasks. The serial
		// executor then runs tasks one at a time in order, so the latch counts down only after
		// every task queued before it.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(90, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for at most 1000 tries, about 20 seconds, then checks once more so
		// that a timeout fails the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
