/*
 * One search result: artist, track name, link for preview or download, and length in seconds as
 * text.
 */
package com.renneren.musicjunk;

public class Song
{
	public String Name;
	public String Artist;
	public String Link;
	public String Duration;
	
	public Song(String Artist, String Name, String Link, String Duration)
	{
		this.Artist = Artist;
		this.Name = Name;
		this.Link = Link;
		this.Duration = Duration;
	}
}
