/*
 * Streams one track in a bottom-aligned dialog with play/pause, a seek bar and a save button. The
 * constructor attaches the MediaPlayer listeners, starts a background progress thread and begins
 * asynchronous preparation. onPrepared then stores the duration, enables the controls and starts
 * playback. Progress and seeking both work in percent of the duration. Completion, errors and
 * dismissal each interrupt the progress thread and release the player while holding dPlayer's
 * monitor, which the progress loop also holds whenever it reads mp.
 */
package com.renneren.musicjunk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

public class PreviewPlayer extends Dialog
{
	Context context;
	/**
	 * Track length in milliseconds, set when preparation finishes; the progress and seek math
	 * scale by it.
	 */
	int duration;
	String link;
	String title;
	Thread tPlayer;
	MediaPlayer mp;
	
	SeekBar sbPlayer;
	ImageButton btPlay;
	ImageButton btSave;
	
	/**
	 * Ends the progress thread and frees the player once playback reaches the end, then closes the
	 * dialog. Freeing holds dPlayer's monitor, so the progress loop never uses a freed player.
	 */
	MediaPlayer.OnCompletionListener onComplete = new MediaPlayer.OnCompletionListener()
	{
		public void onCompletion(MediaPlayer mp)
		{
			tPlayer.interrupt();
			synchronized (dPlayer)
			{
				if (mp != null)
					mp.release();
			}
			dismiss();
		}
	};
	
    /**
     * Runs whenever the dialog closes: back/cancel, the end, an error or its activity's end. It
     * nulls mp so that a late onPrepared or the progress loop skips the freed player.
     */
    DialogInterface.OnDismissListener odl = new DialogInterface.OnDismissListener()
    {
    	public void onDismiss(DialogInterface dialog)
    	{
			tPlayer.interrupt();
			synchronized (dPlayer)
			{
				if (mp != null)
				{
					mp.release();
					mp = null;
				}
			}
    	}
    };
    
    View.OnClickListener btPlayClick = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		if (mp.isPlaying())
    		{
    			mp.pause();
    			btPlay.setImageResource(R.drawable.play);
    		}
    		else
    		{
    			mp.start();
    			btPlay.setImageResource(R.drawable.pause);
    		}
    	}
    };
    
    View.OnClickListener btSaveClick = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
    		// The button is never re-enabled, so one dialog sends at most one save request; the
    		// extras match those SearchTab sends for a download.
    		btSave.setEnabled(false);
    		context.startService(new Intent(context, Engine.class)
    			.putExtra("Sender", 0)
    			.putExtra("Link", link)
    			.putExtra("Title", title));
		}
    };
    
    MediaPlayer.OnPreparedListener opl = new MediaPlayer.OnPreparedListener()
    {
		public void onPrepared(MediaPlayer player)
		{
			// Duration is stored before start(), and the progress loop divides only while playing,
			// so it never divides by the initial zero.
			if (mp != null)
			{
				duration = mp.getDuration();
				btPlay.setEnabled(true);
				sbPlayer.setEnabled(true);
				mp.start();
			}
		}
    };
    
    MediaPlayer.OnBufferingUpdateListener obul = new MediaPlayer.OnBufferingUpdateListener()
    {
		public void onBufferingUpdate(MediaPlayer player, int percent)
		{
			sbPlayer.setSecondaryProgress(percent);
		}
    };
    
    SeekBar.OnSeekBarChangeListener osbcl = new SeekBar.OnSeekBarChangeListener()
    {
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			
		}
    	
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Maps the bar's percent back to milliseconds with duration divided first: for 215000
			// ms at 50 the target is 2150 * 50 = 107500 ms, and any remainder below 100 ms is
			// dropped.
			mp.seekTo((duration / 100) * seekBar.getProgress());
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			
		}
    };
    
    
    MediaPlayer.OnErrorListener oel = new MediaPlayer.OnErrorListener()
    {
		public boolean onError(MediaPlayer player, int what, int extra)
		{
			tPlayer.interrupt();
			synchronized (dPlayer)
			{
				if (mp != null)
				{
					mp.release();
					mp = null;
				}
			}
			dismiss();
			Toast toast = Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
			toast.show();
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
    };
    
    Runnable dPlayer = new Runnable()
    {
    	// Synchronized so the monitor is held while mp is read; wait(1000) releases it between
    	// updates, which is when the release blocks in the listeners can run.
    	public synchronized void run()
    	{
    		while (true)
    		{
    			if (mp != null && mp.isPlaying())
    			{
    				sbPlayer.setProgress((mp.getCurrentPosition() * 100) / duration);
    			}
    			try
    			{
    				// An interrupt either ends this wait or, if it arrives during a bar update,
    				// stays pending and makes the next wait throw, so the thread stops either way.
    				wait(1000);
    			}
    			catch (InterruptedException e)
    			{
    				return;
    			}
    		}
    	}
    };
	
	public PreviewPlayer(Context context, String link, String title)
	{
		super(context);
		this.context = context;
		this.link = link;
		this.title = title;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.player);
        
        setOnDismissListener(odl);
        
        sbPlayer = (SeekBar) findViewById(R.id.sbPlayer);
        
        btPlay = (ImageButton) findViewById(R.id.btPlay);
        // Play and seeking stay disabled until onPrepared, because starting, pausing or seeking an
        // unprepared player is invalid.
        btPlay.setEnabled(false);
        btPlay.setOnClickListener(btPlayClick);
        
        btSave = (ImageButton) findViewById(R.id.btSave);
        btSave.setOnClickListener(btSaveClick);
        
        sbPlayer.setOnSeekBarChangeListener(osbcl);
        sbPlayer.setEnabled(false);
        
        mp = new MediaPlayer();
        mp.setOnPreparedListener(opl);
        mp.setOnBufferingUpdateListener(obul);
        mp.setOnErrorListener(oel);
        mp.setOnCompletionListener(onComplete);

        tPlayer = new Thread(dPlayer, "Preview Player");
        tPlayer.start();
        
        try
        {
        	mp.setDataSource(link);
        	mp.prepareAsync();
        }
        catch (Exception e)
        {
        	// A bad data source is only logged; the dialog stays open with its controls disabled
        	// until it is dismissed.
        	Log.e("Music Junk", e.toString());
        }
	}
}
