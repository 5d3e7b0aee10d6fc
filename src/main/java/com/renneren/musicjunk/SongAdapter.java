/*
 * Adapts a SongArray to a ListView: each row shows the song's name and artist after clear()
 * unescapes them, plus the duration formatted as minutes and two-digit seconds.
 */
package com.renneren.musicjunk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SongAdapter extends BaseAdapter
{
	Context context;
	SongArray songs;
	
	private int minutes;
	private int seconds;
	private String secondsText;
	
	public SongAdapter(Context context, SongArray songs)
	{
		this.context = context;
		this.songs = songs;
	}
	
	public int getCount()
	{
		return songs.size();
	}
	
	public Object getItem(int position)
	{
		return songs.get(position);
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Song song = songs.get(position);
		// A fresh row is inflated on every call; convertView is not reused.
		View v = LayoutInflater.from(context).inflate(R.layout.search_item, parent, false);
		TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		TextView tvDuration = (TextView) v.findViewById(R.id.tvDuration);
		TextView tvArtist = (TextView) v.findViewById(R.id.tvArtist);
		tvTitle.setText(clear(song.Name));
		tvArtist.setText(clear(song.Artist));
		// Duration is whole seconds as text: 245 gives minutes 4 and seconds 5, padded to "4:05".
		// Non-numeric text makes parseInt throw.
		minutes = Integer.parseInt(song.Duration)/60;
		seconds = Integer.parseInt(song.Duration)%60;
		secondsText = Integer.toString(seconds);
		if (seconds < 10) secondsText = "0" + secondsText;
		tvDuration.setText(minutes + ":" + secondsText);
		return v;
	}
	
	/**
	 * Turns double-escaped entities such as "&amp;amp;" into their plain characters.
	 */
	String clear(String source)
	{
		return source.replace("&amp;amp;", "&")
			.replace("&amp;quot;", "\"")
			.replace("&amp;#39;", "'");
	}
}
