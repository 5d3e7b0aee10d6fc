/*
 * Shows the service's downloads as a list that refreshes once a second. onCreate binds to Engine,
 * and when it connects a background thread first posts creation of the adapter, then posts a
 * data-changed call every second. Both posts go through a Handler built on the UI thread, in that
 * order, so the adapter exists before the first refresh runs. onDestroy unbinds and interrupts the
 * thread.
 */
package com.renneren.musicjunk;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

public class DownloadTab extends ListActivity{

	/**
	 * The service itself, set once it connects. Its downloads is the list object its threads
	 * mutate, so refreshes show live data.
	 */
	private Engine engine;
	private Handler handler = new Handler();
	private Thread Update;
	private DownloadAdapter adapter;

	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            engine = ((Engine.LocalBinder)service).getService();
			Update = new Thread(upd, "Update UI");
			Update.start();
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

	Runnable upd = new Runnable(){
		@Override
		synchronized public void run() {
			handler.post(new Runnable(){
				@Override
				public void run() {
					 adapter = new DownloadAdapter(DownloadTab.this, engine.downloads);
					 setListAdapter(adapter);
				}
			});
			while (true) {
				try {
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
					this.wait(1000);
				} catch (InterruptedException e) {
					engine = null;
					break;
				}
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Bound through the application context, so the unbind in onDestroy must use that same
		// context.
		getApplicationContext().bindService(new Intent(this, Engine.class), mConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(mConnection);
		if (Update != null) Update.interrupt();
	}
}
