/*
 * Field initialisers run in declaration order for each test, so Main's licence is accepted before
 * SearchTab is built from tab_1's intent. The server process is shared by all tests of a subclass.
 * The helpers waitFor, search and longPress work on that tab, and waitFor steps the looper clock
 * and real time together so that background threads can finish.
 */
package com.renneren.musicjunk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts stubs/server/MusicServer.java on a free port of this machine, as the README runs it,
 * points the app at it, drives SearchTab as a user does and plays the host's part for Engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * These are set once per test class in start; stop kills the process.
	 */
	static Process process;
	static int port;

	/**
	 * main must exist before the next field, because tabIntent reads its TabHost.
	 */
	Main main = startAndAcceptLicence();
	ActivityController<SearchTab> tabController = Robolectric.buildActivity(SearchTab.class, tabIntent("tab_1")).setup();
	SearchTab tab = tabController.get();

	/** Starts Main and accepts the licence, as a user does first. */
	static Main startAndAcceptLicence() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The intent that one of Main's tabs starts its activity with. */
	Intent tabIntent(String tag) {
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks the system for a free port, which is then closed so the server can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// Runs the server as a single-file source program with this JVM's java launcher. Standard
		// error is merged into standard output, so the line read next is whatever the server
		// prints first.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/MusicServer.java",
				Integer.toString(port), "stubs/music").redirectErrorStream(true).start();
		// The server prints its first line once it listens.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		// Both hosts point at the server; SearchTabTest changes search.host to test a failed
		// connection.
		System.setProperty("search.host", "127.0.0.1:" + port);
		System.setProperty("lyrics.host", "127.0.0.1:" + port);
	}

	@AfterClass
	public static void stop() {
		process.destroy();
	}

	/** Runs the main looper, its clock with it, until the condition holds, for at most 20 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s limit. Each round moves the looper clock 50 ms and
		// also sleeps 50 ms of real time, so that network and download threads make progress.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// Checks once more, so a timeout fails with an assertion instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	void search(String query) throws InterruptedException {
		((EditText) tab.findViewById(R.id.edSearch)).setText(query);
		tab.findViewById(R.id.btSearch).performClick();
		// The progress dialog closing marks the end of the search, whatever its outcome.
		waitFor(() -> !tab.pDialog.isShowing());
	}

	/** Long-presses a row of the results and picks an item of its context menu. */
	void longPress(int row, int item) throws InterruptedException {
		ListView list = (ListView) tab.findViewById(R.id.lvSearch);
		// Idles first so the list has laid out its rows, since getChildAt only returns rows that
		// are laid out.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The tests use these item numbers: 0 opens the preview, 1 the lyrics and 2 starts a
		// download.
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the start intents that the app recorded to Engine, as the host would. */
	static void deliver(ServiceController<Engine> engine) {
		Intent intent;
		// Drains every recorded start in order, so several presses reach Engine in the order they
		// were made.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			engine.withIntent(intent).startCommand(0, 0);
		}
	}
}
