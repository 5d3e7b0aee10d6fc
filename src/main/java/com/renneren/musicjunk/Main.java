/*
 * Hosts the app's two tabs, search and downloads, under a banner ad. A license dialog appears on
 * every launch until the user accepts it, and acceptance is stored as the License flag in the
 * Settings preferences. Banner auto refresh is turned on in onStart and off in onStop, so it runs
 * only between those calls.
 */
package com.renneren.musicjunk;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;

import com.smaato.SOMA.SOMABanner;

public class Main extends TabActivity{
	SOMABanner mBanner;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		

		// Mode 0 is a private preferences file; the same name and key are written when the license
		// is accepted.
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		boolean License = settings.getBoolean("License", false);

		if (!License) {
			License();
		}

		SOMABanner.setPubID("YOUR_PUB_ID");
		SOMABanner.setAdID("YOUR_AD_ID");
	    mBanner = (SOMABanner) findViewById(R.id.BannerView);

        TabHost tabs = this.getTabHost();
		TabHost.TabSpec spec;
		// Tab for Search
        spec = tabs.newTabSpec("tab_1");
		spec.setIndicator(null, getResources().getDrawable(android.R.drawable.ic_menu_search));
        spec.setContent(new Intent(this, SearchTab.class));
        tabs.addTab(spec);

        // Tab for Downloads
        spec = tabs.newTabSpec("tab_2");
        spec.setIndicator(null, getResources().getDrawable(R.drawable.ic_menu_list48));
        spec.setContent(new Intent(this, DownloadTab.class));
        tabs.addTab(spec);

	}

	@Override
	protected void onStop() {
		mBanner.setAutoRefresh(false);
		super.onStop();
	}

	@Override
	protected void onStart() {

		super.onStart();

		mBanner.setAutoRefresh(true);
		mBanner.setAnimationOn(false);
		mBanner.setFontColor(Color.RED);
		mBanner.fetchDrawableOnThread();
		mBanner.nextAd(30);
	}


	private void License(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String ok = getString(R.string.accept);
			String no = getString(R.string.decline);
			// Not cancelable, so the dialog closes only through one of its two buttons.
			builder.setMessage(getString(R.string.license))
					.setCancelable(false)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// commit writes the flag at once, so later launches skip the dialog.
							getSharedPreferences("Settings", 0).edit().putBoolean("License", true).commit();
							}
						})
					.setNegativeButton(no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining closes this activity.
							finish();
							}
						});
			AlertDialog alert = builder.create();
			alert.show();
		}
}
