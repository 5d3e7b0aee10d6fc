/*
 * Covers SearchTab against the local server. Enter in the search box starts a search, and a second
 * start while one runs is ignored. Results show title, artist and m:ss duration, and a failed
 * search keeps the earlier rows. Lyrics appear in a dialog with real line breaks and can be copied
 * or saved. An unreachable host gives a network error toast.
 */
package com.renneren.musicjunk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTabTest extends ServerTest {
	@Test
	public void searchListsResultsAndTheyStayAfterAFailedSearch() throws Exception {
		((EditText) tab.findViewById(R.id.edSearch)).setText("TESTERS");
		// Enter in the box must start a search just as the button does.
		tab.findViewById(R.id.edSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A second search while the first runs is ignored.
		int shown = ShadowDialog.getShownDialogs().size();
		tab.findViewById(R.id.btSearch).performClick();
		// No extra dialog shown means the second press started nothing.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		waitFor(() -> !tab.pDialog.isShowing());

		ListView list = (ListView) tab.findViewById(R.id.lvSearch);
		// The server lower-cases both the query and the file names, so "TESTERS" matches both
		// Testers songs.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// The row shows the title with the server's HTML escapes undone: "&" and "'" come back as
		// plain characters.
		assertEquals("Rock & Roll 'Til Dawn", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("The Testers", ((TextView) row.findViewById(R.id.tvArtist)).getText().toString());
		// The server reports whole seconds, so 4 is shown as "0:04".
		assertEquals("0:04", ((TextView) row.findViewById(R.id.tvDuration)).getText().toString());

		search("no such song");
		assertEquals(tab.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		// The earlier rows still answer; this song has no lyrics.
		longPress(1, 1);
		waitFor(() -> !tab.pDialog.isShowing());
		assertEquals(tab.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lyricsShowWithTheirLineBreaksAndSave() throws Exception {
		search("morning");
		longPress(0, 1);
		waitFor(() -> !tab.pDialog.isShowing());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The server joins the text lines with "<br />" and CRLF, and the dialog must show them as
		// plain \n breaks.
		String lyrics = "Wake up, the tone is on\nFour hundred forty times a second\nA morning made of sine";
		assertEquals("The Testers - Morning Tone", shadowOf(dialog).getTitle().toString());
		assertEquals(lyrics, shadowOf(dialog).getMessage().toString());
		// The neutral button copies the lyrics to the clipboard.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lyrics, ((ClipboardManager) tab.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		longPress(0, 1);
		waitFor(() -> !tab.pDialog.isShowing());
		// The positive button saves the lyrics as a UTF-8 text file under Music Junk/Lyrics, named
		// "Artist - Title".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File saved = new File(Environment.getExternalStorageDirectory(), "Music Junk/Lyrics/The Testers - Morning Tone.txt");
		assertEquals(lyrics, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void noAnswerGivesNetworkError() throws Exception {
		// Port 1 on loopback is expected to have no listener, so the search cannot connect.
		System.setProperty("search.host", "127.0.0.1:1");
		try {
			search("morning");
		} finally {
			// The property is restored in finally, so a failing search does not leave later tests
			// pointed at port 1.
			System.setProperty("search.host", "127.0.0.1:" + port);
		}
		assertEquals(tab.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
