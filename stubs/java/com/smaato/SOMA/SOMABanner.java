/*
 * Stand-in for the ad network's banner view, which can't be had here. It is a plain empty view
 * that takes the calls Main makes and fetches and shows no ads.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SOMABanner extends View {

	public SOMABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setPubID(String id) {
	}

	public static void setAdID(String id) {
	}

	public void setAutoRefresh(boolean on) {
	}

	public void setAnimationOn(boolean on) {
	}

	public void setFontColor(int color) {
	}

	public void fetchDrawableOnThread() {
	}

	public void nextAd(int seconds) {
	}
}
