/*
 * Searches for songs and lyrics off the UI thread and shows the results. search() and SearchLyrics
 * each show a non-cancelable progress dialog and start a worker thread that calls Agregator. The
 * worker posts a Message whose what field carries the outcome, and handler, running on the UI
 * thread, dismisses that dialog and either toasts an error, fills the list or opens the lyrics
 * dialog. The list's context menu acts on the chosen row of array: preview it in PreviewPlayer,
 * fetch its lyrics or ask the Engine service to download it. isSearch and pDialog are shared
 * across these paths.
 */
package com.renneren.musicjunk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class SearchTab extends Activity
{
	/**
	 * The first four codes are compared against SongArray.code, and all five serve as Message.what
	 * values for handler.
	 */
	private static final int SEARCH_ERROR = -1;
	private static final int SEARCH_SERVER_FATAL = -2;
	private static final int SEARCH_NO_RESULTS = -3;
	private static final int SEARCH_SUCCESS = 0;
	private static final int LYRICS_SUCCESS = 1;
	
	Agregator agr;
	ProgressDialog pDialog;
	
	/**
	 * True from the start of a search until handler receives its result, so overlapping searches
	 * are ignored.
	 */
	boolean isSearch;
	InputMethodManager imm;
	SongArray array;
	PreviewPlayer player;
	
	ImageButton btSearch;
	EditText edSearch;
	ListView lvSearch;
	
	Toast toast;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_box);
        agr = new Agregator();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		lvSearch = (ListView) findViewById(R.id.lvSearch);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lvSearch);
        
        btSearch = (ImageButton) findViewById(R.id.btSearch);
        btSearch.setOnClickListener(ocl);
        
        edSearch = (EditText) findViewById(R.id.edSearch);
        edSearch.setOnKeyListener(okl);
        
        isSearch = false;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Closing the preview frees its player and thread, which would outlive this activity.
    	if (player != null) player.dismiss();
    }
    
    View.OnClickListener ocl = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			search();
		}
    };
    
    View.OnKeyListener okl = new View.OnKeyListener()
    {
    	public boolean onKey(View v, int keyCode, KeyEvent event)
    	{
    		boolean handled = false;
    		// Acting only on the down event keeps one Enter press from searching twice; other keys
    		// fall through to the text field.
    		if (event.getAction() == KeyEvent.ACTION_DOWN)
    		{
    			if (keyCode == KeyEvent.KEYCODE_ENTER)
    			{
    				search();
    				handled = true;
    			}
    		}
    		return handled;
    	}
    };
    
    public void search()
    {
    	if (!isSearch)
    	{
    		isSearch = true;
	    	imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.searching));
			// Not cancelable, so the dialog stays up until handler dismisses it when the worker
			// reports.
			pDialog.setCancelable(false);
			pDialog.show();
			Thread tSearch = new Thread(dSearch);
			tSearch.start();
    	}
    }
    
    Runnable dSearch = new Runnable()
    {
		public void run()
		{
			// A fresh Message has what = 0, which equals SEARCH_SUCCESS, so a code outside the
			// four cases below is handled as a success.
			Message msg = Message.obtain();
			SongArray result = agr.Search(edSearch.getText().toString());
			msg.obj = result;
			switch (result.code)
			{
			case (SEARCH_NO_RESULTS):
				msg.what = SEARCH_NO_RESULTS;
				break;
			
			case (SEARCH_SERVER_FATAL):
				msg.what = SEARCH_SERVER_FATAL;
				break;
			
			case (SEARCH_ERROR):
				msg.what = SEARCH_ERROR;
				break;
				
			case (SEARCH_SUCCESS):
				msg.what = SEARCH_SUCCESS;
				break;
			}
			handler.sendMessage(msg);
		}	
    };
    
    Handler handler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		// Every outcome, lyrics included, closes the current progress dialog and clears
    		// isSearch; pDialog refers to whichever dialog search() or SearchLyrics created last.
    		pDialog.dismiss();
    		isSearch = false;
    		switch (msg.what)
    		{
    		case (SEARCH_NO_RESULTS):
    			toast = Toast.makeText(SearchTab.this, getString(R.string.no_results), Toast.LENGTH_LONG);
    			toast.show();
    			break;
    			
    		case (SEARCH_SERVER_FATAL):
    			toast = Toast.makeText(SearchTab.this, getString(R.string.server_overload), Toast.LENGTH_LONG);
    			toast.show();
    			break;
    			
    		case (SEARCH_ERROR):
    			toast = Toast.makeText(SearchTab.this, getString(R.string.network_error), Toast.LENGTH_LONG);
    			toast.show();
    			break;
    			
    		case (SEARCH_SUCCESS):
    			// array holds the same SongArray the adapter shows, so a row position from the
    			// context menu indexes the same song.
    			array = (SongArray) msg.obj;
    			SongAdapter adapter = new SongAdapter(SearchTab.this, array);
    			lvSearch.setAdapter(adapter);
    			break;
    			
    		case (LYRICS_SUCCESS):
    			ShowLyrics(msg.getData().getString("Title"), msg.getData().getString("Lyrics"));
    			break;
    		}
    	}
    };
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Item ids 0, 1 and 2 select the branches in onContextItemSelected.
    	menu.add(0, 0, 0, getString(R.string.preview));
    	menu.add(0, 1, 0, getString(R.string.lyrics));
    	menu.add(0, 2, 0, getString(R.string.download));
    }
    
    public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	boolean handled = true;
    	switch(item.getItemId())
    	{
    	case (0):
    		// Only the latest preview is kept in player, so onDestroy dismisses that one.
    		player = new PreviewPlayer(this, array.get(info.position).Link, array.get(info.position).Artist + " - " + array.get(info.position).Name);
    		player.show();
    		break;
    		
    	case (1):
    		SearchLyrics(array.get(info.position).Artist + " - " + array.get(info.position).Name);
    		break;
    		
    	case (2):
    		// Same extras as PreviewPlayer's save button: Sender 0, the link and an "Artist -
    		// Name" title.
    		startService(new Intent(this, Engine.class)
    			.putExtra("Sender", 0)
    			.putExtra("Title", array.get(info.position).Artist + " - " + array.get(info.position).Name)
    			.putExtra("Link", array.get(info.position).Link));
    		break;
    		
    	default:
    		handled = super.onContextItemSelected(item);
    	}
    	return handled;
    }
    
    private void SearchLyrics(final String keyword)
    {
    	pDialog = new ProgressDialog(this);
    	pDialog.setCancelable(false); 	
		pDialog.setMessage(getString(R.string.searching));
    	pDialog.show();
    	Thread tLyrics = new Thread(new Runnable()
    	{
			public void run()
			{
				Message msg = Message.obtain();
				String lyrics = agr.Lyrics(keyword);
				// Agregator.Lyrics signals failure with null and no match with the string "0";
				// anything else is the lyrics text.
				if (lyrics == null)
					msg.what = SEARCH_ERROR;
				else if ("0".equals(lyrics))
					msg.what = SEARCH_NO_RESULTS;
				else
				{
					msg.what = LYRICS_SUCCESS;
					msg.getData().putString("Lyrics", lyrics);
					msg.getData().putString("Title", keyword);
				}
				handler.sendMessage(msg);
			}
    	});
    	tLyrics.start();
    }
    
    private void ShowLyrics(final String title, final String lyrics)
    {
    	// Removes the characters reserved in file names on common file systems, then keeps at most
    	// 40 characters; "Band/Solo - Why?" becomes "BandSolo - Why".
    	String filename = title.replace("<", "")
    		.replace(">", "")
    		.replace("?", "")
    		.replace("\"", "")
    		.replace("\\", "")
    		.replace("/", "")
    		.replace(":", "")
    		.replace("*", "")
    		.replace("|", "");
    	if (filename.length() > 40) filename = filename.substring(0, 40);
    	final String lyricsName = filename;
    		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog shows the unsanitized title; only the saved file name uses the cleaned one.
        builder.setMessage(lyrics).setTitle(title).setCancelable(false).setPositiveButton(getString(R.string.save), 
    		new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int id)
    			{
    				File root = Environment.getExternalStorageDirectory();
    				if (root.canWrite())
    				{
    					File directory = new File(root, "Music Junk");
    					// The Lyrics folder is made after Music Junk because mkdir creates just
    					// one level and needs its parent to exist.
    					if (!directory.exists()) directory.mkdir();
    					File lyrics_directory = new File(directory, "Lyrics");
    					if (!lyrics_directory.exists())
    						lyrics_directory.mkdir();
    					File lyrics_file = new File(lyrics_directory, lyricsName + ".txt");
    					// FileWriter replaces any earlier file with the same name. The writer is
    					// closed even when writing fails.
    					try (Writer output = new BufferedWriter(
							new FileWriter(lyrics_file)))
						{
                        	output.write(lyrics);
                        	output.flush();
						}
						catch (IOException e)
						{
							Log.e("Music Junk", e.toString());
							toast = Toast.makeText(SearchTab.this, SearchTab.this.getString(R.string.filesystem_error), Toast.LENGTH_LONG);
	    					toast.show();
						}
    				}
    				else
    				{
    					toast = Toast.makeText(SearchTab.this, SearchTab.this.getString(R.string.cant_write_sd), Toast.LENGTH_LONG);
    					toast.show();
    				}
    			}
    		}).setNeutralButton(getString(R.string.copy_to_clipboard), new DialogInterface.OnClickListener()
    		{
				public void onClick(DialogInterface dialog, int which)
				{
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(lyrics);
				}
			}).setNegativeButton(getString(R.string.close), null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
