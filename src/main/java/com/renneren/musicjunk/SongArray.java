/*
 * Song list that also carries the status code of the search producing it.
 */
package com.renneren.musicjunk;

import java.util.ArrayList;

public class SongArray extends ArrayList<Song>
{	
	private static final long serialVersionUID = 1L;
	
	int code;
	
	public SongArray(int code)
	{
		super();
		this.code = code;
	}

}
