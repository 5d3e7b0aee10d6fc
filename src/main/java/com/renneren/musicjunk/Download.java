/*
 * Holds one download's title, link, byte counts and pause flag for the list.
 */
package com.renneren.musicjunk;

public class Download {
	String link;
	String title;
	int Progress;
	int Size;

	boolean isPaused;

	public Download(String Title, String Link) {
		title = Title;
		link = Link;

		isPaused = false;
	}
}
