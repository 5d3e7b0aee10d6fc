/*
 * Drives Engine directly with start intents, as the host would, and judges the results by the one
 * notification shown, the saved file, the media scanner broadcast and the engine's downloads
 * collection. The sender codes follow send: 0 starts, 2 toggles pause and play, 1 cancels. Two
 * tests fire their commands inside the loader's 2 s wait, so pause, play and cancel race the
 * start. One test uses a name the server has no file for.
 */
package com.renneren.musicjunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class EngineTest extends ServerTest {
	/**
	 * The service is created but not started: each startCommand runs onStartCommand on this one
	 * instance.
	 */
	ServiceController<Engine> engine = Robolectric.buildService(Engine.class).create();
	NotificationManager manager = (NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Sends a start of the first song (0), or a pause/play (2) or cancel (1) of the first row. */
	void send(int sender) {
		engine.withIntent(new Intent(tab, Engine.class).putExtra("Sender", sender).putExtra("Title", "Sine Band - Evening Hum")
				.putExtra("Link", "http://127.0.0.1:" + port + "/Sine%20Band%20-%20Evening%20Hum.mp3")).startCommand(0, 0);
	}

	String notified() throws InterruptedException {
		// Waits until exactly one notification is posted; if none ever appears, waitFor fails
		// after 20 s.
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void downloadSavesTheCleanTitleAndTellsTheScannerOfIt() throws Exception {
		search("roll");
		longPress(0, 2);
		deliver(engine);

		assertEquals(tab.getString(R.string.complete), notified());
		// "The Testers - Rock &amp;amp; Roll &amp;#39;Til Dawn" is over 40 characters: cut to 37.
		File saved = new File(Environment.getExternalStorageDirectory(), "Music Junk/The Testers - Rock &amp;amp; Roll &am.mp3");
		// The saved content must match the served song byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/music/The Testers - Rock & Roll 'Til Dawn.mp3").toPath()), Files.readAllBytes(saved.toPath()));
		List<Intent> broadcasts = shadowOf(tab.getApplication()).getBroadcastIntents();
		// The scan request is expected to be the last broadcast sent, and its data is the saved
		// file's path.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved.getPath(), scan.getData().getPath());
		// A finished download must leave nothing in the engine's downloads.
		assertEquals(0, engine.get().downloads.size());
	}

	// Loader waits 2 s before it connects and opens its file: these presses come within that wait.
	@Test
	public void pauseThenCancelWithinTheWaitLeavesNoFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Music Junk/Sine Band - Evening Hum.mp3");
		send(0);
		send(2);
		send(1);
		// The entry must go and no file may remain, even though the cancel arrives before the
		// loader has opened the file.
		waitFor(() -> engine.get().downloads.isEmpty() && !file.exists());
	}

	@Test
	public void pauseThenPlayWithinTheWaitDownloadsOnce() throws Exception {
		List<Throwable> uncaught = new ArrayList<>();
		// An exception on a download thread would not fail this test by itself, so such exceptions
		// are collected here and checked at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		send(0);
		send(2);
		send(2);
		assertEquals(tab.getString(R.string.complete), notified());
		// Waits until every thread named "Download Thread" has ended, so an extra download started
		// by the double toggle would also have finished or thrown.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Download Thread")));
		// Restores the default handler, so the collecting handler does not outlive this test.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), uncaught);
	}

	@Test
	public void aDeadLinkNotifiesExpiredAndLeavesNoFile() throws Exception {
		// The server has no file of this name and answers 404.
		engine.withIntent(new Intent(tab, Engine.class).putExtra("Sender", 0).putExtra("Title", "Nobody - Nothing")
				.putExtra("Link", "http://127.0.0.1:" + port + "/Nobody%20-%20Nothing.mp3")).startCommand(0, 0);

		assertEquals(tab.getString(R.string.link_expired), notified());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Music Junk/Nobody - Nothing.mp3").exists());
		assertEquals(0, engine.get().downloads.size());
	}
}
