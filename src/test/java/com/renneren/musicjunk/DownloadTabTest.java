/*
 * Runs two downloads through Engine and DownloadTab together. The search tab queues two songs,
 * deliver hands their start intents to one Engine, and DownloadTab binds to that same Engine and
 * lists them as rows. The test pauses one row and cancels the other, resumes the paused one, and
 * checks the files on disk and the unbinding when the tab is destroyed.
 */
package com.renneren.musicjunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class DownloadTabTest extends ServerTest {
	/**
	 * This is the single Engine for the test: the binder handed to bindService and every deliver
	 * call both reach this instance.
	 */
	ServiceController<Engine> engine = Robolectric.buildService(Engine.class).create();
	ListView list;

	String text(int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowProgressPauseResumesAndCancelDeletes() throws Exception {
		// Robolectric answers DownloadTab's bindService for Engine with this binder, so the rows
		// reflect the downloads that deliver starts.
		shadowOf(tab.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(tab, Engine.class), engine.get().onBind(null));
		search("e");
		// Item 2 of the row menu queues a download, for rows 0 and 1 of the results for "e".
		longPress(0, 2);
		longPress(1, 2);
		deliver(engine);

		// Loader waits 2 s before it connects: these presses come within that wait.
		ActivityController<DownloadTab> downloads = Robolectric.buildActivity(DownloadTab.class, tabIntent("tab_2")).setup();
		list = downloads.get().getListView();
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Sine Band - Evening Hum", text(0, R.id.tvDownloadTitle));
		assertEquals("The Testers - Morning Tone", text(1, R.id.tvDownloadTitle));
		list.getChildAt(0).findViewById(R.id.btPauseDownload).performClick();
		list.getChildAt(1).findViewById(R.id.btCancelDownload).performClick();
		deliver(engine);

		File cancelled = new File(Environment.getExternalStorageDirectory(), "Music Junk/The Testers - Morning Tone.mp3");
		// The cancelled row must leave the list, and its partly written file must be deleted.
		waitFor(() -> list.getChildCount() == 1 && !cancelled.exists());
		// The list may still ask for a row that a download thread has just removed.
		assertNotNull(list.getAdapter().getView(1, null, list));
		// The paused download has connected, learnt its size and stopped.
		waitFor(() -> text(0, R.id.tvProgress).equals("0 kb / 79 kb"));
		ImageButton pause = (ImageButton) list.getChildAt(0).findViewById(R.id.btPauseDownload);
		// A paused row shows the play icon, and pressing it again resumes the download.
		assertEquals(R.drawable.play, shadowOf(pause.getDrawable()).getCreatedFromResId());

		pause.performClick();
		deliver(engine);
		waitFor(() -> list.getChildCount() == 0);
		File resumed = new File(Environment.getExternalStorageDirectory(), "Music Junk/Sine Band - Evening Hum.mp3");
		// The resumed download must end with as many bytes as the served source file.
		assertEquals(new File("stubs/music/Sine Band - Evening Hum.mp3").length(), resumed.length());
		downloads.destroy();
		// Destroying the tab must unbind it from Engine.
		assertTrue(shadowOf(tab.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
