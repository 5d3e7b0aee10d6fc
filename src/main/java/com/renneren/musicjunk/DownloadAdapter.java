/*
 * Turns the service's shared Download list into rows showing the title, kilobytes done and a
 * progress bar, with cancel and pause buttons. The buttons do not change downloads themselves.
 * They start Engine with Sender 1 or 2 and the row position as Value, and Engine applies the
 * command to the loader at that index.
 */
package com.renneren.musicjunk;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
	ArrayList<Download> downloads;
	Context context;

	public DownloadAdapter(Context context, ArrayList<Download> downloads) {
		this.context = context;
		this.downloads = downloads;
	}


	@Override
	public int getCount() {
		return downloads.size();
	}

	@Override
	public Object getItem(int position) {
		return downloads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids shift when an earlier download is removed.
		return position;
	}

	/**
	 * A new view is inflated on every call and convertView is ignored. An empty view is returned
	 * when the service thread has shrunk the list below position; the next refresh drops it.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		if (downloads.size() > position) {
			final Download download = downloads.get(position);

			view = LayoutInflater.from(context).inflate(R.layout.download_item, parent, false);
			TextView tvDownloadTitle = (TextView) view.findViewById(R.id.tvDownloadTitle);
			TextView tvProgress = (TextView) view.findViewById(R.id.tvProgress);
			ImageButton btCancelDownload = (ImageButton) view.findViewById(R.id.btCancelDownload);
			ImageButton btPauseDownload = (ImageButton) view.findViewById(R.id.btPauseDownload);
			if (download.isPaused) {
				btPauseDownload.setImageResource(R.drawable.play);
			} else {
				btPauseDownload.setImageResource(R.drawable.pause);
			}
			ProgressBar pbDownload = (ProgressBar) view.findViewById(R.id.pbDownload);

			tvDownloadTitle.setText(download.title);
			// Progress and Size are bytes; integer division shows whole kilobytes, so 1536 of
			// 10240 bytes reads "1 kb / 10 kb".
			tvProgress.setText(Integer.toString(download.Progress / 1024) + " kb / " + Integer.toString(download.Size / 1024) + " kb");
			pbDownload.setMax(download.Size);
			pbDownload.setProgress(download.Progress);

			btCancelDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sender 1 is Engine's cancel command; Value is this row's index in both of
					// its lists.
					context.startService(new Intent(context, Engine.class).putExtra("Sender", 1).putExtra("Value", position));
				}
			});

			btPauseDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sender 2 toggles: Engine pauses a downloading loader and resumes a paused
					// one.
					context.startService(new Intent(context, Engine.class).putExtra("Sender", 2).putExtra("Value", position));
					// The local flag only picks the button icon at the next refresh; the service
					// decides from the loader's own status.
					if (download.isPaused) {
						download.isPaused = false;
					} else {
						download.isPaused = true;
					}
				}
			});

		} else {
			view = new View(context);
		}

		return view;
	}
}
