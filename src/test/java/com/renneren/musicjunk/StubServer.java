package com.renneren.musicjunk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts stubs/server/MusicServer.java on a free port of this machine, as the README runs it,
 * points the app at it, and drives SearchTab as a user does.
 */
class StubServer {
	static Process process;
	static int port;

	static void start() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/MusicServer.java",
				Integer.toString(port), "stubs/music").redirectErrorStream(true).start();
		// The server prints its first line once it listens.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		System.setProperty("search.host", "127.0.0.1:" + port);
		System.setProperty("lyrics.host", "127.0.0.1:" + port);
	}

	static void stop() {
		process.destroy();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void search(SearchTab tab, String query) throws InterruptedException {
		((EditText) tab.findViewById(R.id.edSearch)).setText(query);
		tab.findViewById(R.id.btSearch).performClick();
		waitFor(() -> !tab.pDialog.isShowing());
	}

	/** Long-presses a row of the results and picks an item of its context menu. */
	static void longPress(SearchTab tab, int row, int item) throws InterruptedException {
		ListView list = (ListView) tab.findViewById(R.id.lvSearch);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
