/*
 * Checks Main's first-run licence dialog. Accepting it stores the "License" flag in "Settings" and
 * keeps the activity with its two tabs. Declining it finishes the activity and stores nothing.
 */
package com.renneren.musicjunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private AlertDialog licence(Main main) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.license), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void acceptIsRememberedAndTabsHoldSearchAndDownloads() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = licence(main);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the click queued on the main looper before its effects are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSharedPreferences("Settings", 0).getBoolean("License", false));
		assertFalse(main.isFinishing());

		TabHost tabs = main.getTabHost();
		// Each tab tag must start its own activity: tab_1 opens SearchTab and tab_2 opens
		// DownloadTab.
		assertEquals(SearchTab.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("tab_1")).getContentAsIntent().getComponent().getClassName());
		assertEquals(DownloadTab.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("tab_2")).getContentAsIntent().getComponent().getClassName());

		// A second start after acceptance must show no new dialog, so the latest dialog is still
		// the accepted one.
		Robolectric.buildActivity(Main.class).setup();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void declineClosesTheActivity() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		licence(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Declining must leave the acceptance flag unset.
		assertFalse(main.getSharedPreferences("Settings", 0).getBoolean("License", false));
	}
}
