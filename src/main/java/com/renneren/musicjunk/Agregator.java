/*
 * Queries two HTTP services through one shared client with 10-second connect and read timeouts.
 * Lyrics splits an "Artist - Title" string, fetches a page and cuts the text out of its HTML by
 * string search, retrying up to seven times. Search signs an audio.search request with MD5 over
 * one randomly chosen credential set, then scans the XML reply by hand into a SongArray. The
 * SongArray's code field tells the caller whether songs, no results or an error came back.
 */
package com.renneren.musicjunk;

import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Agregator{
	/**
	 * Result codes placed in SongArray.code; 0 means songs were parsed, and the negative values
	 * describe why none were.
	 */
	private static final int SEARCH_SUCCESS = 0;
	private static final int SEARCH_ERROR = -1;
	private static final int SEARCH_SERVER_FATAL = -2;
	private static final int SEARCH_NO_RESULTS = -3;

	/**
	 * Number of credential sets; ID, USER and KEYWORD are parallel arrays indexed by the same k.
	 */
	private static final int COUNT = 7;
	private static final String[] ID = {"APP_ID_1", "APP_ID_2", "APP_ID_3", "APP_ID_4", "APP_ID_5", "APP_ID_6", "APP_ID_7"};
	private static final String[] USER = {"USER_ID_1", "USER_ID_2", "USER_ID_3", "USER_ID_4", "USER_ID_5", "USER_ID_6", "USER_ID_7"};
	private final static String[] KEYWORD = {"APP_SECRET_1", "APP_SECRET_2", "APP_SECRET_3", "APP_SECRET_4", "APP_SECRET_5", "APP_SECRET_6", "APP_SECRET_7"};

	private HttpClient client;
	/**
	 * Static, so every constructor call replaces it.
	 */
	static Random random;

	public Agregator(){
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		client = new DefaultHttpClient(httpParams);
		Agregator.random = new Random();
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, or null if hashing throws.
	 */
	String MD5(String key){
		String all = "";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(key.getBytes("UTF8"));
			byte s[] = m.digest();
			for (int i=0; i<s.length; i++) {
				// OR-ing with 0xFFFFFF00 forces eight hex digits, so substring(6) keeps two with
				// any leading zero: byte 0x0A gives "ffffff0a", then "0a".
				all += Integer.toHexString((0x000000FF & s[i]) | 0xFFFFFF00).substring(6);
			}
			return all;
		} catch (Exception e) {
			return null;
		}
	}

	public String Lyrics(String keyword){

		String lyrics;
		// Expects "Artist - Title": for "A - B", indexOf("-") is 2, so Author is "A" and Title
		// starts at index 4, "B"; the spaces around the dash are dropped.
		String Author = keyword.substring(0, keyword.indexOf("-") - 1);
		String Title = keyword.substring(keyword.indexOf("-") + 2);

		HttpPost post = new HttpPost("http://" + System.getProperty("lyrics.host", "www.lyricsplugin.com") + "/wmplayer03/plugin/?artist=" + URLEncoder.encode(Author) + "&title=" + URLEncoder.encode(Title));

		for (int j = 0; j < 7; j++) {
			try {
				HttpResponse rsp = client.execute(post);
				lyrics = EntityUtils.toString(rsp.getEntity());

				// 17 is the length of the opening div tag, so the text starts right after it.
				lyrics = lyrics.substring(lyrics.indexOf("<div id=\"lyrics\">") + 17);
				lyrics = lyrics.substring(0, lyrics.indexOf("<div id=\"admin\">"));

				String result = "";
				while (lyrics.contains("<br />")) {
					result += lyrics.substring(0, lyrics.indexOf("<br />"));
					// Skips the 6-character break tag plus the one character that follows it.
					lyrics = lyrics.substring(lyrics.indexOf("<br />") + 7);
				}
				result += lyrics.replace("</div>", "");

				// Text under 10 characters is reported as "0" rather than as lyrics.
				if (result.length() < 10) {
					result = "0";
				}
				return result;
			} catch (Exception e) {
			}
		}
		// Reached only when all seven attempts threw.
		return null;

	}
	SongArray Search(String keyword){
		String name;
		String artist;
		String link;
		String duration;
		String tmp;

		//Setting error code
		SongArray array = new SongArray(SEARCH_ERROR);
		// Makes up to COUNT tries, each with a randomly chosen credential set, so one set may be
		// picked more than once. The first reply holding a count element returns. Failing tries
		// only change array.code, so after the loop it holds the outcome of the last try that set
		// it.
		for (int i = 0; i < COUNT; i++) {
			int k = Agregator.random.nextInt(COUNT);
			// The signature hashes the user id, the parameters in name order with no separators,
			// the raw query and the matching KEYWORD entry; the URL carries the query URL-encoded.
			String sig = MD5(USER[k] + "api_id=" + ID[k] + "method=audio.search" + "q=" + keyword + "test_mode=1" + KEYWORD[k]);
			String url = "http://" + System.getProperty("search.host", "api.vkontakte.ru") + "/api.php?api_id=" + ID[k] + "&method=audio.search&q=" + URLEncoder.encode(keyword) + "&test_mode=1&sig=" + sig;

			HttpPost post = new HttpPost(url);
			try {
				tmp = EntityUtils.toString(client.execute(post).getEntity());
				if (tmp.contains("<count>")) {
					// A non-empty count element means the server answered; an empty one is treated
					// as a failed server.
					if (tmp.indexOf("</count>") - (tmp.indexOf("<count>") + 7) != 0) {
						array.code = SEARCH_NO_RESULTS;
						while (tmp.contains("<audio>")) {
							array.code = SEARCH_SUCCESS;
							// Each pass reads the first title, artist, url and duration left in
							// tmp, then drops everything up to the 8-character closing audio tag.
							name = tmp.substring(tmp.indexOf("<title>") + 7 , tmp.indexOf("</title>"));
							artist = tmp.substring(tmp.indexOf("<artist>") + 8, tmp.indexOf("</artist>"));
							link = tmp.substring(tmp.indexOf("<url>") + 5 , tmp.indexOf("</url>"));
							duration = tmp.substring(tmp.indexOf("<duration>") + 10 , tmp.indexOf("</duration>"));
							tmp = tmp.substring(tmp.indexOf("</audio>") + 8);
							Song song = new Song(artist, name, link, duration);
							array.add(song);
						}
						return array;
					} else {
						array.code = SEARCH_SERVER_FATAL;
						// The number logged is the try index i, not the credential index k.
						Log.e("Music Junk", "Server " + Integer.toString(i) + " is down");
					}
				} else {
					// With no count element, the code stays as the previous try left it.
					Log.e("Music Junk", "Incorrect signature");
				}

			} catch (Exception e) {
				array.code = SEARCH_ERROR;
				Log.e("Music Junk", e.toString());
			}
		}
		return array;
	}

}
