/*
 * Tests the PreviewPlayer dialog that item 0 of a result's menu opens. ShadowMediaPlayer is given
 * the link's length and a prepare delay, and playing waits until playback runs. The tests cover
 * the play/pause toggle and its icon, the save button queuing one download, the release of the
 * player and its thread when the tab is torn down, and a stream error closing the dialog with a
 * toast.
 */
package com.renneren.musicjunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PreviewPlayerTest extends ServerTest {

	/** Searches, and tells the media player device of the first result's link: its length, 0.1 s to prepare. */
	ShadowMediaPlayer.MediaInfo device(String query) throws Exception {
		search(query);
		Song song = (Song) ((ListView) tab.findViewById(R.id.lvSearch)).getAdapter().getItem(0);
		// Duration is a string of whole seconds, so a Duration of "4" gives a 4000 ms track that
		// prepares in 100 ms.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(song.Duration) * 1000, 100);
		// The info is keyed by the result's link, so it applies only if the player sets that same
		// link as its data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.Link), info);
		return info;
	}

	/** Opens the preview of the first result of a search and waits until it plays. */
	PreviewPlayer playing(String query) throws Exception {
		device(query);
		longPress(0, 0);
		PreviewPlayer player = (PreviewPlayer) ShadowDialog.getLatestDialog();
		// Playback starts only after the 100 ms prepare delay, which waitFor's clock steps pass.
		waitFor(() -> player.mp.isPlaying());
		return player;
	}

	@Test
	public void playsTogglesAndQueuesOneDownload() throws Exception {
		PreviewPlayer player = playing("morning");

		ImageButton play = (ImageButton) player.findViewById(R.id.btPlay);
		play.performClick();
		assertFalse(player.mp.isPlaying());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(player.mp.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		ImageButton save = (ImageButton) player.findViewById(R.id.btSave);
		save.performClick();
		// After one press the save button must be disabled.
		assertFalse(save.isEnabled());
		assertEquals("The Testers - Morning Tone", shadowOf(tab).getNextStartedService().getStringExtra("Title"));
		// Exactly one start intent is expected: a second call finds none.
		assertNull(shadowOf(tab).getNextStartedService());
		player.cancel();
	}

	@Test
	public void leavingTheTabFreesThePlayerAndItsThread() throws Exception {
		PreviewPlayer player = playing("morning");
		// Tearing down the search tab must release the player, even though the dialog was never
		// closed.
		tabController.pause().stop().destroy();
		// Idles without moving the clock, so the song does not end by itself.
		shadowOf(Looper.getMainLooper()).idle();
		// The join is bounded, so a thread that never stops fails the next assert instead of
		// hanging the test.
		player.tPlayer.join(2000);
		assertFalse(player.tPlayer.isAlive());
		assertNull(player.mp);
	}

	@Test
	public void aFailingLinkClosesThePlayerWithNetworkError() throws Exception {
		// The stream fails half a second in.
		device("evening").scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		longPress(0, 0);
		PreviewPlayer player = (PreviewPlayer) ShadowDialog.getLatestDialog();
		// The dialog must close by itself once waitFor's clock passes the 500 ms error offset.
		waitFor(() -> !player.isShowing());
		assertEquals(tab.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
