/*
 * Stand-in for the ad network's banner view, which can't be had here. It is a plain empty view
 * that keeps the settings Main gives it and fetches and shows no ads.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SOMABanner extends View {
	static String pubID;
	static String adID;
	boolean autoRefresh;
	boolean animationOn;
	int fontColor;

	public SOMABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setPubID(String id) {
		pubID = id;
	}

	public static void setAdID(String id) {
		adID = id;
	}

	public void setAutoRefresh(boolean on) {
		autoRefresh = on;
	}

	public void setAnimationOn(boolean on) {
		animationOn = on;
	}

	public void setFontColor(int color) {
		fontColor = color;
	}

	/** Fetches nothing: there is no ad network. */
	public void fetchDrawableOnThread() {
	}

	/** Shows no ad: there is no ad network. */
	public void nextAd(int seconds) {
	}
}
